package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The transport state of a DLNA renderer as a client reports it. It travels by its name.
 */
public enum EHwTransportState implements Parcelable {
    PLAYING, PAUSED_PLAYBACK, STOPPED, TRANSITIONING, NO_MEDIA_PRESENT;

    public static final Parcelable.Creator<EHwTransportState> CREATOR = new Parcelable.Creator<EHwTransportState>() {
        @Override
        public EHwTransportState createFromParcel(Parcel source) {
            return valueOf(source.readString());
        }

        @Override
        public EHwTransportState[] newArray(int size) {
            return new EHwTransportState[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
