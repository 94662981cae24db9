package com.huawei.android.multiscreen.dlna.sdk.dlnamanager;

/**
 * DLNA system events.
 */
public enum ESystemEventType
{
    /**
     * The stack started.
     */
    DlnaServiceUp,

    /**
     * The stack stopped.
     */
    DlnaServiceDown
}
