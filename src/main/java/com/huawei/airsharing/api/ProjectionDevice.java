/*
 * A parcelable description of a projection sink: name, indication, priority, capability bits, type
 * and subtype, scene, connect type, local and remote addresses, a session key, product name,
 * network id, transfer mode and SDK client pid. The only constructor reads all fifteen fields from
 * a parcel, so instances arrive through CREATOR. writeToParcel must keep the same order of
 * strings, ints and the byte array.
 */
package com.huawei.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kit's ProjectionDevice: the twin of com.huawei.android.airsharing.api.ProjectionDevice, with
 * the same parcel layout, which kitadapter.KitConverterFactory relies on.
 */
public class ProjectionDevice implements Parcelable {
    public static final Parcelable.Creator<ProjectionDevice> CREATOR = new Parcelable.Creator<ProjectionDevice>() {
        @Override
        public ProjectionDevice createFromParcel(Parcel source) {
            return new ProjectionDevice(source);
        }

        @Override
        public ProjectionDevice[] newArray(int size) {
            return new ProjectionDevice[size];
        }
    };

    // Capability bits of Miracast and DLNA (1, 4, 8); any other bit belongs to another family.
    private static final int CAPABILITY_MIRACAST_DLNA = 13;

    private String mDeviceName;
    private String mIndication;
    private int mPriority;
    private int mCapability;
    private int mDeviceType;
    private int mDeviceSubtype;
    private int mProjectionScene;
    private int mConnectType;
    private String mLocalIpAddress;
    private String mRemoteIpAddress;
    private byte[] mSessionKey;
    private String mProductName;
    private String mNetworkId;
    private int mTransferMode;
    private int mSdkClientPid;

    /**
     * Being protected, this is reached through CREATOR, subclasses and the package; no constructor
     * here builds a device from plain values.
     */
    protected ProjectionDevice(Parcel source) {
        mDeviceName = source.readString();
        mIndication = source.readString();
        mPriority = source.readInt();
        mCapability = source.readInt();
        mDeviceType = source.readInt();
        mDeviceSubtype = source.readInt();
        mProjectionScene = source.readInt();
        mConnectType = source.readInt();
        mLocalIpAddress = source.readString();
        mRemoteIpAddress = source.readString();
        // createByteArray returns null when writeByteArray was given null, so an absent session
        // key survives the round trip as null, not as an empty array.
        mSessionKey = source.createByteArray();
        mProductName = source.readString();
        mNetworkId = source.readString();
        mTransferMode = source.readInt();
        mSdkClientPid = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceName);
        dest.writeString(mIndication);
        dest.writeInt(mPriority);
        dest.writeInt(mCapability);
        dest.writeInt(mDeviceType);
        dest.writeInt(mDeviceSubtype);
        dest.writeInt(mProjectionScene);
        dest.writeInt(mConnectType);
        dest.writeString(mLocalIpAddress);
        dest.writeString(mRemoteIpAddress);
        // writeByteArray writes the length, or -1 for null, before the bytes; this is the form
        // createByteArray reads back in the constructor.
        dest.writeByteArray(mSessionKey);
        dest.writeString(mProductName);
        dest.writeString(mNetworkId);
        dest.writeInt(mTransferMode);
        dest.writeInt(mSdkClientPid);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
