/*
 * Holds a renderer's play position as the sync workers read it back for
 * PlayerStateChangedListener.onPositionChanged. The strings are stored exactly as given, without
 * parsing or checks on the time format. clear() sets all four fields back to null. toString()
 * shows only the two times and leaves out the metadata and URI.
 */
package com.huawei.android.multiscreen.dlna.sdk.common;

/**
 * Play position read from a renderer. Times are strings of the form "h:mm:ss" with optional
 * ".mmm".
 */
public class PositionInfo {
    private String relTime;

    private String trackDur;

    private String trackMetaData;

    private String trackURI;

    public String getRelTime() {
        return relTime;
    }

    public void setRelTime(String relTime) {
        this.relTime = relTime;
    }

    public String getTrackDur() {
        return trackDur;
    }

    public void setTrackDur(String trackDur) {
        this.trackDur = trackDur;
    }

    public String getTrackMetaData() {
        return trackMetaData;
    }

    public void setTrackMetaData(String trackMetaData) {
        this.trackMetaData = trackMetaData;
    }

    public String getTrackURI() {
        return trackURI;
    }

    public void setTrackURI(String trackURI) {
        this.trackURI = trackURI;
    }

    /**
     * Resets every field to null.
     */
    public void clear() {
        relTime = null;
        trackDur = null;
        trackMetaData = null;
        trackURI = null;
    }

    @Override
    public String toString() {
        return "PositionInfo [relTime=" + relTime + ", trackDur=" + trackDur + "]";
    }
}
