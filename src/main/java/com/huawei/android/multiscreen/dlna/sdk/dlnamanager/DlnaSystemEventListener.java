package com.huawei.android.multiscreen.dlna.sdk.dlnamanager;

/**
 * Receives the DLNA stack's system events from DlnaManager.
 */
public interface DlnaSystemEventListener
{
    /**
     * A system event happened.
     * 
     * @param type
     *            the event
     * @param eventData
     *            event data, null for service up and down
     */
    void onEvent(ESystemEventType type, Object eventData);
}
