package com.huawei.android.multiscreen.dlna.sdk.jni;

/**
 * Result of GetVolume, filled in by the native stack through the setters. A return value of 0
 * means the renderer answered.
 */
public class DLNAVolumeInfo
{
    private int returnValue;

    private int currentVolume;

    public int getReturnValue()
    {
        return returnValue;
    }

    public void setReturnValue(int returnValue)
    {
        this.returnValue = returnValue;
    }

    public int getCurrentVolume()
    {
        return currentVolume;
    }

    public void setCurrentVolume(int currentVolume)
    {
        this.currentVolume = currentVolume;
    }
}
