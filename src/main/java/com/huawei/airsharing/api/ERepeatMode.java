/*
 * Repeat and shuffle modes as a parcelable enum, carried by constant name so that writer and
 * reader depend on names rather than ordinals.
 */
package com.huawei.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kit's ERepeatMode: the twin of com.huawei.android.airsharing.api.ERepeatMode, with the same
 * parcel layout, which kitadapter.KitConverterFactory relies on.
 */
public enum ERepeatMode implements Parcelable {
    REPEAT_NONE, REPEAT_ONE, REPEAT_ALL, SHUFFLE;

    public static final Parcelable.Creator<ERepeatMode> CREATOR = new Parcelable.Creator<ERepeatMode>() {
        @Override
        public ERepeatMode createFromParcel(Parcel source) {
            // Reads the name writeToParcel wrote; an unknown name makes valueOf throw
            // IllegalArgumentException.
            return valueOf(source.readString());
        }

        @Override
        public ERepeatMode[] newArray(int size) {
            return new ERepeatMode[size];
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
