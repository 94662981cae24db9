package com.huawei.android.multiscreen.dlna.sdk.common;

/**
 * Transfer progressing information.
 */
public enum ETransferProgressInfo {
    /** Status invalid. */
    INVALID(-1),  
    /** Stopped */
    STOPPED(0),
    /** In progress */
    IN_PROGRESS(1),
    /** Completed */
    COMPLETED(2),
    /** Error */
    ERROR(3);

    /**
     * This is a numeric code separate from ordinal(). INVALID is -1, so COMPLETED has ordinal 3
     * but value 2.
     */
    private int value;

    ETransferProgressInfo(int value) {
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
