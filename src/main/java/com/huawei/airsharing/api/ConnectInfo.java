/*
 * A parcelable connection request that pairs a projection device with a projection mode and an
 * optional app id. The device and the mode go through writeTypedObject and readTypedObject, which
 * put a presence marker before each object, so either may be null.
 */
package com.huawei.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kit's ConnectInfo: the twin of com.huawei.android.airsharing.api.ConnectInfo, with the same
 * parcel layout, which kitadapter.KitConverterFactory relies on.
 */
public class ConnectInfo implements Parcelable {
    public static final Parcelable.Creator<ConnectInfo> CREATOR = new Parcelable.Creator<ConnectInfo>() {
        @Override
        public ConnectInfo createFromParcel(Parcel source) {
            return new ConnectInfo(source);
        }

        @Override
        public ConnectInfo[] newArray(int size) {
            return new ConnectInfo[size];
        }
    };

    private ProjectionDevice mProjectionDevice;
    private EProjectionMode mProjectionMode;
    private String mAppId;

    /**
     * Leaves the app id null; only the parcel constructor can fill it.
     */
    public ConnectInfo(ProjectionDevice projectionDevice, EProjectionMode projectionMode) {
        mProjectionDevice = projectionDevice;
        mProjectionMode = projectionMode;
    }

    protected ConnectInfo(Parcel source) {
        // Typed reads need the concrete CREATOR of each nested type; the order mirrors
        // writeToParcel: device, then mode, then app id.
        mProjectionDevice = source.readTypedObject(ProjectionDevice.CREATOR);
        mProjectionMode = source.readTypedObject(EProjectionMode.CREATOR);
        mAppId = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedObject(mProjectionDevice, flags);
        dest.writeTypedObject(mProjectionMode, flags);
        dest.writeString(mAppId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Getters exist for the device and the mode only; the app id has none here.
     */
    public ProjectionDevice getProjectionDevice() {
        return mProjectionDevice;
    }

    public EProjectionMode getProjectionMode() {
        return mProjectionMode;
    }
}
