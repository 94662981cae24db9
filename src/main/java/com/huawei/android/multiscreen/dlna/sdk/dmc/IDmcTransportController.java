package com.huawei.android.multiscreen.dlna.sdk.dmc;

import com.huawei.android.multiscreen.dlna.sdk.common.MediaInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.PlayerStateChangedListener;
import com.huawei.android.multiscreen.dlna.sdk.common.PositionInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.SyncFailedListener;
import com.huawei.android.multiscreen.dlna.sdk.common.TransportStateInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.VolumeInfo;
import com.huawei.android.multiscreen.dlna.sdk.jni.DLNAProtocolInfo;

/**
 * 推送控制接口
 * 
 */
public interface IDmcTransportController
{
	/**
	 * 推送接口，从开始时间点"00:00:00"推送
	 * 
	 * @param deviceId
	 *            渲染设备Id
	 * @param mediaInfo
	 *            MediaInfo参数
	 * @param removePushChannelBeforPush
	 *            推送前是否清除之前maxconn以上连接
	 * 
	 * @return EPushResult 推送result枚举
	 */
	EPushResult push(int deviceId, MediaInfo mediaInfo,
			boolean removePushChannelBeforPush);
	
	
	/**
	 * Pushes media starting at the given position. In DmcTransportController, audio and video
	 * positions must look like "0:19:59.129" or "05:07", otherwise the result is INVALID_PARAM. A
	 * null mediaInfo or a null media type also gives INVALID_PARAM.
	 */
	EPushResult push(int deviceId, MediaInfo mediaInfo, String position,
            boolean removePushChannelBeforPush);


	
    /**
     * 开始同步状态<br>
     * 
     * @param postionSyncInterval
     *            状态回调间隔
     * @param playerStateChangedListener
     *            状态变更回调监听对象
     * @param syncFailedListener
     *            同步失败回调监听对象
     */
    void startSync(int postionSyncInterval,
            PlayerStateChangedListener playerStateChangedListener, SyncFailedListener syncFailedListener);
    
    
    /**
     * Ends the sync started by startSync and unregisters the state and failure listeners passed to
     * it. After this, volume changes are no longer delivered to the state listener.
     */
    void stopSync();
    
	/**
	 * 播放接口
	 * 
	 * @param speed
	 *            播放速度
	 * @return 播放请求是否成功。true表示成功，false表示失败
	 */
	boolean play(int speed);

	/**
	 * 暂停接口
	 * 
	 * @return 暂停请求是否成功。true表示成功，false表示失败
	 */
	boolean pause();

	/**
	 * 跳转接口 <li> positon的正确格式为"x:xx:xx.xxx",例如:"0:19:59.129"
	 * 
	 * @param position
	 *            跳转时间点
	 * @return 跳转请求是否成功。true表示成功，false表示失败
	 */
	boolean seek(String position);


	/**
	 * 停止播放接口
	 * 
	 * @return 停止播放请求是否成功。true表示成功，false表示失败
	 */
	boolean stop();

	/**
	 * 音量设置接口
	 * 
	 * @param globalVolume
	 *            音量值
	 * @return 音量设置请求是否成功。true表示成功，false表示失败
	 */
	boolean setVolume(int globalVolume);


	/**
	 * 设置NextUrl接口
	 * 
	 * @param mediaInfo
	 *            MediaInfo参数
	 * @return 是否成功，true表示成功，false表示失败
	 */
	boolean setNextUri(MediaInfo mediaInfo);

	/**
	 * 开启进度同步推送
	 */
	void startProcessSync();

	/**
	 * 关闭进度同步
	 */
	void stopProcessSync();

	/**
	 * 获取播放时间信息
	 * 
	 * @return 返回PositionInfo对象
	 */
	PositionInfo getPositionInfo();

	/**
	 * 获取TransportStateInfo
	 * 
	 * @return TransportStateInfo 播放器状态信息
	 */
	TransportStateInfo getTransportStateInfo();

	/**
	 * 获得播放声音
	 * 
	 * @return VolumenInfo对象
	 */
	VolumeInfo getVolume();

	/**
	 * 获取视频源的协议信息
	 * 
	 * @return DLNAProtocolInfo 协议信息
	 */
	DLNAProtocolInfo getProtocolInfo();
}
