/*
 * A parcelable enum of media kinds that travels as its constant name, so writer and reader must
 * agree on names, not on declaration order.
 */
package com.huawei.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kit's EHwMediaInfoType: the twin of com.huawei.android.airsharing.api.EHwMediaInfoType, with
 * the same parcel layout, which kitadapter.KitConverterFactory relies on.
 */
public enum EHwMediaInfoType implements Parcelable {
    FOLDER, AUDIO, IMAGE, VIDEO, IMAGE_VIDEO;

    public static final Parcelable.Creator<EHwMediaInfoType> CREATOR = new Parcelable.Creator<EHwMediaInfoType>() {
        @Override
        public EHwMediaInfoType createFromParcel(Parcel source) {
            // valueOf throws IllegalArgumentException for a name that no constant has, and
            // NullPointerException for a null string.
            return valueOf(source.readString());
        }

        @Override
        public EHwMediaInfoType[] newArray(int size) {
            return new EHwMediaInfoType[size];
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
