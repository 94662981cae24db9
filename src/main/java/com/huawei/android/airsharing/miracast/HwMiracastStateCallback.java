/*
 * Declares the callbacks CallbackManager fans out for Miracast readiness, connection status,
 * device up/down changes, device list flushes and the start or stop of DLNA over the P2P stack.
 */
package com.huawei.android.airsharing.miracast;

public interface HwMiracastStateCallback {
    void onReady();

    void onStatusChanged(MiraCastDisplay dev, EMiracastStatus status);

    void onDevUpdate(MiraCastDisplay dev, EDevUpdateType type);

    void onDeviceListFlush(boolean isMiracastDeviceFlush);

    /**
     * The two DLNA hooks have empty defaults, so implementers may leave them out.
     */
    default void onStartDlnaOverP2pStack() {
    }

    default void onStopDlnaOverP2pStack() {
    }

    public enum EDevUpdateType {
        EDEV_UPDATE_TYPE_UP,
        EDEV_UPDATE_TYPE_DOWN
    }

    public enum EMiracastStatus {
        EMIRACAST_STATUS_DISCONNECTED,
        EMIRACAST_STATUS_CONNECTING,
        EMIRACAST_STATUS_CONNECTED,
        EMIRACAST_STATUS_RTSP_CONNECTING,
        EMIRACAST_WAITING_CONFIRM
    }
}
