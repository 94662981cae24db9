/*
 * Holds a renderer's play position for transfer between processes. The creator builds an empty
 * instance and fills its four strings in parcel order, and the setters let the sending side fill
 * each field before writeToParcel sends them. Every field starts null and may stay null, and the
 * class parses none of the time strings.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The play position of a DLNA renderer: elapsed time and track length as "HH:MM:SS", the track's
 * URI and its metadata.
 */
public class HwMediaPosition implements Parcelable {
    public static final Parcelable.Creator<HwMediaPosition> CREATOR = new Parcelable.Creator<HwMediaPosition>() {
        @Override
        public HwMediaPosition createFromParcel(Parcel source) {
            // The implicit no-argument constructor leaves all four fields null. The creator then
            // assigns them straight from the parcel, in the order writeToParcel writes them.
            HwMediaPosition position = new HwMediaPosition();
            position.mRelTime = source.readString();
            position.mTrackDur = source.readString();
            position.mTrackUri = source.readString();
            position.mTrackMetaData = source.readString();
            return position;
        }

        @Override
        public HwMediaPosition[] newArray(int size) {
            return new HwMediaPosition[size];
        }
    };

    private String mRelTime;
    private String mTrackDur;
    private String mTrackUri;
    private String mTrackMetaData;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the creator reads: relative time, duration, URI, then metadata.
        dest.writeString(mRelTime);
        dest.writeString(mTrackDur);
        dest.writeString(mTrackUri);
        dest.writeString(mTrackMetaData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getRelTime() {
        return mRelTime;
    }

    public void setRelTime(String relTime) {
        mRelTime = relTime;
    }

    public String getTrackDur() {
        return mTrackDur;
    }

    public void setTrackDur(String trackDur) {
        mTrackDur = trackDur;
    }

    public String getTrackURI() {
        return mTrackUri;
    }

    public void setTrackURI(String trackUri) {
        mTrackUri = trackUri;
    }

    public String getTrackMetaData() {
        return mTrackMetaData;
    }

    public void setTrackMetaData(String trackMetaData) {
        mTrackMetaData = trackMetaData;
    }
}
