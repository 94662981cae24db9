/*
 * Describes one selectable video definition as width, height, bitrate and name, filled through
 * setters and sent over a parcel as three ints and a string.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video definition the sink's player offers: size, bitrate and display name. The kit twin
 * com.huawei.airsharing.api.CastVideoDefinition writes the same parcel layout.
 */
public class CastVideoDefinition implements Parcelable {
    public static final Parcelable.Creator<CastVideoDefinition> CREATOR = new Parcelable.Creator<CastVideoDefinition>() {
        @Override
        public CastVideoDefinition createFromParcel(Parcel source) {
            // There is no explicit constructor, so the creator starts from the default one, with
            // zero sizes and a null name, and then assigns each field in the order writeToParcel
            // wrote them.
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
        // A null name is allowed, since writeString records it and readString gives null back.
        dest.writeString(mName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public void setName(String name) {
        mName = name;
    }
}
