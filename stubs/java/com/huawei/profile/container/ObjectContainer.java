package com.huawei.profile.container;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the container in which profile queries answer, a type of the device-profile service's data model (another app's
 * contract that no registry serves). Nothing in the app reads or fills it, so it carries no data.
 */
public class ObjectContainer implements Parcelable {
    public static final Creator<ObjectContainer> CREATOR = new Creator<ObjectContainer>() {
        @Override
        public ObjectContainer createFromParcel(Parcel in) {
            return new ObjectContainer();
        }

        @Override
        public ObjectContainer[] newArray(int size) {
            return new ObjectContainer[size];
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
