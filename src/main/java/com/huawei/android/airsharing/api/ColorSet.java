/*
 * Packs seven dialog colors into a parcel and unpacks them for the side that draws the dialog; the
 * values are plain ints read back through getters, with no setters.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The colors a client wants the authentication dialog drawn in.
 */
public class ColorSet implements Parcelable {
    public static final Parcelable.Creator<ColorSet> CREATOR = new Parcelable.Creator<ColorSet>() {
        @Override
        public ColorSet createFromParcel(Parcel source) {
            // Here an instance can only be built from a parcel, through the protected constructor.
            return new ColorSet(source);
        }

        @Override
        public ColorSet[] newArray(int size) {
            return new ColorSet[size];
        }
    };

    /**
     * Each color is a raw int, and this class puts no range or format on it.
     */
    private int mTitleColor;
    private int mSubtitleColor;
    private int mDialogBackgroundColor;
    private int mButtonColor;
    private int mDisableButtonColor;
    private int mContentTextColor;
    private int mDividerColor;

    /**
     * Reads the seven ints in a fixed order that must match writeToParcel field for field; a new
     * color has to go at the same position in both, or every later color shifts by one slot.
     */
    protected ColorSet(Parcel source) {
        mTitleColor = source.readInt();
        mSubtitleColor = source.readInt();
        mDialogBackgroundColor = source.readInt();
        mButtonColor = source.readInt();
        mDisableButtonColor = source.readInt();
        mContentTextColor = source.readInt();
        mDividerColor = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mTitleColor);
        dest.writeInt(mSubtitleColor);
        dest.writeInt(mDialogBackgroundColor);
        dest.writeInt(mButtonColor);
        dest.writeInt(mDisableButtonColor);
        dest.writeInt(mContentTextColor);
        dest.writeInt(mDividerColor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getTitleColor() {
        return mTitleColor;
    }

    public int getSubtitleColor() {
        return mSubtitleColor;
    }

    public int getDialogBackgroundColor() {
        return mDialogBackgroundColor;
    }

    public int getButtonColor() {
        return mButtonColor;
    }

    public int getDisableButtonColor() {
        return mDisableButtonColor;
    }

    public int getContentTextColor() {
        return mContentTextColor;
    }

    public int getDividerColor() {
        return mDividerColor;
    }
}
