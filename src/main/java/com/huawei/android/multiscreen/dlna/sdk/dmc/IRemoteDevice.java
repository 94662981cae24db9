package com.huawei.android.multiscreen.dlna.sdk.dmc;

import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.EDlnaProductType;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.EVersionMatching;

/**
 * 远端设备描述类接口
 * 
 */
public interface IRemoteDevice
{
	/**
	 * 获得设备DeviceID
	 * 
	 * @return int 设备唯一ID
	 * 
	 */
	public int getDeviceId();

	/**
	 * 获得设备类型(Server/Renderer/Render媒体能力/RenderGeneral/Sink)
	 * 
	 * @return int 设备类型
	 * 
	 */
	public int getDeviceType();

	/**
	 * 获得设备子类型(Avplayer/Usbpalyer等)
	 * 
	 * @return int 设备子类型
	 * 
	 */
	public int getDeviceSubType();

	/**
	 * 获得UDN信息
	 * 
	 * @return String 设备UDN信息
	 * 
	 */
	public String getUDN();

	/**
	 * 获得扩展标记信息
	 * 
	 * @return String 扩展信息
	 * 
	 */
	public String getIndication();

	/**
	 * 获得设备厂商
	 * 
	 * @return String 厂商信息
	 * 
	 */
	public String getManufacturer();

	/**
	 * 获得设备名称
	 * 
	 * @return String 设备名称
	 * 
	 */
	public String getName();

	/**
	 * 获得设备的UDID,用于方便标识设备唯一性
	 * 
	 * @return String 设备UDID
	 * 
	 */
	public String getUdid();

	/**
	 * 
	 * 获得设备IP地址
	 * 
	 * @return String 设备IP地址
	 * 
	 */
	public String getIP();

	/**
	 * 获取生产商类型 华为设备产品类型
	 * 
	 * @return EDlnaProductType Dlna生产商类型
	 * 
	 */
	EDlnaProductType getProductType();

	/**
	 * 获得Dlna版本比较结果
	 * 
	 * @return EVersionMatching 版本比较结果
	 * 
	 */
	public EVersionMatching getVersionMatching();
	
	/**
	 * 判断该设备是否通过WiFi Direct方式连接
	 * @return true表示通过WiFi Direct方式连接，false表示不通过WiFi Direct方式连接
	 */
	public abstract boolean isDlnaOverP2p();

    /**
     * Read and written as a plain int through this getter and setHwTvCapability. Unlike the sink
     * capability, no 0/1 meaning is fixed here.
     */
    public int getHwTvCapability();
    /**
     * 
     * 获取DMR媒体播放能力。返回0表示不支持，返回1表示支持
     * 
     * @return DMR媒体播放能力
     */
    public int getSinkCapability();
    /**
     * 
     * DMR媒体播放能力设置方法
     * 
     * @param sinkCapability DMR媒体播放能力参数是否支持 //0:不支持 // 1:支持
     * 
     */
    public void setSinkCapability(int sinkCapability);
    /**
     * Counterpart of getHwTvCapability.
     */
    public void setHwTvCapability(int hwTvCapability);

}
