package com.huawei.airsharing.aidl;

import com.huawei.airsharing.api.Event;
import com.huawei.airsharing.api.ProjectionDevice;

/** A kit client's callback: the kit side of ClientCallback. */
interface IAidlHwSharingListener {
    boolean onEvent(int eventId, String reason);
    int getId();
    void onProjectionDeviceUpdate(int updateType, in ProjectionDevice device);
    void onEventHandle(in Event event);
}
