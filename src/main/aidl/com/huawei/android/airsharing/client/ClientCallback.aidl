package com.huawei.android.airsharing.client;

import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;

/** A client's callback, registered per pid with the player manager. */
interface ClientCallback {
    boolean onEvent(int eventId, String reason);
    int getId();
    void onDisplayUpdate(int resultCode, String deviceId, String command, int displayId);
    void onMirrorUpdate(int result, String deviceId, String command, int displayId, boolean needAudio);
    void onProjectionDeviceUpdate(int updateType, in ProjectionDevice device);
    void onEventHandle(in Event event);
}
