/*
 * A parcelable scan configuration of five fields: scan type, device id, package name, auth data
 * and trigger type. The only constructor reads them from a parcel, so writeToParcel and that
 * constructor must list the fields in the same int, string, string, string, int order.
 */
package com.huawei.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kit's ConfigInfo: the twin of com.huawei.android.airsharing.api.ConfigInfo, with the same
 * parcel layout, which kitadapter.KitConverterFactory relies on.
 */
public class ConfigInfo implements Parcelable {
    public static final Parcelable.Creator<ConfigInfo> CREATOR = new Parcelable.Creator<ConfigInfo>() {
        @Override
        public ConfigInfo createFromParcel(Parcel source) {
            return new ConfigInfo(source);
        }

        @Override
        public ConfigInfo[] newArray(int size) {
            return new ConfigInfo[size];
        }
    };

    private int mScanType;
    private String mDeviceId;
    private String mPackageName;
    private String mAuthData;
    private int mTriggerType;

    /**
     * Being protected, this is reachable only through CREATOR, subclasses and the package; reading
     * one field out of order would shift every later field.
     */
    protected ConfigInfo(Parcel source) {
        mScanType = source.readInt();
        mDeviceId = source.readString();
        mPackageName = source.readString();
        mAuthData = source.readString();
        mTriggerType = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mScanType);
        dest.writeString(mDeviceId);
        dest.writeString(mPackageName);
        dest.writeString(mAuthData);
        dest.writeInt(mTriggerType);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
