package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a profile subscription, a type of the device-profile service's data model (another app's
 * contract that no registry serves). Nothing in the app reads or fills it, so it carries no data.
 */
public class SubscribeInfo implements Parcelable {
    public static final Creator<SubscribeInfo> CREATOR = new Creator<SubscribeInfo>() {
        @Override
        public SubscribeInfo createFromParcel(Parcel in) {
            return new SubscribeInfo();
        }

        @Override
        public SubscribeInfo[] newArray(int size) {
            return new SubscribeInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
