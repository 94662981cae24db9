/*
 * Serves the receiving side of a Binder interface that manages media playback, device scanning,
 * projection and casting. A caller sends a transaction code and a parcel of arguments; onTransact
 * picks the case for that code, checks the interface token, reads the arguments in a fixed order
 * and calls one of the abstract interface methods that a concrete subclass implements. It then
 * writes a no-exception header and the encoded result into the reply parcel. asInterface works on
 * the calling side: it hands back the local object itself, or wraps a remote binder in
 * AidlHwPlayerManagerProxy. The case numbers and read order here must stay matched to what the
 * caller writes.
 */
package com.huawei.android.airsharing.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.CapabilityResponse;
import com.huawei.android.airsharing.api.ColorSet;
import com.huawei.android.airsharing.api.ConfigInfo;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.ConnectionInfo;
import com.huawei.android.airsharing.api.DataCallbackStub;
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
import com.huawei.android.airsharing.api.ListenerStub;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.ProjectionDevice;

import java.util.List;

/**
 * Abstract base for a service object that is both a Binder and an IAidlHwPlayerManager. Subclasses
 * supply the interface methods, and this class turns incoming transactions into calls on them. No
 * fields are kept beyond the constants, so any state lives in the subclass.
 */
public abstract class AidlHwPlayerManagerStub extends Binder implements IAidlHwPlayerManager {
    /**
     * Interface token used in three places: attachInterface in the constructor, the
     * enforceInterface check in every numbered case, and the reply to the interface query
     * transaction. All three must use the same string, or local lookup and the token check stop
     * matching.
     */
    private static final String DESCRIPTOR = "com.huawei.android.airsharing.client.IAidlHwPlayerManager";
    /**
     * Codes 52 through 73 have named constants, while codes 1 through 51 appear as literals in the
     * switch. The value a caller sends selects the case, so changing any of these numbers changes
     * which method a request reaches.
     */
    static final int TRANSACTION_castDisconnectDevice = 64;
    static final int TRANSACTION_castPlay = 52;
    static final int TRANSACTION_chooseDialogResult = 70;
    static final int TRANSACTION_configGrabState = 73;
    static final int TRANSACTION_getConfigInfo = 68;
    static final int TRANSACTION_getCurrentGrabState = 72;
    static final int TRANSACTION_isCastConnected = 65;
    static final int TRANSACTION_next = 57;
    static final int TRANSACTION_playMediaItem = 59;
    static final int TRANSACTION_previous = 56;
    static final int TRANSACTION_registerCastPlayerListener = 53;
    static final int TRANSACTION_requestCapability = 69;
    static final int TRANSACTION_seekTo = 60;
    static final int TRANSACTION_setExtendInfo = 67;
    static final int TRANSACTION_setRepeatMode = 58;
    static final int TRANSACTION_setVolumeMute = 63;
    static final int TRANSACTION_showProjectionActivity = 61;
    static final int TRANSACTION_startScanSelf = 62;
    static final int TRANSACTION_stopScanAll = 66;
    static final int TRANSACTION_unregisterMediaPlayerListener = 54;
    static final int TRANSACTION_updateApplication = 71;
    static final int TRANSACTION_updatePlayInfo = 55;

    /**
     * Runs attachInterface so that a later queryLocalInterface with DESCRIPTOR, made in the same
     * process, returns this object instead of null.
     */
    public AidlHwPlayerManagerStub() {
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * Turns a binder into an IAidlHwPlayerManager the caller can use. A null binder gives null. A
     * binder owned by this process gives the object itself, so calls skip parceling. Any other
     * binder gets a proxy that marshals each call into a transaction.
     */
    public static IAidlHwPlayerManager asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        // For a binder from another process this returns null. Only a binder whose constructor ran
        // attachInterface with the same descriptor returns an interface here.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        // The instanceof test guards the cast on the next return. A local interface of some other
        // type is also wrapped in a proxy, not cast.
        if (iin == null || !(iin instanceof IAidlHwPlayerManager)) {
            return new AidlHwPlayerManagerProxy(obj);
        }
        // Same-process path: the caller gets the implementation directly, so arguments are passed
        // by reference and no parcel is involved.
        return (IAidlHwPlayerManager) iin;
    }

