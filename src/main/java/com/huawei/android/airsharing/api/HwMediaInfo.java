/*
 * Carries one media item between processes as a parcel. The only constructor reads a type and five
 * strings from a parcel, and writeToParcel writes them back in the same order, so an instance
 * exists only after unparcelling and its getters are read-only. Any field may be null, because the
 * parcel format allows null strings and a null typed object.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A media item a client pushes to a DLNA renderer; the position is a "HH:MM:SS" start time.
 */
public class HwMediaInfo implements Parcelable {
    public static final Parcelable.Creator<HwMediaInfo> CREATOR = new Parcelable.Creator<HwMediaInfo>() {
        @Override
        public HwMediaInfo createFromParcel(Parcel source) {
            return new HwMediaInfo(source);
        }

        @Override
        public HwMediaInfo[] newArray(int size) {
            return new HwMediaInfo[size];
        }
    };

    private EHwMediaInfoType mMediaInfoType;
    private String mUrl;
    private String mName;
    private String mMimeType;
    private String mTitle;
    private String mPosition;

    /**
     * The read order must match writeToParcel field for field. Swapping two reads would not fail;
     * it would silently mix up the URL, name, MIME type or title.
     */
    protected HwMediaInfo(Parcel source) {
        mMediaInfoType = source.readTypedObject(EHwMediaInfoType.CREATOR);
        mUrl = source.readString();
        mName = source.readString();
        mMimeType = source.readString();
        mTitle = source.readString();
        mPosition = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedObject(mMediaInfoType, flags);
        dest.writeString(mUrl);
        dest.writeString(mName);
        dest.writeString(mMimeType);
        dest.writeString(mTitle);
        dest.writeString(mPosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public EHwMediaInfoType getMediaInfoType() {
        return mMediaInfoType;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getName() {
        return mName;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPosition() {
        return mPosition;
    }
}
