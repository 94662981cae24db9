package com.huawei.android.airsharing.api;

/**
 * Listener of the group, screen-sharing and sensor managers; the type text may be null.
 */
public interface IEventListener {
    boolean onEvent(int eventId, String type);
}
