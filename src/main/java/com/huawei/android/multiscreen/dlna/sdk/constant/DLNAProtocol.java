package com.huawei.android.multiscreen.dlna.sdk.constant;

/**
 * DLNA protocol information.
 */
public class DLNAProtocol {
    /**
     * DMS computer equipment.
     */
    public static final int DEVICE_TYPE_DMS_INT = 0;
    
    /**
     * DMR TV rendering equipment.  
     */
    public static final int DEVICE_TYPE_DMR_INT = 1;
}
