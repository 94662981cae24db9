package com.huawei.profile.subscription.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for an event subscription, a type of the device-profile service's data model (another app's
 * contract that no registry serves). Nothing in the app reads or fills it, so it carries no data.
 */
public class EventInfo implements Parcelable {
    public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel in) {
            return new EventInfo();
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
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
