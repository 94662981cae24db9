package com.huawei.android.multiscreen.dlna.sdk.dmc;

import java.util.List;

/**
 * DMC基类
 * 
 */
public interface IDmcManager
{
	/**
	 * 刷新设备列表
	 */
	void searchDevice();
	
	/**
     * 获取设备
     * 
     * @param deviceId
     *            设备ID
     * @return IRemoteDevice 设备对象
     */
    IRemoteDevice getDeviceById(int deviceId);
	
	/**
	 * 获取PUSH设备列表
	 * 
	 */
	List getRemoteDmrDeviceList();
	
	/**
     * 获取DMS设备列表
     * 
     */
    List getRemoteDmsDeviceList();

	/**
	 * 添加设备发现通知监听
	 * 
	 * @param listener
	 *            监听对象,该对象不能为NULL
	 */
	void addDeviceListener(DeviceChangedListener listener);

	/**
	 * 移除设备发现通知监听
	 * 
	 * @param listener
	 *            监听对象,该对象不能为NULL
	 */
	void removeDeviceListener(DeviceChangedListener listener);
	
	
    /**
     * 添加HuaweiID通知监听
     * 
     * @param listener
     *            监听对象,该对象不能为NULL
     */
    void addHuaweiIdListener(HuaweiIdChangedListener listener);

	/**
     * 取消监听HuaweiID通知回调
     * 
     * @param listener
     *            监听对象
     */
    void removeHuaweiIdListener(HuaweiIdChangedListener listener);
}
