/*
 * Represents a remote renderer device. It creates one DmcTransportController for its device ID on
 * first request and caches it, and it looks up the device's HuaweiId through DlnaUniswitch.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc;

import com.huawei.android.multiscreen.dlna.sdk.jni.DLNAHuaweiIdInfo;
import com.huawei.android.multiscreen.dlna.sdk.jni.DlnaUniswitch;

/**
 * 远端push设备封装
 * 
 */
public class RemoteDmrDevice extends BaseRemoteDevice implements IRemoteDmrDevice
{
    private IDmcTransportController transportController;
    
	@Override
	public IDmcTransportController getTransportController()
	{
		// The controller binds the device ID when it is constructed. Later calls return the same
		// instance, even if the ID changes afterwards.
		if(transportController == null)
		{
		    transportController = new DmcTransportController(getDeviceId());
		}
		return transportController;
	}
	
	@Override
	public String toString()
	{
		return "RemoteDmrDevice productType=" + productType;
	}
	
	public String getHuaweiId()
	{
	    String huaweiId = null;
	    DLNAHuaweiIdInfo huaweiInfo =   DlnaUniswitch.getInstance().dlnaApiDmcGetHuaweiId(deviceId , 0);
	    // Returns null when the lookup gives no info or a nonzero return value.
	    if(huaweiInfo != null && huaweiInfo.getReturnValue() == 0)
	    {
	        huaweiId = huaweiInfo.getHuaweiId();
	    }
	    return huaweiId;
	}
}
