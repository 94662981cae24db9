package com.huawei.android.airsharing.api;

/**
 * A client's listener as the engines hold it, one per client pid. service.EventListenerProxy
 * forwards each call to the client's binder callback.
 */
public interface EventListener {
    boolean onEvent(int eventId, String eventType);

    void onProjectionDeviceUpdate(int updateType, ProjectionDevice device);

    void onEventHandle(Event event);

    void onDisplayUpdate(int resultCode, String deviceId, String command, int displayId);

    void onMirrorUpdate(int result, String deviceId, String command, int displayId, boolean needAudio);

    /** Connection, authentication and other events all reach the client through onEventHandle. */
    default void onConnectionStatusEvent(ConnectionStatusEvent event) {
        onEventHandle(event);
    }

    default void onAuthRequestEvent(AuthRequestEvent event) {
        onEventHandle(event);
    }

    default void onEvent(Event event) {
        onEventHandle(event);
    }
}
