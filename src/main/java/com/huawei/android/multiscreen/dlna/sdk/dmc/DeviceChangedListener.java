package com.huawei.android.multiscreen.dlna.sdk.dmc;

/**
 * Told by DmcManager when a remote device is found or lost.
 */
public interface DeviceChangedListener
{
    /**
     * A device answered a search or announced itself.
     * 
     * @param device the device
     */
    void onDeviceUp(IRemoteDevice device);

    /**
     * A device left the network.
     * 
     * @param device the device, as it was reported up
     */
    void onDeviceDown(IRemoteDevice device);
}
