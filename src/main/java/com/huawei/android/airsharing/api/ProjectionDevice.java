/*
 * Describes one projection target for transfer between processes. The public constructors fill
 * name, indication, priority, capability, type and scene, and setters fill the connection details.
 * writeToParcel and the parcel constructor carry all fifteen fields in one fixed order.
 * isCapabilityMixedDevice classifies the capability bit mask, and toString passes the name and
 * indication through ApiUtil's mask helpers before printing.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A projection sink as clients see it. Capability bits: 1 Miracast, 4 DLNA over LAN, 8 DLNA over
 * P2P, 16 and 32 app stream and mirror, 64 WeLink, 2048 Cast+. The kit twin
 * com.huawei.airsharing.api.ProjectionDevice writes the same parcel layout.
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

    // Capability bits of app stream and mirror (16, 32).
    private static final int CAPABILITY_STREAM_MIRROR = 48;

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

    public ProjectionDevice(String deviceName, String indication, int capability, int deviceType) {
        // Priority defaults to -1 when the caller gives none.
        this(deviceName, indication, -1, capability, deviceType);
    }

    public ProjectionDevice(String deviceName, String indication, int priority, int capability, int deviceType) {
        // Scene defaults to 0. Fields that no constructor takes keep Java defaults: 0 for the
        // ints, and null for the strings and the session key.
        this(deviceName, indication, priority, capability, deviceType, 0);
    }

    public ProjectionDevice(String deviceName, String indication, int priority, int capability, int deviceType,
            int projectionScene) {
        mDeviceName = deviceName;
        mIndication = indication;
        mPriority = priority;
        mCapability = capability;
        mDeviceType = deviceType;
        mProjectionScene = projectionScene;
    }

    /**
     * Reads in writeToParcel's order. createByteArray returns null when a null session key was
     * written.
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

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getIndication() {
        return mIndication;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public int getCapability() {
        return mCapability;
    }

    public void setCapability(int capability) {
        mCapability = capability;
    }

    /**
     * True when the capability spans more than one family: Miracast or DLNA, app stream and mirror,
     * and the others (WeLink, Cast+, ...). The app's own list merges them (a Cast+ TV: 2048|32|16);
     * a device that a client describes itself (a PC, pad or car) has only app stream and mirror.
     */
    public boolean isCapabilityMixedDevice() {
        // Two tests joined by ||, where && binds tighter. The first needs a Miracast or DLNA bit
        // (mask 13) plus a bit outside it. The second needs a stream or mirror bit (mask 48) plus
        // a bit outside both masks. Example 2048|32|16 = 2096: 2096&13 is 0, so the first test
        // fails; 2096&48 is 48 and 2096&~61 is 2048, so the result is true. Only 16|32 = 48 gives
        // false, because it has no outside bit. 1|4 = 5 is false, and 1|32 = 33 is true by the
        // first test.
        return (mCapability & CAPABILITY_MIRACAST_DLNA) != 0 && (mCapability & ~CAPABILITY_MIRACAST_DLNA) != 0
                || (mCapability & CAPABILITY_STREAM_MIRROR) != 0
                && (mCapability & ~(CAPABILITY_MIRACAST_DLNA | CAPABILITY_STREAM_MIRROR)) != 0;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    public int getDeviceSubtype() {
        return mDeviceSubtype;
    }

    public void setDeviceSubtype(int deviceSubtype) {
        mDeviceSubtype = deviceSubtype;
    }

    public int getProjectionScene() {
        return mProjectionScene;
    }

    public void setProjectionScene(int projectionScene) {
        mProjectionScene = projectionScene;
    }

    public int getConnectType() {
        return mConnectType;
    }

    public void setConnectType(int connectType) {
        mConnectType = connectType;
    }

    public String getLocalIpAddress() {
        return mLocalIpAddress;
    }

    public void setLocalIpAddress(String localIpAddress) {
        mLocalIpAddress = localIpAddress;
    }

    public String getRemoteIpAddress() {
        return mRemoteIpAddress;
    }

    public void setRemoteIpAddress(String remoteIpAddress) {
        mRemoteIpAddress = remoteIpAddress;
    }

    public byte[] getSessionKey() {
        // The getter and setter hand over the same array object, so a caller that changes its
        // contents changes this device's key too.
        return mSessionKey;
    }

    public void setSessionKey(byte[] sessionKey) {
        mSessionKey = sessionKey;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    /**
     * Network id and transfer mode have no setter and no constructor parameter. They hold values
     * only when the instance came from a parcel; otherwise they stay null and 0.
     */
    public String getNetworkId() {
        return mNetworkId;
    }

    public int getTransferMode() {
        return mTransferMode;
    }

    /**
     * The client pid has a setter but no getter, so it leaves the object only through the parcel
     * and toString.
     */
    public void setSdkClientPid(int sdkClientPid) {
        mSdkClientPid = sdkClientPid;
    }

    @Override
    public String toString() {
        // Name and indication are masked, and the other printed fields appear raw. The addresses,
        // session key, product name and network id are left out of the text.
        return "ProjectionDevice{name=" + ApiUtil.maskName(mDeviceName) + ", indication=" + ApiUtil.maskId(mIndication)
                + ", priority=" + mPriority + ", capability=" + mCapability + ", deviceType=" + mDeviceType
                + ", deviceSubtype=" + mDeviceSubtype + ", projectionScene=" + mProjectionScene + ", connectType="
                + mConnectType + ", transferMode=" + mTransferMode + ", sdkClientPid=" + mSdkClientPid + "}";
    }
}
