package com.huawei.android.airsharing.hisight;

import android.text.TextUtils;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.authority.UtilTools;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Mutable record of one remote device plus its session state. isSameDevice and
 * HiSightDeviceManager identify a device only by its indication string.
 */
public final class HiSightDevice {
    private String mAuthData;

    private int mTriggerType = 0;

    // device name
    private String mDeviceName;

    // device identifier
    private String mIndication;

    // name displayed to the user, if set
    private String mDisplayName;

    // network ID
    private String mNetworkId;

    // product name of this device.
    private String mProductName;

    // digest of device id
    private String mDevIdHash;

    // device type
    private int mDeviceType;

    // device subtype
    private int mDeviceSubtype;

    // connection method
    private int mConnectType;

    // capability bitmask
    private int mCapability;

    private String mLocalIpAddress;

    private String mRemoteIpAddress;

    private byte[] mSessionKeys = new byte[0];

    private long mStartTime;

    private long mConnectTime;

    private long mEndTime;

    private String mUserId = null;

    private HashMap mDeviceInfo;

    private boolean mRegistered = false;

    private int mRetryCount = 0;

    private int mPid;

    private String mAppId = null;

    private int mProjectionScene = 1;

    // transfer mode; 1 means soft bus transfer
    private int mTransferMode;

    // set once the sink has torn the session down
    private boolean mTearDown = false;

    /**
     * The transfer mode starts at 0, so isSoftBusTransfer is false until setTransferMode(1) is
     * called. The device-info map is created empty here and is never replaced.
     */
    public HiSightDevice(String devName, String indication, int type, String localIp, int pid) {
        mDeviceName = devName;
        mIndication = indication;
        mDeviceType = type;
        mLocalIpAddress = localIp;
        mConnectType = 0;
        mPid = pid;
        mDeviceSubtype = 0;
        mCapability = 32;
        mDeviceInfo = new HashMap();
    }

    public void setAuthData(String authData) {
        this.mAuthData = authData;
    }

    public String getAuthData() {
        return mAuthData;
    }

    public void setTriggerType(int triggerType) { this.mTriggerType = triggerType; }

    public int getTriggerType() { return mTriggerType; }

    /**
     * get device name
     *
     * @return device name
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    /**
     * get device identifier.
     *
     * @return device identifier.
     */
    public String getIndication() {
        return mIndication;
    }

    /**
     * set indication of device
     *
     * @param indication new indication
     */
    public void setIndication(String indication) {
        mIndication = indication;
    }

