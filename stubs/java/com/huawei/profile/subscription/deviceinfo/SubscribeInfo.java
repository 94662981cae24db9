package com.huawei.profile.subscription.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a device-info subscription of the device-profile service's data model (another
 * app's contract that no registry serves): the changes of one device that a subscriber is told of.
 * The builder keeps the member names that the app calls.
 */
public class SubscribeInfo implements Parcelable {
    public static final Creator<SubscribeInfo> CREATOR = new Creator<SubscribeInfo>() {
        @Override
        public SubscribeInfo createFromParcel(Parcel in) {
            return new SubscribeInfo(in.readInt(), in.readString());
        }

        @Override
        public SubscribeInfo[] newArray(int size) {
            return new SubscribeInfo[size];
        }
    };

    private final int changeType;
    private final String deviceId;

    SubscribeInfo(int changeType, String deviceId) {
        this.changeType = changeType;
        this.deviceId = deviceId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(changeType);
        dest.writeString(deviceId);
    }

    public static final class Builder {
        private int changeType;
        private String deviceId;

        /**
         * The kind of change subscribed to.
         */
        public Builder cD(int changeType) {
            this.changeType = changeType;
            return this;
        }

        public Builder devId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * Builds the list that subscribeDeviceInfo takes.
         */
        public List<SubscribeInfo> kR() {
            List<SubscribeInfo> infos = new ArrayList<>();
            infos.add(new SubscribeInfo(changeType, deviceId));
            return infos;
        }
    }
}
