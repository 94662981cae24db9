/*
 * Holds the discovered-device fields shared by remote device types, filled through setters and
 * read through the IRemoteDevice getters. Setting the IP also decides whether the device is
 * reached over P2P. The indication picks which identifier names the device, and the two capability
 * values only accumulate bits.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc;

import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.EDlnaProductType;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.EVersionMatching;

/**
 * 远程设备基类
 * 
 * 
 */
public abstract class BaseRemoteDevice implements IRemoteDevice
{
    /**
     * An IP that begins with this prefix marks the device as reached over P2P.
     */
    private static final String P2P_IP_ADDRESS_PREFIX = "192.168.49.";

    protected String udid;

    protected String udn;

    protected int deviceId;

    protected String name;

    protected int deviceType = 0;

    protected int mDeviceSubType = 0;

    protected EDlnaProductType productType;

    protected String ip;

    protected boolean isDlnaOverP2p;

    protected String manufacturer;

    protected String modelName;

    protected EVersionMatching versionMatching;

    /**
     * Bit set built by OR in setSinkCapability; no shown method clears bits.
     */
    private int mSinkCapability;

    private int mHwTvCapability;

    @Override
    public String getUDN()
    {
        return udn;
    }

    public void setUDN(String udn)
    {
        this.udn = udn;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public EDlnaProductType getProductType()
    {
        return productType;
    }

    @Override
    public int getDeviceId()
    {
        return deviceId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setProductType(EDlnaProductType productType)
    {
        this.productType = productType;
    }

    public void setDeviceId(int deviceId)
    {
        this.deviceId = deviceId;
    }

    public void setIP(String ip)
    {
        this.ip = ip;

        // The flag is only ever set to true here: a later IP without the prefix, or a null IP,
        // leaves an earlier true in place.
        if (ip != null && ip.startsWith(P2P_IP_ADDRESS_PREFIX))
        {
            isDlnaOverP2p = true;
        }
    }

    @Override
    public String getIP()
    {
        return ip;
    }

    @Override
    public String getManufacturer()
    {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    public String getModelName()
    {
        return modelName;
    }

    public void setModelName(String modelName)
    {
        this.modelName = modelName;
    }

    @Override
    public EVersionMatching getVersionMatching()
    {
        return versionMatching;
    }

    public void setVersionMatching(EVersionMatching versionMatching)
    {
        this.versionMatching = versionMatching;
    }

    @Override
    public String getUdid()
    {
        return udid;
    }

    public void setUdid(String udid)
    {
        this.udid = udid;
    }

    public void setDeviceType(int deviceType)
    {
        this.deviceType = deviceType;
    }

    @Override
    public int getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceSubType(int deviceSubType)
    {
        this.mDeviceSubType = deviceSubType;
    }

    @Override
    public int getDeviceSubType()
    {
        return mDeviceSubType;
    }

    @Override
    public boolean isDlnaOverP2p()
    {
        return isDlnaOverP2p;
    }

    /**
     * 获取设备标识
     * 
     * @return 标识
     */
    @Override
    public String getIndication()
    {
        String indicator = udn;
        // The udid is used only when it is non-null and deviceType is 2; otherwise the udn is
        // returned, even if it is null.
        if (null != udid && deviceType == 2)
        {
            indicator = udid;
        }

        return indicator;
    }
    
    @Override
    public void setSinkCapability(int capability)
    {
        int oldCapability = mSinkCapability;
        // Bits accumulate: setting 1 and then 4 leaves 5, and passing 0 changes nothing.
        mSinkCapability = oldCapability | capability;
    }

    @Override
    public int getSinkCapability()
    {
        return mSinkCapability;
    }

    @Override
    public void setHwTvCapability(int capability)
    {
        int oldCapability = mHwTvCapability;
        // Uses the same OR accumulation as the sink capability, kept in a separate bit set.
        mHwTvCapability = oldCapability | capability;
    }

    @Override
    public int getHwTvCapability()
    {
        return mHwTvCapability;
    }

}
