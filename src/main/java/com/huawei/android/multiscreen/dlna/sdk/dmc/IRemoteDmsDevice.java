/*
 * Adds to IRemoteDevice the capability queries of a browsable device: upload, EPG browsing and
 * TUNER, each answered as a boolean.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc;

/**
 * 浏览设备封装
 * 
 */
public interface IRemoteDmsDevice extends IRemoteDevice
{
	/**
	 * 判断该远端设备是否支持图片上传
	 * 
	 * @return true表示支持，false表示不支持
	 */
	public boolean canUpload();
	
	
	/**
     * 判断该远端设备是否支持该EPG浏览
     * 
     * @return true表示支持，false表示不支持
     */
    public boolean canSupportEPG();
    
    public boolean canSupportTUNER();
}
