package com.huawei.android.multiscreen.dlna.sdk.common;

/**
 * Text send type.
 */
public enum ESendTextType {
    /** Type invalid. */
    INVALID(-1),
    
    /** Text append. */
    APPEND(0),
    
    /** Text replace. */
    REPLACE(1);
    
    /**
     * This is a numeric code separate from ordinal(). INVALID is -1, so REPLACE has ordinal 2 but
     * value 1.
     */
    private int value;

    ESendTextType(int value) {
        this.value = value;
    }

    /**
     * Get type value.
     * @return int get type value
     */
    public final int getValue() {
        return value;
    }
}
