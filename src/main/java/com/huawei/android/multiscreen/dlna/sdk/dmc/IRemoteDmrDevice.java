package com.huawei.android.multiscreen.dlna.sdk.dmc;

/**
 * A remote renderer (DMR).
 */
public interface IRemoteDmrDevice extends IRemoteDevice
{
    /**
     * Controller for pushing media to this renderer and syncing its state.
     * 
     * @return IDmcTransportController the controller of this device
     */
    IDmcTransportController getTransportController();
}
