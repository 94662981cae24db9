package com.huawei.android.multiscreen.dlna.sdk.jni;

/**
 * Result of the vendor account id query, filled in by the native stack. A return value of 0
 * means the renderer answered with an id; the stack sets the id field itself.
 */
public class DLNAHuaweiIdInfo
{
    private int returnValue;

    private String huaweiId;

    public int getReturnValue()
    {
        return returnValue;
    }

    public void setReturnValue(int returnValue)
    {
        this.returnValue = returnValue;
    }

    public String getHuaweiId()
    {
        return huaweiId;
    }
}
