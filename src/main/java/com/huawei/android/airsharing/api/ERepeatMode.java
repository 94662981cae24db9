package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the sink's player repeats the play list; toString() is sent to the sink. It travels by its
 * name.
 */
public enum ERepeatMode implements Parcelable {
    REPEAT_NONE, REPEAT_ONE, REPEAT_ALL, SHUFFLE;

    public static final Parcelable.Creator<ERepeatMode> CREATOR = new Parcelable.Creator<ERepeatMode>() {
        @Override
        public ERepeatMode createFromParcel(Parcel source) {
            return valueOf(source.readString());
        }

        @Override
        public ERepeatMode[] newArray(int size) {
            return new ERepeatMode[size];
        }
    };

    /** A mode read from a parcel is always one of the constants, so every one is valid. */
    public boolean isValid() {
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
