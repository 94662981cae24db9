package com.huawei.android.airsharing.hisight.media;

import com.huawei.android.airsharing.hisight.remotecontrol.RemoteControlParams;

/**
 * media event  listener
 */
public interface MediaEventListener {
    /**
     * Callbacks a cast session raises for its lifecycle, its remote-control changes and its
     * resolution changes.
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
