package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a connection projects: the whole screen, with or without its sound, or the media an app
 * hands over. It travels by its name.
 */
public enum EProjectionMode implements Parcelable {
    MIRROR, MEDIA_RESOURCE, MIRROR_WITHOUT_AUDIO;

    public static final Parcelable.Creator<EProjectionMode> CREATOR = new Parcelable.Creator<EProjectionMode>() {
        @Override
        public EProjectionMode createFromParcel(Parcel source) {
            return valueOf(source.readString());
        }

        @Override
        public EProjectionMode[] newArray(int size) {
            return new EProjectionMode[size];
        }
    };

    /** A mode read from a parcel is always one of the constants, so every one is valid. */
    public boolean isProjectionModeValid() {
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
