package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Wi-Fi group (hotspot) found by a scan: its name, whether it needs a password and whether the
 * phone has no saved configuration for it.
 */
public class HwGroup implements Parcelable {
    public static final Parcelable.Creator<HwGroup> CREATOR = new Parcelable.Creator<HwGroup>() {
        @Override
        public HwGroup createFromParcel(Parcel source) {
            return new HwGroup(source.readString(), source.readInt() != 0, source.readInt() != 0);
        }

        @Override
        public HwGroup[] newArray(int size) {
            return new HwGroup[size];
        }
    };

    private String mName;
    private boolean mNeedPwd;
    private boolean mNoConfig;

    public HwGroup(String name, boolean needPwd, boolean noConfig) {
        mName = name;
        mNeedPwd = needPwd;
        mNoConfig = noConfig;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mNeedPwd ? 1 : 0);
        dest.writeInt(mNoConfig ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return mName;
    }
}
