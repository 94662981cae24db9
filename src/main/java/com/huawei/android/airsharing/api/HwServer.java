/*
 * Moves a server description between processes. The constructor sets all four fields and no setter
 * exists, so an instance does not change once built. writeToParcel writes name, description, point
 * and address, and the creator reads them back in that order.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sharing server: in screen sharing its point is the port, for the projection engine the kind
 * of the rendering server (1 Miracast, 3 DLNA, 5 Cast+, 6 WeLink).
 */
public class HwServer implements Parcelable {
    public static final Parcelable.Creator<HwServer> CREATOR = new Parcelable.Creator<HwServer>() {
        @Override
        public HwServer createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the string, string, int and string reads
            // line up with the constructor's name, description, point and address parameters.
            return new HwServer(source.readString(), source.readString(), source.readInt(), source.readString());
        }

        @Override
        public HwServer[] newArray(int size) {
            return new HwServer[size];
        }
    };

    private String mName;
    private String mDescription;
    private int mPoint;
    private String mIpAddr;

    public HwServer(String name, String description, int point, String ipAddr) {
        mName = name;
        mDescription = description;
        mPoint = point;
        mIpAddr = ipAddr;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeInt(mPoint);
        dest.writeString(mIpAddr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getPoint() {
        return mPoint;
    }

    public String getIpAddr() {
        return mIpAddr;
    }
}
