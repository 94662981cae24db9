/*
 * Turns each player-manager call into one synchronous binder transaction on the remote binder.
 * request opens a pooled parcel holding the interface token, the method appends its arguments, and
 * call sends the transaction code and checks the reply for a remote exception. Small read helpers
 * then take the single result and recycle the reply. Codes 1 to 51 are literals and the later
 * methods use constants from AidlHwPlayerManagerStub, so every number must match the receiving
 * side. A void method still waits for its reply, since every transaction goes out with flags 0.
 */
package com.huawei.android.airsharing.client;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.AppPlayerListener;
import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.CapabilityResponse;
import com.huawei.android.airsharing.api.ColorSet;
import com.huawei.android.airsharing.api.ConfigInfo;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.ConnectionInfo;
import com.huawei.android.airsharing.api.DialogInfo;
import com.huawei.android.airsharing.api.EHwTransportState;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ERepeatMode;
import com.huawei.android.airsharing.api.ERequestedCapability;
import com.huawei.android.airsharing.api.GrabState;
import com.huawei.android.airsharing.api.HwMediaInfo;
import com.huawei.android.airsharing.api.HwMediaPosition;
import com.huawei.android.airsharing.api.HwObject;
import com.huawei.android.airsharing.api.HwServer;
import com.huawei.android.airsharing.api.MessageListener;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.ProjectionDevice;

import java.util.List;

/**
 * The client side of IAidlHwPlayerManager for a binder in another process: each call writes the
 * interface token and its arguments in the order AidlHwPlayerManagerStub reads them (a nullable
 * parcelable as a 1 or 0 marker and its body, a boolean as an int, a callback as its binder), sends
 * its transaction code and reads the reply after its exception header.
 */
class AidlHwPlayerManagerProxy implements IAidlHwPlayerManager {
    /**
     * Written at the head of every request, so the receiving side can check which interface a
     * transaction is meant for. Changing the text here without changing it there breaks every
     * call.
     */
    private static final String DESCRIPTOR = "com.huawei.android.airsharing.client.IAidlHwPlayerManager";

    /**
     * Every transaction goes through this binder, and asBinder returns it. The proxy therefore
     * stands for the same remote object the caller connected to.
     */
    private final IBinder mRemote;

    AidlHwPlayerManagerProxy(IBinder remote) {
        mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return mRemote;
    }

