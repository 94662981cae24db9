package com.huawei.android.airsharing.hisight.media;

import com.huawei.android.airsharing.hisight.remotecontrol.RemoteControlParams;

import java.util.Collection;

/**
 * The session's media listener, for the media tests: it keeps each call of the media module by what
 * it tells the session ("video ready", "audio ready", "channels" up, "encoder error", "resized WxH").
 */
public final class MediaEventRecorder implements MediaEventListener {
    private final Collection<String> events;

    public MediaEventRecorder(Collection<String> events) {
        this.events = events;
    }

    @Override
    public void onVideoResumed() {
        events.add("video ready");
    }

    @Override
    public void onAudioResumed() {
        events.add("audio ready");
    }

    @Override
    public void onChannelsCreated() {
        events.add("channels");
    }

    @Override
    public void onEncoderError() {
        events.add("encoder error");
    }

    @Override
    public void onStatusMessage(int key, String status) {
    }

    @Override
    public void onHostNetworkUnreachable() {
    }

    @Override
    public void onLocalNetworkUnreachable() {
    }

    @Override
    public void onNetworkUnreachable() {
    }

    @Override
    public void onVirtualDisplayCreated(RemoteControlParams params) {
    }

    @Override
    public void onPcDisplayStatusChanged(RemoteControlParams params) {
    }

    @Override
    public void onDefaultDisplayRotated(RemoteControlParams params) {
    }

    @Override
    public void onSwitchModeNotify(RemoteControlParams params) {
    }

    @Override
    public void onResolutionChanged(int width, int height) {
        events.add("resized " + width + "x" + height);
    }
}
