/*
 * Declares every call a client can make over binder to the projection engine. It covers server
 * start and discovery, per-pid playback control and volume, device scanning and connection,
 * HiSight and remote-control data, and the Cast+ play, connect and grab-state calls. Every method
 * throws RemoteException because each call crosses a process boundary. The engine gets its route
 * back to the client through the ClientCallback, MessageListener and AppPlayerListener objects
 * passed in here.
 */
package com.huawei.android.airsharing.client;

import android.os.IInterface;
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
 * The projection engine's binder interface. The methods stand in the order of their transaction
 * codes, 1 to 73, which AidlHwPlayerManagerStub dispatches and AidlHwPlayerManagerProxy sends.
 */
public interface IAidlHwPlayerManager extends IInterface {
    /**
     * Transaction code 1. The codes follow declaration order, so inserting, removing or moving any
     * method shifts the code of every method after it. The stub's dispatch and the proxy's sends
     * must then change together, or calls reach the wrong method.
     */
    boolean startServer(int type, String name, String url) throws RemoteException;

    boolean stopServer(int type) throws RemoteException;

    List<HwServer> getServerList() throws RemoteException;

    /**
     * Code 4, paired with unsubscribeServers at code 5. Both take the same pid and server type
     * string.
     */
    void subscribeServers(int pid, String serverType) throws RemoteException;

    void unsubscribeServers(int pid, String serverType) throws RemoteException;

    int connectToServer(HwServer server) throws RemoteException;

    void disconnect() throws RemoteException;

    /**
     * Code 8. The pid and callback given here are the ones to pass again to unregisterListener at
     * code 9.
     */
    void registerListener(int pid, ClientCallback callback) throws RemoteException;

    void unregisterListener(int pid, ClientCallback callback) throws RemoteException;

    /**
     * Code 10, the first of the playback calls that take a pid as their first argument. The calls
     * from getPosition through notifyTransportStateChanged follow at codes 11 to 23.
     */
    boolean playMedia(int pid, HwMediaInfo media, boolean local, HwObject extra) throws RemoteException;

    HwMediaPosition getPosition(int pid) throws RemoteException;

    boolean seek(int pid, String seekTarget) throws RemoteException;

    boolean pause(int pid) throws RemoteException;

    boolean resume(int pid) throws RemoteException;

    boolean stop(int pid) throws RemoteException;

    boolean isRendering(int pid) throws RemoteException;

    boolean hasPlayer(int pid) throws RemoteException;

    HwMediaInfo getMediaInfo(int pid) throws RemoteException;

    int getVolume(int pid) throws RemoteException;

    int getSeekTarget(int pid) throws RemoteException;

    boolean setVolume(int pid, int volume) throws RemoteException;

    void notifyVolumeChanged(int pid, int volume) throws RemoteException;

    void notifyVolumeChangedWithPosition(int pid, HwMediaPosition position) throws RemoteException;

    void notifyTransportStateChanged(int pid, EHwTransportState state) throws RemoteException;

    HwServer getRenderingServer() throws RemoteException;

    /**
     * Code 26. This scan takes a pid and a filter flag, while startScanSelf at code 62 takes only
     * a scan mode and stopScanAll at code 67 takes only a pid.
     */
    boolean startScan(int pid, boolean filterDevices) throws RemoteException;

    boolean stopScanDevice(int pid, boolean enable) throws RemoteException;

    boolean connectDevice(int pid, ProjectionDevice device) throws RemoteException;

    boolean disconnectDevice(int pid) throws RemoteException;

    String getTargetDevName(int mode) throws RemoteException;

    String getTargetDevIndication(int mode) throws RemoteException;

    boolean isConnected(int pid) throws RemoteException;

    boolean isDisplayConnecting(int pid) throws RemoteException;

    boolean playWithDevice(int pid, HwMediaInfo media, ProjectionDevice device) throws RemoteException;

    boolean isDisplayConnected(int pid) throws RemoteException;

    boolean pauseWifiDisplay(int mode) throws RemoteException;

    /**
     * Code 37, counted as the thirty-seventh method from startServer. It takes no arguments and
     * returns an int.
     */
    int getSdkVersion() throws RemoteException;

    ProjectionDevice getTargetProjectionDevice(int mode) throws RemoteException;

    int getHiSightServerPort() throws RemoteException;

    /**
     * Code 40. The length is sent as an argument of its own beside the byte array, together with a
     * long pts.
     */
    boolean appendHiSightExInfo(int type, byte[] data, int length, long pts) throws RemoteException;

    /**
     * Code 41. The listener is handed over as an object, while sendRemoteCtrlData at code 42
     * carries a type, a command and raw bytes.
     */
    void setRemoteCtrlEventProcessor(MessageListener listener) throws RemoteException;

    int sendRemoteCtrlData(int type, int command, byte[] data) throws RemoteException;

    boolean resumeWifiDisplay(int mode) throws RemoteException;

    int getMsdpServerPort() throws RemoteException;

    String convertFilePathToDmsUrl(String path) throws RemoteException;

    boolean setAuthenticationInfo(AuthenticationInfo authenticationInfo) throws RemoteException;

    ConnectionInfo getConnectionInfo(int mode) throws RemoteException;

    boolean setUsingCapability(int pid, int capabilityMask) throws RemoteException;

    void colorAdaption(ColorSet colorSet) throws RemoteException;

    boolean inputJsonDataForCast(String jsonData) throws RemoteException;

    boolean castConnectDevice(ConnectInfo connectInfo) throws RemoteException;

    boolean castPlay(PlayInfo playInfo) throws RemoteException;

    /**
     * Code 53. It takes the listener, but its counterpart unregisterMediaPlayerListener at code 54
     * takes no argument at all.
     */
    boolean registerCastPlayerListener(AppPlayerListener listener) throws RemoteException;

    boolean unregisterMediaPlayerListener() throws RemoteException;

    boolean updatePlayInfo(PlayInfo playInfo) throws RemoteException;

    /**
     * Codes 56 and 57 for previous and next are the only calls here with no parameters that return
     * a boolean result of a playlist step.
     */
    boolean previous() throws RemoteException;

    boolean next() throws RemoteException;

    boolean setRepeatMode(ERepeatMode repeatMode) throws RemoteException;

    boolean playMediaItem(int index) throws RemoteException;

    boolean seekTo(int position) throws RemoteException;

    boolean showProjectionActivity(ConfigInfo configInfo) throws RemoteException;

    boolean startScanSelf(int scanMode) throws RemoteException;

    boolean setVolumeMute(boolean mute) throws RemoteException;

    boolean castDisconnectDevice(ProjectionDevice device) throws RemoteException;

    boolean isCastConnected(ProjectionDevice device, EProjectionMode projectionMode) throws RemoteException;

    boolean stopScanAll(int pid) throws RemoteException;

    boolean setExtendInfo(String key, String value) throws RemoteException;

    String getConfigInfo(ConfigInfo configInfo) throws RemoteException;

    /**
     * Code 70. It takes one ERequestedCapability value and returns a CapabilityResponse object
     * instead of a boolean.
     */
    CapabilityResponse requestCapability(ERequestedCapability capability) throws RemoteException;

    boolean chooseDialogResult(DialogInfo dialogInfo) throws RemoteException;

    boolean updateApplication(String packageName) throws RemoteException;

    GrabState getCurrentGrabState() throws RemoteException;

    /**
     * Code 73, the last one. A method appended after it would take code 74 and leave every earlier
     * code unchanged.
     */
    boolean configGrabState(int expire, long mask) throws RemoteException;
}
