package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the mode of a device-info sync, a type of the device-profile service's data model (another app's
 * contract that no registry serves). Nothing in the app reads or fills it, so it carries no data.
 */
public class SyncMode implements Parcelable {
    public static final Creator<SyncMode> CREATOR = new Creator<SyncMode>() {
        @Override
        public SyncMode createFromParcel(Parcel in) {
            return new SyncMode();
        }

        @Override
        public SyncMode[] newArray(int size) {
            return new SyncMode[size];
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
