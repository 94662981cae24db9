/*
 * Carries one GetPositionInfo reply from the native stack to Java code: the stack writes each
 * field through its setter, and the getters hand the values back unchanged.
 */
package com.huawei.android.multiscreen.dlna.sdk.jni;

/**
 * Result of GetPositionInfo, filled in by the native stack through the setters. A return value of
 * 0 means the renderer answered.
 */
public class DLNAPositionInfo
{
    private int returnValue;

    /**
     * Kept as the text the renderer sends, with no conversion to a number; trackDur below is kept
     * the same way.
     */
    private String relTime;

    private String trackDur;

    /**
     * The renderer's metadata for the current track, passed on as the raw text it sent.
     */
    private String trackMetaData;

    /**
     * Null until the stack sets it.
     */
    private String trackURI;

    public int getReturnValue()
    {
        return returnValue;
    }

    public void setReturnValue(int returnValue)
    {
        this.returnValue = returnValue;
    }

    public String getRelTime()
    {
        return relTime;
    }

    public void setRelTime(String relTime)
    {
        this.relTime = relTime;
    }

    public String getTrackDur()
    {
        return trackDur;
    }

    public void setTrackDur(String trackDur)
    {
        this.trackDur = trackDur;
    }

    public String getTrackMetaData()
    {
        return trackMetaData;
    }

    public void setTrackMetaData(String trackMetaData)
    {
        this.trackMetaData = trackMetaData;
    }

    public String getTrackURI()
    {
        return trackURI;
    }

    public void setTrackURI(String trackURI)
    {
        this.trackURI = trackURI;
    }
}
