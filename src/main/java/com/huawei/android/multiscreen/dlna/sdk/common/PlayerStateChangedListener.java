package com.huawei.android.multiscreen.dlna.sdk.common;

/**
 * Receives the renderer state that the sync workers read back after startSync.
 */
public interface PlayerStateChangedListener {
    /**
     * The play position or track changed.
     * @param positionInfo position read from the renderer
     */
    void onPositionChanged(PositionInfo positionInfo);

    /**
     * The transport state changed.
     * @param transportStateInfo state, with the pid that started the sync
     */
    void onTransportStateChanged(TransportStateInfo transportStateInfo);

    /**
     * The renderer volume changed.
     * @param volumeInfo the new volume
     */
    void onVolumeChanged(VolumeInfo volumeInfo);

    /**
     * The renderer plays another media than the one pushed, e.g. another controller took it.
     * @param mediaInfo the media parsed from the renderer's track metadata, may be null
     */
    void onMediaChanged(MediaInfo mediaInfo);
}
