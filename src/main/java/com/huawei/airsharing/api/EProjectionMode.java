/*
 * A parcelable enum of projection modes written as the constant's name; reordering the constants
 * keeps parcels readable, but renaming one does not.
 */
package com.huawei.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kit's EProjectionMode: the twin of com.huawei.android.airsharing.api.EProjectionMode, with
 * the same parcel layout, which kitadapter.KitConverterFactory relies on.
 */
public enum EProjectionMode implements Parcelable {
    MIRROR, MEDIA_RESOURCE, MIRROR_WITHOUT_AUDIO;

    public static final Parcelable.Creator<EProjectionMode> CREATOR = new Parcelable.Creator<EProjectionMode>() {
        @Override
        public EProjectionMode createFromParcel(Parcel source) {
            // A name with no matching constant makes valueOf throw IllegalArgumentException, and a
            // null one throws NullPointerException.
            return valueOf(source.readString());
        }

        @Override
        public EProjectionMode[] newArray(int size) {
            return new EProjectionMode[size];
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
