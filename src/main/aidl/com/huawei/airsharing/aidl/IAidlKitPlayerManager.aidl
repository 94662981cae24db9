package com.huawei.airsharing.aidl;

import com.huawei.airsharing.aidl.IAidlHwSharingListener;
import com.huawei.airsharing.aidl.IAidlKitServiceStatusListener;
import com.huawei.airsharing.api.AuthenticationInfo;
import com.huawei.airsharing.api.ConfigInfo;
import com.huawei.airsharing.api.ConnectInfo;
import com.huawei.airsharing.api.ERepeatMode;
import com.huawei.airsharing.api.IAidlMediaPlayerListener;
import com.huawei.airsharing.api.IRemoteCtrlEventProcessor;
import com.huawei.airsharing.api.PlayInfo;
import com.huawei.airsharing.api.ProjectionDevice;

/**
 * The kit's player manager: the part of IAidlHwPlayerManager that kit clients reach, in its order,
 * with the kit's parcelables and listeners, then the kit service's status listener.
 */
interface IAidlKitPlayerManager {
    void subscribeServers(int pid, String serverType);
    void unsubscribeServers(int pid, String serverType);
    void setHwSharingListener(int pid, IAidlHwSharingListener listener);
    void clearHwSharingListener(int pid, IAidlHwSharingListener listener);
    boolean pause(int pid);
    boolean resume(int pid);
    boolean stop(int pid);
    int getVolume(int pid);
    boolean setVolume(int pid, int volume);
    boolean startScanDevice(int pid, boolean filterDevices);
    boolean stopScanDevice(int pid, boolean enable);
    boolean connectDevice(int pid, in ProjectionDevice device);
    boolean disconnectDevice(int pid);
    boolean isConnected(int pid);
    int getSdkVersion();
    ProjectionDevice getTargetProjectionDevice(int mode);
    int getHiSightServerPort();
    boolean appendHiSightExInfo(int type, in byte[] data, int length, long pts);
    void setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor processor);
    int sendRemoteCtrlData(int type, int command, in byte[] data);
    int getMsdpServerPort();
    boolean setAuthenticationInfo(in AuthenticationInfo authenticationInfo);
    boolean castConnectDevice(in ConnectInfo connectInfo);
    boolean castPlay(in PlayInfo playInfo);
    boolean registerCastPlayerListener(IAidlMediaPlayerListener listener);
    boolean unregisterCastPlayerListener();
    boolean updatePlayInfo(in PlayInfo playInfo);
    boolean previous();
    boolean next();
    boolean setRepeatMode(in ERepeatMode repeatMode);
    boolean playMediaItem(int index);
    boolean seekTo(int position);
    boolean showProjectionActivity(in ConfigInfo configInfo);
    boolean startScan(int scanMode);
    boolean setVolumeMute(boolean mute);
    void setKitServiceStatusListener(IAidlKitServiceStatusListener listener);
    void clearKitServiceStatusListener();
}