    public String getInterfaceDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * Every request starts here. The arguments written after the token must follow exactly the
     * order in which the receiving side reads them.
     */
    private static Parcel request() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    /**
     * Sends the request, which is recycled, and returns the reply positioned after its exception
     * header. The caller reads the result and recycles the reply. readException rethrows an
     * exception the other side wrote.
     */
    private Parcel call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes the call synchronous. transact returns only after the other side has
            // filled the reply, or throws RemoteException, for example DeadObjectException when
            // the service process has died.
            mRemote.transact(code, data, reply, 0);
            // This must come before any result is read. The reply starts with an exception header,
            // and readException either skips it or rethrows the remote exception here in the
            // caller.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            // The request is recycled on success and on failure, since nothing reads it after
            // transact.
            data.recycle();
        }
    }

    /**
     * Each read helper reads exactly one value and recycles the reply even when the read throws.
     * After handing the reply over, the caller must not touch it again.
     */
    private static int readInt(Parcel reply) {
        try {
            return reply.readInt();
        } finally {
            reply.recycle();
        }
    }

    private static String readString(Parcel reply) {
        try {
            return reply.readString();
        } finally {
            reply.recycle();
        }
    }

    /**
     * readTypedObject reads the presence int first and returns null for 0. A null result written
     * by the other side therefore arrives here as null, not as an empty object.
     */
    private static <T> T readTyped(Parcel reply, Parcelable.Creator<T> creator) {
        try {
            return reply.readTypedObject(creator);
        } finally {
            reply.recycle();
        }
    }

    @Override
    public boolean startServer(int type, String name, String url) throws RemoteException {
        Parcel data = request();
        data.writeInt(type);
        data.writeString(name);
        data.writeString(url);
        // Example of the common shape: write int, string, string; send code 1; read one int. A
        // boolean reply is an int, and any non-zero value means true.
        return readInt(call(1, data)) != 0;
    }

    @Override
    public boolean stopServer(int type) throws RemoteException {
        Parcel data = request();
        data.writeInt(type);
        return readInt(call(2, data)) != 0;
    }

    @Override
    public List<HwServer> getServerList() throws RemoteException {
        Parcel data = request();
        // The list is read inline rather than through a helper. createTypedArrayList returns null
        // when the other side wrote a null list (count -1), so callers may receive null.
        Parcel reply = call(3, data);
        try {
            return reply.createTypedArrayList(HwServer.CREATOR);
        } finally {
            reply.recycle();
        }
    }

    @Override
    public void subscribeServers(int pid, String serverType) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        data.writeString(serverType);
        // A void method still goes through call, so a remote exception surfaces here as a thrown
        // exception. Only afterwards is the empty reply recycled.
        call(4, data).recycle();
    }

    @Override
    public void unsubscribeServers(int pid, String serverType) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        data.writeString(serverType);
        call(5, data).recycle();
    }

    @Override
    public int connectToServer(HwServer server) throws RemoteException {
        Parcel data = request();
        // The server is written as a typed object: 0 for null, otherwise 1 followed by its four
        // fields. This lets a null server reach the other side.
        data.writeTypedObject(server, 0);
        return readInt(call(6, data));
    }

    @Override
    public void disconnect() throws RemoteException {
        Parcel data = request();
        call(7, data).recycle();
    }

    @Override
    public void registerListener(int pid, ClientCallback callback) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        // The callback travels as its binder, not as a parcel, and the other side gets a handle to
        // the same object. A null callback is written as a null binder.
        data.writeStrongBinder(callback == null ? null : callback.asBinder());
        call(8, data).recycle();
    }

    @Override
    public void unregisterListener(int pid, ClientCallback callback) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        data.writeStrongBinder(callback == null ? null : callback.asBinder());
        // Unregistering writes the same binder as registering. Binder identity holds across
        // processes, so the other side can match it to the registered callback.
        call(9, data).recycle();
    }

    @Override
    public boolean playMedia(int pid, HwMediaInfo media, boolean local, HwObject extra) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        data.writeTypedObject(media, 0);
        // The order is pid, media, local flag, extra. Changing it still compiles but breaks
        // decoding on the other side.
        data.writeInt(local ? 1 : 0);
        data.writeTypedObject(extra, 0);
        return readInt(call(10, data)) != 0;
    }

    @Override
    public HwMediaPosition getPosition(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        // Returns null whenever the other side writes a null marker instead of a position.
        return readTyped(call(11, data), HwMediaPosition.CREATOR);
    }

    @Override
    public boolean seek(int pid, String seekTarget) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        data.writeString(seekTarget);
        return readInt(call(12, data)) != 0;
    }

    @Override
    public boolean pause(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        return readInt(call(13, data)) != 0;
    }

    @Override
    public boolean resume(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        return readInt(call(14, data)) != 0;
    }

    @Override
    public boolean stop(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        return readInt(call(15, data)) != 0;
    }

    @Override
    public boolean isRendering(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        return readInt(call(16, data)) != 0;
    }

    @Override
    public boolean hasPlayer(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        return readInt(call(17, data)) != 0;
    }

    @Override
    public HwMediaInfo getMediaInfo(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        return readTyped(call(18, data), HwMediaInfo.CREATOR);
    }

    @Override
    public int getVolume(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        return readInt(call(19, data));
    }

    @Override
    public int getSeekTarget(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        return readInt(call(20, data));
    }

    @Override
    public boolean setVolume(int pid, int volume) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        data.writeInt(volume);
        return readInt(call(21, data)) != 0;
    }

    @Override
    public void notifyVolumeChanged(int pid, int volume) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        data.writeInt(volume);
        call(22, data).recycle();
    }

    @Override
    public void notifyVolumeChangedWithPosition(int pid, HwMediaPosition position) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        // The position goes with its null marker, so a null position is allowed on the wire.
        data.writeTypedObject(position, 0);
        call(23, data).recycle();
    }

    @Override
    public void notifyTransportStateChanged(int pid, EHwTransportState state) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        // The state is sent as a typed parcelable, so its own writeToParcel decides the bytes that
        // follow the marker.
        data.writeTypedObject(state, 0);
        call(24, data).recycle();
    }

    /**
     * No pid is written for this call; the request holds only the token.
     */
    @Override
    public HwServer getRenderingServer() throws RemoteException {
        Parcel data = request();
        return readTyped(call(25, data), HwServer.CREATOR);
    }

    @Override
    public boolean startScan(int pid, boolean filterDevices) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        // Request booleans use the same 1 or 0 int convention as the replies.
        data.writeInt(filterDevices ? 1 : 0);
        return readInt(call(26, data)) != 0;
    }

    @Override
    public boolean stopScanDevice(int pid, boolean enable) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        data.writeInt(enable ? 1 : 0);
        return readInt(call(27, data)) != 0;
    }

    @Override
    public boolean connectDevice(int pid, ProjectionDevice device) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        data.writeTypedObject(device, 0);
        return readInt(call(28, data)) != 0;
    }

    @Override
    public boolean disconnectDevice(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        return readInt(call(29, data)) != 0;
    }

    @Override
    public String getTargetDevName(int mode) throws RemoteException {
        Parcel data = request();
        data.writeInt(mode);
        // The name may come back null, since readString returns null for a null string written by
        // the other side.
        return readString(call(30, data));
    }

    @Override
    public String getTargetDevIndication(int mode) throws RemoteException {
        Parcel data = request();
        data.writeInt(mode);
        return readString(call(31, data));
    }

    @Override
    public boolean isConnected(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        return readInt(call(32, data)) != 0;
    }

    @Override
    public boolean isDisplayConnecting(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        return readInt(call(33, data)) != 0;
    }

    @Override
    public boolean playWithDevice(int pid, HwMediaInfo media, ProjectionDevice device) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        data.writeTypedObject(media, 0);
        data.writeTypedObject(device, 0);
        return readInt(call(34, data)) != 0;
    }

    @Override
    public boolean isDisplayConnected(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        return readInt(call(35, data)) != 0;
    }

    @Override
    public boolean pauseWifiDisplay(int mode) throws RemoteException {
        Parcel data = request();
        data.writeInt(mode);
        return readInt(call(36, data)) != 0;
    }

    @Override
    public int getSdkVersion() throws RemoteException {
        Parcel data = request();
        return readInt(call(37, data));
    }

    @Override
    public ProjectionDevice getTargetProjectionDevice(int mode) throws RemoteException {
        Parcel data = request();
        data.writeInt(mode);
        return readTyped(call(38, data), ProjectionDevice.CREATOR);
    }

    @Override
    public int getHiSightServerPort() throws RemoteException {
        Parcel data = request();
        return readInt(call(39, data));
    }

    @Override
    public boolean appendHiSightExInfo(int type, byte[] buffer, int length, long pts) throws RemoteException {
        Parcel data = request();
        data.writeInt(type);
        // writeByteArray writes the array length and then the bytes, or -1 for a null array. The
        // separate length argument follows as its own int and is not compared with the array here.
        data.writeByteArray(buffer);
        data.writeInt(length);
        // The presentation time is the only long in this request. It is written after the length,
        // and the other side must read it in that spot.
        data.writeLong(pts);
        return readInt(call(40, data)) != 0;
    }

    @Override
    public void setRemoteCtrlEventProcessor(MessageListener listener) throws RemoteException {
        Parcel data = request();
        // The processor goes as its binder, and a null listener is sent as a null binder.
        data.writeStrongBinder(listener == null ? null : listener.asBinder());
        call(41, data).recycle();
    }

    @Override
    public int sendRemoteCtrlData(int type, int command, byte[] buffer) throws RemoteException {
        Parcel data = request();
        data.writeInt(type);
        data.writeInt(command);
        // The byte array carries its own length prefix, -1 for null, so a null buffer reaches the
        // other side as null.
        data.writeByteArray(buffer);
        return readInt(call(42, data));
    }

    @Override
    public boolean resumeWifiDisplay(int mode) throws RemoteException {
        Parcel data = request();
        data.writeInt(mode);
        return readInt(call(43, data)) != 0;
    }

    @Override
    public int getMsdpServerPort() throws RemoteException {
        Parcel data = request();
        return readInt(call(44, data));
    }

    @Override
    public String convertFilePathToDmsUrl(String path) throws RemoteException {
        Parcel data = request();
        data.writeString(path);
        return readString(call(45, data));
    }

    @Override
    public boolean setAuthenticationInfo(AuthenticationInfo authenticationInfo) throws RemoteException {
        Parcel data = request();
        data.writeTypedObject(authenticationInfo, 0);
        return readInt(call(46, data)) != 0;
    }

    @Override
    public ConnectionInfo getConnectionInfo(int mode) throws RemoteException {
        Parcel data = request();
        data.writeInt(mode);
        return readTyped(call(47, data), ConnectionInfo.CREATOR);
    }

    @Override
    public boolean setUsingCapability(int pid, int capabilityMask) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        data.writeInt(capabilityMask);
        return readInt(call(48, data)) != 0;
    }

    @Override
    public void colorAdaption(ColorSet colorSet) throws RemoteException {
        Parcel data = request();
        data.writeTypedObject(colorSet, 0);
        call(49, data).recycle();
    }

    @Override
    public boolean inputJsonDataForCast(String jsonData) throws RemoteException {
        Parcel data = request();
        data.writeString(jsonData);
        return readInt(call(50, data)) != 0;
    }

    @Override
    public boolean castConnectDevice(ConnectInfo connectInfo) throws RemoteException {
        Parcel data = request();
        data.writeTypedObject(connectInfo, 0);
        return readInt(call(51, data)) != 0;
    }

    @Override
    public boolean castPlay(PlayInfo playInfo) throws RemoteException {
        Parcel data = request();
        data.writeTypedObject(playInfo, 0);
        // From here on the codes come from AidlHwPlayerManagerStub's constants rather than
        // literals. The proxy and the stub thus share one source for these numbers.
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_castPlay, data)) != 0;
    }

    @Override
    public boolean registerCastPlayerListener(AppPlayerListener listener) throws RemoteException {
        Parcel data = request();
        data.writeStrongBinder(listener == null ? null : listener.asBinder());
        // Unlike registerListener, which sends a pid and returns nothing, this sends only the
        // listener's binder and returns a result.
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_registerCastPlayerListener, data)) != 0;
    }

    @Override
    public boolean unregisterMediaPlayerListener() throws RemoteException {
        Parcel data = request();
        // No listener is written; unregistering sends only the token.
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_unregisterMediaPlayerListener, data)) != 0;
    }

    @Override
    public boolean updatePlayInfo(PlayInfo playInfo) throws RemoteException {
        Parcel data = request();
        data.writeTypedObject(playInfo, 0);
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_updatePlayInfo, data)) != 0;
    }

    @Override
    public boolean previous() throws RemoteException {
        Parcel data = request();
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_previous, data)) != 0;
    }

    @Override
    public boolean next() throws RemoteException {
        Parcel data = request();
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_next, data)) != 0;
    }

    @Override
    public boolean setRepeatMode(ERepeatMode repeatMode) throws RemoteException {
        Parcel data = request();
        data.writeTypedObject(repeatMode, 0);
        // The repeat mode is written as a typed parcelable with its null marker.
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_setRepeatMode, data)) != 0;
    }

    @Override
    public boolean playMediaItem(int index) throws RemoteException {
        Parcel data = request();
        data.writeInt(index);
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_playMediaItem, data)) != 0;
    }

    @Override
    public boolean seekTo(int position) throws RemoteException {
        Parcel data = request();
        data.writeInt(position);
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_seekTo, data)) != 0;
    }

    @Override
    public boolean showProjectionActivity(ConfigInfo configInfo) throws RemoteException {
        Parcel data = request();
        data.writeTypedObject(configInfo, 0);
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_showProjectionActivity, data)) != 0;
    }

    @Override
    public boolean startScanSelf(int scanMode) throws RemoteException {
        Parcel data = request();
        data.writeInt(scanMode);
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_startScanSelf, data)) != 0;
    }

    @Override
    public boolean setVolumeMute(boolean mute) throws RemoteException {
        Parcel data = request();
        data.writeInt(mute ? 1 : 0);
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_setVolumeMute, data)) != 0;
    }

    @Override
    public boolean castDisconnectDevice(ProjectionDevice device) throws RemoteException {
        Parcel data = request();
        data.writeTypedObject(device, 0);
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_castDisconnectDevice, data)) != 0;
    }

    @Override
    public boolean isCastConnected(ProjectionDevice device, EProjectionMode projectionMode) throws RemoteException {
        Parcel data = request();
        data.writeTypedObject(device, 0);
        // Two typed objects in a row, each with its own marker, so either one may be null
        // independently.
        data.writeTypedObject(projectionMode, 0);
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_isCastConnected, data)) != 0;
    }

    @Override
    public boolean stopScanAll(int pid) throws RemoteException {
        Parcel data = request();
        data.writeInt(pid);
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_stopScanAll, data)) != 0;
    }

    @Override
    public boolean setExtendInfo(String key, String value) throws RemoteException {
        Parcel data = request();
        data.writeString(key);
        data.writeString(value);
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_setExtendInfo, data)) != 0;
    }

    @Override
    public String getConfigInfo(ConfigInfo configInfo) throws RemoteException {
        Parcel data = request();
        data.writeTypedObject(configInfo, 0);
        // Reads the string inline, with its own recycle in a finally block; the result is the same
        // as the readString helper's.
        Parcel reply = call(AidlHwPlayerManagerStub.TRANSACTION_getConfigInfo, data);
        try {
            return reply.readString();
        } finally {
            reply.recycle();
        }
    }

    @Override
    public CapabilityResponse requestCapability(ERequestedCapability capability) throws RemoteException {
        Parcel data = request();
        data.writeTypedObject(capability, 0);
        // The answer may be null when the other side writes a null marker instead of a response.
        return readTyped(call(AidlHwPlayerManagerStub.TRANSACTION_requestCapability, data), CapabilityResponse.CREATOR);
    }

    @Override
    public boolean chooseDialogResult(DialogInfo dialogInfo) throws RemoteException {
        Parcel data = request();
        data.writeTypedObject(dialogInfo, 0);
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_chooseDialogResult, data)) != 0;
    }

    @Override
    public boolean updateApplication(String packageName) throws RemoteException {
        Parcel data = request();
        data.writeString(packageName);
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_updateApplication, data)) != 0;
    }

    @Override
    public GrabState getCurrentGrabState() throws RemoteException {
        Parcel data = request();
        return readTyped(call(AidlHwPlayerManagerStub.TRANSACTION_getCurrentGrabState, data), GrabState.CREATOR);
    }

    @Override
    public boolean configGrabState(int expire, long mask) throws RemoteException {
        Parcel data = request();
        data.writeInt(expire);
        // The expiry int goes before the long mask. The other side must read them in this order,
        // since an int and a long differ in size.
        data.writeLong(mask);
        return readInt(call(AidlHwPlayerManagerStub.TRANSACTION_configGrabState, data)) != 0;
    }
}