    /**
     * Returns this object because the stub is itself the binder that remote proxies talk to.
     */
    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Shared 0/1 holder for boolean results. It starts at 0 on each call, and a case sets it
        // to 1 at most once before returning, so a false result leaves the 0 in place.
        int i = 0;
        // Declared without a value and shared across cases; each case that uses it assigns it
        // before reading it.
        boolean flag;
        switch (code) {
            case 1:
                // enforceInterface checks the interface token the caller wrote first and throws
                // SecurityException on a mismatch, so a transaction meant for another interface
                // never reaches startServer. It also moves past the token, which is why it has
                // to run before any other read.
                data.enforceInterface(DESCRIPTOR);
                // The wire order is one int and then two strings, passed to startServer in that
                // order. If the call throws, execution never reaches the reply writes below.
                boolean registered = startServer(data.readInt(), data.readString(), data.readString());
                // The header has to come before the result. The caller reads it first and rethrows
                // any exception it records, so writing the result first would shift every field
                // the caller reads.
                reply.writeNoException();
                if (registered) {
                    i = 1;
                }
                // Example: if startServer returns true, i becomes 1, and the caller reads 1 after
                // the header; if it returns false, the initial 0 is sent.
                reply.writeInt(i);
                return true;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                // Takes a single int argument and answers with a 0/1 int, in the same pattern as
                // startServer.
                boolean unregisterClient = stopServer(data.readInt());
                reply.writeNoException();
                if (unregisterClient) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 3:
                data.enforceInterface(DESCRIPTOR);
                // No arguments are read after the token; the whole reply is the header and then
                // the list.
                List list = getServerList();
                reply.writeNoException();
                // writeTypedList writes the size and then each element through its own
                // writeToParcel. A null list is written as a size of -1, so the reader can tell
                // null apart from an empty list.
                reply.writeTypedList(list);
                return true;
            case 4:
                data.enforceInterface(DESCRIPTOR);
                // An int and a string are read in that order. The method is void, so only the
                // no-exception header goes back.
                subscribeServers(data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            case 5:
                data.enforceInterface(DESCRIPTOR);
                unsubscribeServers(data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            case 6:
                HwServer serverArg;
                data.enforceInterface(DESCRIPTOR);
                // A presence int precedes each parcelable argument. A nonzero value means the
                // object's fields follow and are read by its CREATOR; zero means nothing follows,
                // and the method receives null.
                if (data.readInt() != 0) {
                    serverArg = (HwServer) HwServer.CREATOR.createFromParcel(data);
                } else {
                    serverArg = null;
                }
                // The int result is passed back unchanged rather than reduced to 0/1.
                int connectResult = connectToServer(serverArg);
                reply.writeNoException();
                reply.writeInt(connectResult);
                return true;
            case 7:
                data.enforceInterface(DESCRIPTOR);
                // No arguments are read, and the reply carries only the header.
                disconnect();
                reply.writeNoException();
                return true;
            case 8:
                data.enforceInterface(DESCRIPTOR);
                // An int is read first, then a binder. PlayerCallbackStub.asInterface converts the
                // binder into the callback type before registerListener sees it.
                registerListener(data.readInt(), PlayerCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 9:
                data.enforceInterface(DESCRIPTOR);
                // Reads the same layout as registration: an int, then the callback binder.
                unregisterListener(data.readInt(), PlayerCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 10:
                HwMediaInfo playMediaInfo;
                HwObject playExtra;
                data.enforceInterface(DESCRIPTOR);
                // Wire layout for this case: int id, presence int plus HwMediaInfo, a boolean as
                // an int, and presence int plus HwObject. Example: a caller writing 5, 1, the
                // media fields, 1, 0 produces playMedia(5, info, true, null).
                int playId = data.readInt();
                if (data.readInt() != 0) {
                    playMediaInfo = (HwMediaInfo) HwMediaInfo.CREATOR.createFromParcel(data);
                } else {
                    playMediaInfo = null;
                }
                // A boolean argument travels as an int, and any nonzero value counts as true.
                flag = data.readInt() != 0;
                if (data.readInt() != 0) {
                    playExtra = (HwObject) HwObject.CREATOR.createFromParcel(data);
                } else {
                    playExtra = null;
                }
                // The local names the last two readings, so the presence int for the extra object
                // must come after the boolean int.
                boolean played = playMedia(playId, playMediaInfo, flag, playExtra);
                reply.writeNoException();
                reply.writeInt(played ? 1 : 0);
                return true;
            case 11:
                data.enforceInterface(DESCRIPTOR);
                HwMediaPosition position = getPosition(data.readInt());
                reply.writeNoException();
                // A null result is sent as a lone 0. A non-null one is sent as 1 followed by the
                // object, which lets the caller rebuild null or an object from the first int.
                if (position != null) {
                    reply.writeInt(1);
                    // The flag value 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks
                    // this write as a return value and not as an argument.
                    position.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 12:
                data.enforceInterface(DESCRIPTOR);
                // The int is read before the string, so the id comes first and the string second.
                boolean load = seek(data.readInt(), data.readString());
                reply.writeNoException();
                reply.writeInt(load ? 1 : 0);
                return true;
            case 13:
                data.enforceInterface(DESCRIPTOR);
                // pause, resume, stop and the queries that follow each take one int and answer
                // with a 0/1 int.
                boolean pause = pause(data.readInt());
                reply.writeNoException();
                reply.writeInt(pause ? 1 : 0);
                return true;
            case 14:
                data.enforceInterface(DESCRIPTOR);
                boolean resume = resume(data.readInt());
                reply.writeNoException();
                reply.writeInt(resume ? 1 : 0);
                return true;
            case 15:
                data.enforceInterface(DESCRIPTOR);
                boolean stop = stop(data.readInt());
                reply.writeNoException();
                // This case uses the shared i instead of the ternary form used just above; the
                // bytes written are the same.
                if (stop) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 16:
                data.enforceInterface(DESCRIPTOR);
                boolean seek = isRendering(data.readInt());
                reply.writeNoException();
                if (seek) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 17:
                data.enforceInterface(DESCRIPTOR);
                boolean volume = hasPlayer(data.readInt());
                reply.writeNoException();
                if (volume) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 18:
                data.enforceInterface(DESCRIPTOR);
                HwMediaInfo mediaInfo = getMediaInfo(data.readInt());
                reply.writeNoException();
                if (mediaInfo != null) {
                    reply.writeInt(1);
                    mediaInfo.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 19:
                data.enforceInterface(DESCRIPTOR);
                // getVolume returns an int, which is written unchanged.
                int volumeLevel = getVolume(data.readInt());
                reply.writeNoException();
                reply.writeInt(volumeLevel);
                return true;
            case 20:
                data.enforceInterface(DESCRIPTOR);
                // The int from getSeekTarget is written unchanged, in the same way as the volume.
                int state = getSeekTarget(data.readInt());
                reply.writeNoException();
                reply.writeInt(state);
                return true;
            case 21:
                data.enforceInterface(DESCRIPTOR);
                // The first int on the wire becomes the first parameter of setVolume.
                // notifyVolumeChanged and setUsingCapability follow the same order.
                boolean speed = setVolume(data.readInt(), data.readInt());
                reply.writeNoException();
                if (speed) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 22:
                data.enforceInterface(DESCRIPTOR);
                // Two ints are read, and the method is void, so the reply is only the header.
                notifyVolumeChanged(data.readInt(), data.readInt());
                reply.writeNoException();
                return true;
            case 23:
                HwMediaPosition mediaPosition;
                data.enforceInterface(DESCRIPTOR);
                int positionId = data.readInt();
                // Same presence-flag layout as other parcelable arguments, here after a leading
                // int id.
                if (data.readInt() != 0) {
                    mediaPosition = (HwMediaPosition) HwMediaPosition.CREATOR.createFromParcel(data);
                } else {
                    mediaPosition = null;
                }
                // A caller that sends 0 for the flag causes notifyVolumeChangedWithPosition to
                // receive null for the position.
                notifyVolumeChangedWithPosition(positionId, mediaPosition);
                reply.writeNoException();
                return true;
            case 24:
                EHwTransportState transportState;
                data.enforceInterface(DESCRIPTOR);
                int transportId = data.readInt();
                if (data.readInt() != 0) {
                    // The transport state travels as a parcelable read by its own CREATOR, not as
                    // a raw int.
                    transportState = (EHwTransportState) EHwTransportState.CREATOR.createFromParcel(data);
                } else {
                    transportState = null;
                }
                notifyTransportStateChanged(transportId, transportState);
                reply.writeNoException();
                return true;
            case 25:
                data.enforceInterface(DESCRIPTOR);
                // Takes no arguments; a null server is sent as 0 with no object after it.
                HwServer server = getRenderingServer();
                reply.writeNoException();
                if (server != null) {
                    reply.writeInt(1);
                    server.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 26:
                data.enforceInterface(DESCRIPTOR);
                int fullScreenId = data.readInt();
                // The boolean is decoded as in case 10. Example: ints 3 and 0 give startScan(3,
                // false).
                if (data.readInt() != 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                boolean fullScreen = startScan(fullScreenId, flag);
                reply.writeNoException();
                if (fullScreen) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 27:
                data.enforceInterface(DESCRIPTOR);
                int mutedId = data.readInt();
                if (data.readInt() != 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                // Same layout as startScan: an int id, then a boolean int.
                boolean muted = stopScanDevice(mutedId, flag);
                reply.writeNoException();
                if (muted) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 28:
                ProjectionDevice projectionDevice;
                data.enforceInterface(DESCRIPTOR);
                int deviceId = data.readInt();
                if (data.readInt() != 0) {
                    // A leading int id is followed by the presence-flagged ProjectionDevice.
                    projectionDevice = (ProjectionDevice) ProjectionDevice.CREATOR.createFromParcel(data);
                } else {
                    projectionDevice = null;
                }
                boolean device = connectDevice(deviceId, projectionDevice);
                reply.writeNoException();
                if (device) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 29:
                data.enforceInterface(DESCRIPTOR);
                // disconnectDevice reads only an id; its boolean result is written with the
                // ternary form.
                boolean isSupported = disconnectDevice(data.readInt());
                reply.writeNoException();
                reply.writeInt(isSupported ? 1 : 0);
                return true;
            case 30:
                data.enforceInterface(DESCRIPTOR);
                // writeString accepts null, so a null name reaches the caller as null and not as
                // an error.
                String name = getTargetDevName(data.readInt());
                reply.writeNoException();
                reply.writeString(name);
                return true;
            case 31:
                data.enforceInterface(DESCRIPTOR);
                // Same shape as the name query: one int in, one string out.
                String id = getTargetDevIndication(data.readInt());
                reply.writeNoException();
                reply.writeString(id);
                return true;
            case 32:
                data.enforceInterface(DESCRIPTOR);
                boolean isActive = isConnected(data.readInt());
                reply.writeNoException();
                reply.writeInt(isActive ? 1 : 0);
                return true;
            case 33:
                data.enforceInterface(DESCRIPTOR);
                // The shared flag is reused here to hold a boolean result and not a decoded
                // argument.
                flag = isDisplayConnecting(data.readInt());
                reply.writeNoException();
                if (flag) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 34:
                HwMediaInfo castMediaInfo;
                ProjectionDevice castDevice;
                data.enforceInterface(DESCRIPTOR);
                int castId = data.readInt();
                // Two parcelable arguments follow the id, each with its own presence int. The
                // media info's flag and fields come before the device's flag.
                if (data.readInt() != 0) {
                    castMediaInfo = (HwMediaInfo) HwMediaInfo.CREATOR.createFromParcel(data);
                } else {
                    castMediaInfo = null;
                }
                if (data.readInt() != 0) {
                    castDevice = (ProjectionDevice) ProjectionDevice.CREATOR.createFromParcel(data);
                } else {
                    castDevice = null;
                }
                // Example: with id 2, media info present and device absent, the call is
                // playWithDevice(2, info, null).
                boolean cast = playWithDevice(castId, castMediaInfo, castDevice);
                reply.writeNoException();
                reply.writeInt(cast ? 1 : 0);
                return true;
            case 35:
                data.enforceInterface(DESCRIPTOR);
                flag = isDisplayConnected(data.readInt());
                reply.writeNoException();
                if (flag) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 36:
                data.enforceInterface(DESCRIPTOR);
                flag = pauseWifiDisplay(data.readInt());
                reply.writeNoException();
                if (flag) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 37:
                data.enforceInterface(DESCRIPTOR);
                // No arguments are read; the int result goes back unchanged.
                int count = getSdkVersion();
                reply.writeNoException();
                reply.writeInt(count);
                return true;
            case 38:
                data.enforceInterface(DESCRIPTOR);
                // Takes an id and returns a presence-flagged ProjectionDevice, or a lone 0 when
                // none is returned.
                ProjectionDevice foundDevice = getTargetProjectionDevice(data.readInt());
                reply.writeNoException();
                if (foundDevice != null) {
                    reply.writeInt(1);
                    foundDevice.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 39:
                data.enforceInterface(DESCRIPTOR);
                // The port number from getHiSightServerPort is sent as a plain int;
                // getMsdpServerPort in case 44 uses the same pattern.
                int index = getHiSightServerPort();
                reply.writeNoException();
                reply.writeInt(index);
                return true;
            case 40:
                data.enforceInterface(DESCRIPTOR);
                // The four reads run inside the argument list, and Java evaluates arguments left
                // to right, so the wire order is int, byte array, int, long, exactly as appendHiSightExInfo
                // lists its parameters. Reordering those parameters, or moving one read into a
                // local ahead of the others, shifts every later field the caller wrote.
                boolean sendData = appendHiSightExInfo(data.readInt(), data.createByteArray(), data.readInt(), data.readLong());
                reply.writeNoException();
                if (sendData) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 41:
                data.enforceInterface(DESCRIPTOR);
                // Unlike registerListener, this callback is registered without a preceding id.
                setRemoteCtrlEventProcessor(DataCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 42:
                data.enforceInterface(DESCRIPTOR);
                // Same left-to-right rule: both ints are read before the byte array.
                // createByteArray returns null when the sender wrote a null array, so sendRemoteCtrlData
                // can receive null here.
                int writeData = sendRemoteCtrlData(data.readInt(), data.readInt(), data.createByteArray());
                reply.writeNoException();
                reply.writeInt(writeData);
                return true;
            case 43:
                data.enforceInterface(DESCRIPTOR);
                // Mirrors pauseWifiDisplay: one int in and a 0/1 int out.
                boolean isEnabled = resumeWifiDisplay(data.readInt());
                reply.writeNoException();
                reply.writeInt(isEnabled ? 1 : 0);
                return true;
            case 44:
                data.enforceInterface(DESCRIPTOR);
                int total = getMsdpServerPort();
                reply.writeNoException();
                reply.writeInt(total);
                return true;
            case 45:
                data.enforceInterface(DESCRIPTOR);
                // A single string, which may be null, goes in and one string comes out.
                String convertFilePathToDmsUrl = convertFilePathToDmsUrl(data.readString());
                reply.writeNoException();
                reply.writeString(convertFilePathToDmsUrl);
                return true;
            case 46:
                AuthenticationInfo authInfo;
                data.enforceInterface(DESCRIPTOR);
                // This argument has no id in front; the presence int is the first value after the
                // token.
                if (data.readInt() != 0) {
                    authInfo = (AuthenticationInfo) AuthenticationInfo.CREATOR.createFromParcel(data);
                } else {
                    authInfo = null;
                }
                boolean authenticate = setAuthenticationInfo(authInfo);
                reply.writeNoException();
                reply.writeInt(authenticate ? 1 : 0);
                return true;
            case 47:
                data.enforceInterface(DESCRIPTOR);
                // The ConnectionInfo result uses the presence-int encoding with the return-value
                // flag.
                ConnectionInfo connection = getConnectionInfo(data.readInt());
                reply.writeNoException();
                if (connection != null) {
                    reply.writeInt(1);
                    connection.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case 48:
                data.enforceInterface(DESCRIPTOR);
                // Two ints are passed in wire order to setUsingCapability.
                boolean updateState = setUsingCapability(data.readInt(), data.readInt());
                reply.writeNoException();
                if (updateState) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 49:
                ColorSet colorSet;
                data.enforceInterface(DESCRIPTOR);
                if (data.readInt() != 0) {
                    colorSet = (ColorSet) ColorSet.CREATOR.createFromParcel(data);
                } else {
                    colorSet = null;
                }
                // colorAdaption is void, so only the header is written, even when the color set is
                // null.
                colorAdaption(colorSet);
                reply.writeNoException();
                return true;
            case 50:
                data.enforceInterface(DESCRIPTOR);
                // The string is read into a local before the call; the result is the same as
                // reading it inline.
                String deviceArg = data.readString();
                boolean checkDevice = inputJsonDataForCast(deviceArg);
                reply.writeNoException();
                if (checkDevice) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case 51:
                ConnectInfo connectInfo;
                data.enforceInterface(DESCRIPTOR);
                if (data.readInt() != 0) {
                    // From here most casting calls take one presence-flagged object and no id.
                    connectInfo = (ConnectInfo) ConnectInfo.CREATOR.createFromParcel(data);
                } else {
                    connectInfo = null;
                }
                boolean connect = castConnectDevice(connectInfo);
                reply.writeNoException();
                if (connect) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            // This is the first case labelled by a named constant; the constant and the literal 52
            // select the same code.
            case TRANSACTION_castPlay /*52*/:
                PlayInfo startPlayInfo;
                data.enforceInterface(DESCRIPTOR);
                if (data.readInt() != 0) {
                    startPlayInfo = (PlayInfo) PlayInfo.CREATOR.createFromParcel(data);
                } else {
                    startPlayInfo = null;
                }
                boolean startPlay = castPlay(startPlayInfo);
                reply.writeNoException();
                if (startPlay) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_registerCastPlayerListener /*53*/:
                data.enforceInterface(DESCRIPTOR);
                // The binder is converted with ListenerStub.asInterface, a different callback type
                // from the one used in cases 8 and 9.
                boolean registerListener = registerCastPlayerListener(ListenerStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                if (registerListener) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_unregisterMediaPlayerListener /*54*/:
                data.enforceInterface(DESCRIPTOR);
                // Takes no arguments and returns a 0/1 int.
                flag = unregisterMediaPlayerListener();
                reply.writeNoException();
                if (flag) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_updatePlayInfo /*55*/:
                PlayInfo updatePlayInfo;
                data.enforceInterface(DESCRIPTOR);
                if (data.readInt() != 0) {
                    updatePlayInfo = (PlayInfo) PlayInfo.CREATOR.createFromParcel(data);
                } else {
                    updatePlayInfo = null;
                }
                // Same layout as castPlay: one presence-flagged PlayInfo.
                boolean updatePlay = updatePlayInfo(updatePlayInfo);
                reply.writeNoException();
                if (updatePlay) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_previous /*56*/:
                data.enforceInterface(DESCRIPTOR);
                // previous and next read nothing after the token and reply with a 0/1 int.
                flag = previous();
                reply.writeNoException();
                if (flag) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_next /*57*/:
                data.enforceInterface(DESCRIPTOR);
                flag = next();
                reply.writeNoException();
                if (flag) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_setRepeatMode /*58*/:
                ERepeatMode repeatModeArg;
                data.enforceInterface(DESCRIPTOR);
                if (data.readInt() != 0) {
                    // The repeat mode travels as a parcelable read by its CREATOR.
                    repeatModeArg = (ERepeatMode) ERepeatMode.CREATOR.createFromParcel(data);
                } else {
                    repeatModeArg = null;
                }
                boolean repeatMode = setRepeatMode(repeatModeArg);
                reply.writeNoException();
                if (repeatMode) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_playMediaItem /*59*/:
                data.enforceInterface(DESCRIPTOR);
                // The single int is passed straight to playMediaItem.
                boolean playMediaItem = playMediaItem(data.readInt());
                reply.writeNoException();
                if (playMediaItem) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_seekTo /*60*/:
                data.enforceInterface(DESCRIPTOR);
                // The int argument goes straight to seekTo, and its boolean result is sent as 0/1.
                boolean removeItem = seekTo(data.readInt());
                reply.writeNoException();
                if (removeItem) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_showProjectionActivity /*61*/:
                ConfigInfo configInfo;
                data.enforceInterface(DESCRIPTOR);
                if (data.readInt() != 0) {
                    configInfo = (ConfigInfo) ConfigInfo.CREATOR.createFromParcel(data);
                } else {
                    configInfo = null;
                }
                // Takes a presence-flagged ConfigInfo; case 68 reads the same type but returns a
                // string.
                boolean configure = showProjectionActivity(configInfo);
                reply.writeNoException();
                if (configure) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_startScanSelf /*62*/:
                data.enforceInterface(DESCRIPTOR);
                // One int in, and the boolean result goes back through the shared flag and i.
                flag = startScanSelf(data.readInt());
                reply.writeNoException();
                if (flag) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_setVolumeMute /*63*/:
                data.enforceInterface(DESCRIPTOR);
                // The only argument is a boolean, so the first int after the token decides mute:
                // any nonzero value means true.
                if (data.readInt() != 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                boolean volumeMute = setVolumeMute(flag);
                reply.writeNoException();
                if (volumeMute) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_castDisconnectDevice /*64*/:
                ProjectionDevice selectedDevice;
                data.enforceInterface(DESCRIPTOR);
                if (data.readInt() != 0) {
                    selectedDevice = (ProjectionDevice) ProjectionDevice.CREATOR.createFromParcel(data);
                } else {
                    selectedDevice = null;
                }
                // Reads a single presence-flagged ProjectionDevice, with no leading id.
                boolean selectDevice = castDisconnectDevice(selectedDevice);
                reply.writeNoException();
                if (selectDevice) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_isCastConnected /*65*/:
                ProjectionDevice modeDevice;
                EProjectionMode projectionMode;
                data.enforceInterface(DESCRIPTOR);
                // The device flag and its fields are read before the mode flag. Example: 1, device
                // fields, 0 gives isCastConnected(device, null).
                if (data.readInt() != 0) {
                    modeDevice = (ProjectionDevice) ProjectionDevice.CREATOR.createFromParcel(data);
                } else {
                    modeDevice = null;
                }
                if (data.readInt() != 0) {
                    projectionMode = (EProjectionMode) EProjectionMode.CREATOR.createFromParcel(data);
                } else {
                    projectionMode = null;
                }
                boolean selectedWithMode = isCastConnected(modeDevice, projectionMode);
                reply.writeNoException();
                if (selectedWithMode) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_stopScanAll /*66*/:
                data.enforceInterface(DESCRIPTOR);
                // One int in and a 0/1 int out, in the same pattern as startScanSelf.
                flag = stopScanAll(data.readInt());
                reply.writeNoException();
                if (flag) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_setExtendInfo /*67*/:
                CapabilityResponse capabilityResponse;
                data.enforceInterface(DESCRIPTOR);
                // The first string read becomes the first argument of setExtendInfo.
                flag = setExtendInfo(data.readString(), data.readString());
                reply.writeNoException();
                if (flag) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_getConfigInfo /*68*/:
                ConfigInfo configQuery;
                data.enforceInterface(DESCRIPTOR);
                if (data.readInt() != 0) {
                    configQuery = (ConfigInfo) ConfigInfo.CREATOR.createFromParcel(data);
                } else {
                    configQuery = null;
                }
                // The String result is written directly; writeString allows null.
                String configValue = getConfigInfo(configQuery);
                reply.writeNoException();
                reply.writeString(configValue);
                return true;
            case TRANSACTION_requestCapability /*69*/:
                ERequestedCapability requestedCapability;
                data.enforceInterface(DESCRIPTOR);
                if (data.readInt() != 0) {
                    // The requested capability is presence-flagged like other parcelable
                    // arguments.
                    requestedCapability = (ERequestedCapability) ERequestedCapability.CREATOR.createFromParcel(data);
                } else {
                    requestedCapability = null;
                }
                // This assigns the variable declared under TRANSACTION_setExtendInfo.
                capabilityResponse = requestCapability(requestedCapability);
                reply.writeNoException();
                // A null response is sent as 0; otherwise 1 is followed by the response fields.
                if (capabilityResponse != null) {
                    reply.writeInt(1);
                    capabilityResponse.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case TRANSACTION_chooseDialogResult /*70*/:
                DialogInfo dialogInfo;
                data.enforceInterface(DESCRIPTOR);
                if (data.readInt() != 0) {
                    dialogInfo = (DialogInfo) DialogInfo.CREATOR.createFromParcel(data);
                } else {
                    dialogInfo = null;
                }
                // The DialogInfo argument may be null when its presence int is 0.
                boolean showDialog = chooseDialogResult(dialogInfo);
                reply.writeNoException();
                if (showDialog) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_updateApplication /*71*/:
                data.enforceInterface(DESCRIPTOR);
                // One string in, one 0/1 int out.
                flag = updateApplication(data.readString());
                reply.writeNoException();
                if (flag) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            case TRANSACTION_getCurrentGrabState /*72*/:
                data.enforceInterface(DESCRIPTOR);
                // Takes no arguments; the result uses the presence-int encoding.
                GrabState grabState = getCurrentGrabState();
                reply.writeNoException();
                if (grabState != null) {
                    reply.writeInt(1);
                    grabState.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case TRANSACTION_configGrabState /*73*/:
                data.enforceInterface(DESCRIPTOR);
                // An int and then a long are read, so the caller must write 4 bytes and then 8 in
                // that order.
                boolean seekTo = configGrabState(data.readInt(), data.readLong());
                reply.writeNoException();
                if (seekTo) {
                    i = 1;
                }
                reply.writeInt(i);
                return true;
            // Answers the standard interface query with the descriptor. There is no
            // enforceInterface here, because the caller is asking which token to use.
            case 1598968902: // IBinder.INTERFACE_TRANSACTION
                reply.writeString(DESCRIPTOR);
                return true;
            default:
                // Any code not listed above goes to Binder.onTransact, which handles the
                // platform's built-in transaction codes and returns false for the rest.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
