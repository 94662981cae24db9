/*
 * A parcelable video definition of width, height, bitrate and a name. No setters or getters are
 * shown, so an instance only gets values by being read from a parcel. writeToParcel and CREATOR
 * must keep the same four-field order.
 */
package com.huawei.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kit's CastVideoDefinition: the twin of
 * com.huawei.android.airsharing.api.CastVideoDefinition, with the same parcel layout, which
 * kitadapter.KitConverterFactory relies on.
 */
public class CastVideoDefinition implements Parcelable {
    public static final Parcelable.Creator<CastVideoDefinition> CREATOR = new Parcelable.Creator<CastVideoDefinition>() {
        @Override
        public CastVideoDefinition createFromParcel(Parcel source) {
            // The implicit no-argument constructor leaves the ints at 0 and the name null until
            // the reads below fill them, in the int, int, int, string order writeToParcel uses.
            CastVideoDefinition definition = new CastVideoDefinition();
            definition.mWidth = source.readInt();
            definition.mHeight = source.readInt();
            definition.mBitrate = source.readInt();
            definition.mName = source.readString();
            return definition;
        }

        @Override
        public CastVideoDefinition[] newArray(int size) {
            return new CastVideoDefinition[size];
        }
    };

    private int mWidth;
    private int mHeight;
    private int mBitrate;
    private String mName;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mBitrate);
        dest.writeString(mName);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