    /**
     * get product name of this device.
     *
     * @return product name of this device
     */
    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        this.mProductName = productName;
    }

    public String getDevIdHash() {
        return mDevIdHash;
    }

    public void setDevIdHash(String devId) {
        this.mDevIdHash = devId;
    }

    /**
     * get the name to display for user.
     *
     * @return display name if set, else the device identifier.
     */
    public String getDisplayName() {
        // A null or empty display name falls back to the indication, which may itself be null.
        return !TextUtils.isEmpty(mDisplayName) ? mDisplayName : mIndication;
    }

    public void setDisplayName(String name) {
        mDisplayName = name;
    }

    /**
     * get network ID.
     *
     * @return network id
     */
    public String getNetworkId() {
        return mNetworkId;
    }

    /**
     * set network ID.
     *
     * @param networkId network id
     */
    public void setNetworkId(String networkId) {
        mNetworkId = networkId;
    }

    /**
     * is device transferred by soft bus.
     *
     * @return true if is soft bus transfer
     */
    public boolean isSoftBusTransfer() {
        return mTransferMode == 1;
    }

    /**
     * set the transfer mode
     *
     * @param transMode the new transfer mode
     */
    public void setTransferMode(int transMode) {
        mTransferMode = transMode;
    }

    /**
     * get device type
     *
     * @return device type
     */
    public int getDeviceType() {
        return mDeviceType;
    }

    /**
     * set device type; always stores type 7, the argument is ignored
     *
     * @param deviceType device type
     */
    public void setDeviceType(int deviceType) {
        mDeviceType = 7;
    }

    /**
     * get device sub type
     *
     * @return device sub type
     */
    public int getDeviceSubtype() {
        return mDeviceSubtype;
    }

    /**
     * set device sub type
     */
    public void setDeviceSubtype(int subType) {
        mDeviceSubtype = subType;
    }

    /**
     * get the pid associated with this device.
     *
     * @return the associated pid
     */
    public int getPid() {
        return mPid;
    }

    public int getCapability() {
        return mCapability;
    }

    public void setCapability(int capability) {
        mCapability = capability;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getUserId() {
        return this.mUserId;
    }

    /**
     * set local IP address
     *
     * @param localAddress local ip address
     */
    public void setLocalIpAddress(String localAddress) {
        mLocalIpAddress = localAddress;
    }

    /**
     * get local IP address
     *
     * @return local ip address
     */
    public String getLocalIpAddress() {
        return mLocalIpAddress;
    }

    /**
     * set remote IP address
     *
     * @param remoteAddress remote ip address
     */
    public void setRemoteIpAddress(String remoteAddress) {
        mRemoteIpAddress = remoteAddress;
    }

    /**
     * get remote IP address
     *
     * @return remote IP address
     */
    public String getRemoteIpAddress() {
        return mRemoteIpAddress;
    }

    /**
     * set secret key for session
     *
     * @param key the key to set
     */
    public synchronized boolean setSessionKey(byte[] key) {
        // A null key or one shorter than 16 bytes is rejected, and the stored key stays unchanged.
        // An accepted key is copied, so later writes to the caller's array do not reach the stored
        // key.
        if (key != null && key.length >= 16) {
            // The old key bytes are zeroed before the reference is replaced, so the dropped array
            // does not keep the old key.
            clearSessionKey();
            mSessionKeys = new byte[key.length];
            System.arraycopy(key, 0, mSessionKeys, 0, mSessionKeys.length);
            return true;
        }
        return false;
    }

    /**
     * clear session key
     */
    public synchronized void clearSessionKey() {
        // Zeroes the array in place and keeps its length. After a clear, getSessionKey returns
        // that many zero bytes, not an empty array.
        if (mSessionKeys != null && mSessionKeys.length > 0) {
            byte[] empty = new byte[mSessionKeys.length];
            System.arraycopy(empty, 0, mSessionKeys, 0, mSessionKeys.length);
        }
    }

    /**
     * get secret key for session
     *
     * @return secret key
     */
    public synchronized byte[] getSessionKey() {
        // Returns a copy, so callers cannot change or zero the stored key through the result.
        return mSessionKeys.clone();
    }

    /**
     * Returns the live map, not a copy. Changing it changes hashCode and equals, which matters if
     * this object sits in a hashed collection.
     */
    public Map getDeviceInfo() {
        return mDeviceInfo;
    }

    public long getConnectTime() {
        return mConnectTime;
    }

    public void setConnectTime(long connectTime) {
        // Only the first call made while the connect time is still 0 is stored, and later calls
        // are ignored. Passing 0 leaves the slot open for the next call.
        if (mConnectTime == 0) {
            mConnectTime = connectTime;
        }
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public boolean isRegistered() {
        return mRegistered;
    }

    public void setRegistered(boolean registered) {
        mRegistered = registered;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public void setRetryCount(int retryCount) {
        mRetryCount = retryCount;
    }

    /**
     * Compares only the indication. A device whose indication is null never matches anything,
     * including itself.
     */
    public boolean isSameDevice(HiSightDevice device) {
        return mIndication != null && device != null && mIndication.equals(device.mIndication);
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setTearDown(boolean tearDown) {
        mTearDown = tearDown;
    }

    /**
     * A device is valid until the sink tears its session down.
     */
    public boolean isValid() {
        return !mTearDown;
    }

    public int getProjectionScene() {
        return mProjectionScene;
    }

    public void setProjectionScene(int projectionScene) {
        mProjectionScene = projectionScene;
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal devices always get equal hashes.
        // Null fields add nothing to the sum.
        int hash = 0;
        if (mIndication != null) {
            hash += mIndication.hashCode();
        }
        if (mDeviceName != null) {
            hash += mDeviceName.hashCode();
        }
        if (mDeviceInfo != null) {
            hash += mDeviceInfo.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof HiSightDevice) {
            HiSightDevice target = (HiSightDevice) obj;
            // Needs a non-null indication and a non-null name on this object. Such a device is
            // therefore not equal even to itself.
            equals = mIndication != null && mIndication.equals(target.mIndication)
                && mDeviceName != null && mDeviceName.equals(target.mDeviceName)
                && Objects.equals(mDevIdHash, target.mDevIdHash)
                && Objects.equals(mDeviceInfo, target.mDeviceInfo);
        }
        return equals;
    }

    @Override
    public String toString() {
        // The name and network ID go through mask helpers, and only the keys of the device-info
        // map are printed, never its values.
        return "HiSightDevice[" + " name: " + ApiUtil.maskName(mDeviceName) + ",deviceType:" + mDeviceType
            + ", subDevType:" + mDeviceSubtype + ", capability:" + mCapability + ", deviceInfo:"
            + mDeviceInfo.keySet() + ", networkId:'" + UtilTools.maskString(mNetworkId)
            + ", softBus:" + isSoftBusTransfer() + "]";
    }
}
