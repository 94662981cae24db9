package com.huawei.android.multiscreen.dlna.sdk.common;

/**
 * KeyBoard cursor status.
 */
public enum ECursorStatus {
    /** Status invalid. */
    INVALID(-1),  
    
    /** Status has text. */
    TEXT(0),     
    
    /** Status no text. */
    NONETEXT(1);                      

    /**
     * This is a numeric code separate from ordinal(). INVALID is -1, so TEXT has ordinal 1 but
     * value 0.
     */
    private int value;

    ECursorStatus(int value) {
        this.value = value;
    }

    /**
     * Get status value.
     * @return int get status value
     */
    public final int getValue() {
        return value;
    }
}
