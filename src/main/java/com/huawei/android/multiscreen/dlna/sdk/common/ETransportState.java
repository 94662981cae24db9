package com.huawei.android.multiscreen.dlna.sdk.common;

/**
 * Transport state of a renderer as reported to the player. The renderer's TRANSITIONING is
 * reported as BUFFERING.
 */
public enum ETransportState {
    /** Unknown or unreadable state. */
    INVALID,

    /** Stopped. */
    STOPPED,

    /** Playing. */
    PLAYING,

    /** Paused during playback. */
    PAUSED_PLAYBACK,

    /** Paused during recording. */
    PAUSED_RECODING,

    /** No media is set on the renderer. */
    NO_MEDIA_PRESENT,

    /** Loading, or the position stalls while playing. */
    BUFFERING
}
