package com.huawei.android.airsharing.hisight.media;

import com.huawei.android.airsharing.hisight.remotecontrol.RemoteControlParams;

/**
 * media event  listener
 */
public interface MediaEventListener {
    /**
     * Callbacks the media side (encoders, channels, ping) raises to the cast session: errors,
     * readiness, unreachable networks, display and remote-control changes, and resolution changes.
     */
    void onEncoderError();

    void onStatusMessage(int key, String status);

    void onChannelsCreated();

    void onHostNetworkUnreachable();

    void onLocalNetworkUnreachable();

    void onNetworkUnreachable();

    void onAudioResumed();

    void onVideoResumed();

    void onVirtualDisplayCreated(RemoteControlParams params);

    void onPcDisplayStatusChanged(RemoteControlParams params);

    void onDefaultDisplayRotated(RemoteControlParams params);

    void onSwitchModeNotify(RemoteControlParams params);

    void onResolutionChanged(int width, int height);
}
