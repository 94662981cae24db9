package com.huawei.android.multiscreen.dlna.sdk.common;

/**
 * Details of a sync failure: the last value read successfully and a description.
 */
public class SyncFaildMessage {
    private Object lastValue;

    private String message;

    public void setLastValue(Object lastValue) {
        this.lastValue = lastValue;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "SyncFaildMessage [message=" + message + ", lastValue=" + lastValue + "]";
    }
}
