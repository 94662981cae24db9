/*
 * Describes the network DLNA is to run on as one mutable value; callers fill its fields, and
 * NetworkStateReceiverManager keeps the instance it is given.
 */
package com.huawei.android.multiscreen.dlna.sdk.networkmanager;

/**
 * The network that DLNA is to run on: its address, MAC, name and type.
 */
public class DlnaNetworkInfo
{
    private String ipAddress;

    private String macAddress;

    private String networkName;

    /**
     * Starts as NO_NETWORK, so an instance whose type was never set reads as having no usable
     * network.
     */
    private ENetworkType networkType = ENetworkType.NO_NETWORK;

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public void setNetworkName(String networkName)
    {
        this.networkName = networkName;
    }

    public ENetworkType getNetworkType()
    {
        return networkType;
    }

    public void setNetworkType(ENetworkType networkType)
    {
        this.networkType = networkType;
    }

    /**
     * Only the name and type appear in this text; the IP and MAC addresses are left out.
     */
    @Override
    public String toString()
    {
        return "DlnaNetworkInfo [networkName=" + networkName + ", networkType=" + networkType + "]";
    }
}
