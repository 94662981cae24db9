package com.huawei.android.multiscreen.dlna.sdk.dlnamanager;

/**
 * Product type of a remote device, as the DLNA stack reads it from the device description.
 */
public enum EDlnaProductType
{
    /**
     * The description carries no product type, as with any standard renderer.
     */
    UNKNOWN
}
