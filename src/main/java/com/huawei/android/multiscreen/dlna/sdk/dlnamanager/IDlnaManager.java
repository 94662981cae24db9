package com.huawei.android.multiscreen.dlna.sdk.dlnamanager;

import android.content.Context;

import com.huawei.android.multiscreen.dlna.sdk.dmc.IDmcManager;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.DlnaNetworkInfo;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.DlnaNetworkPolicy;

/**
 * 
 * 多屏协同SDK管理器接口
 * 
 */
public interface IDlnaManager
{

    /**
     * 根据需要的DLNA堆栈工作模式启动DLNA
     * 
     * @param stackInitMode
     *            DLNA堆栈工作模式
     * @return true启动DLNA成功<br/>
     *         false启动DLNA失败
     */
    public boolean startDlna(EDlnaInitMode stackInitMode);

    /**
     * 退出DLNA流程（与初始化配对）
     * 
     * @return true退出成功<br/>
     *         false不成功
     */
    public boolean exitDlna();

    /**
     * 初始化Context上下文
     * 
     * @param context
     */
    public void initContext(Context context);

    /**
     * 获取Context上下文
     * 
     * @return Context上下文
     */
    public Context getContext();

    /**
     * 获取DMC设备管理器
     * 
     * @return IDmcManager DMC设备管理器
     */
    public IDmcManager getDmcManager();

    /**
     * 获取版本号
     * 
     * @return 版本号
     */
    public String getVersion();

    /**
     * 添加DLAN系统事件监听器
     * 
     * @param systemEventListener
     *            事件监听器
     */
    public void addDlnaSystemEventListener(DlnaSystemEventListener systemEventListener);

    /**
     * 移除DLNA系统事件监听器
     * 
     * @param systemEventListener
     *            事件监听器
     */
    public void removeDlnaSystemEventListener(DlnaSystemEventListener systemEventListener);

    /**
     * 设置DLNA日志等级
     * 
     * @param level
     *            日志等级
     */
    public void setLogLevel(ELogLevel level);

    /**
     * DLNA是否已经启动
     * 
     * @return DLNA的启动情况
     */
    public boolean isStarted();

    /**
     * 正在启动DLNA
     * 
     * @return 正在启动DLNA状态
     */
    public boolean isStarting();

    /**
     * 是否是通过WLAN方式启动
     * 
     * @return
     */
    public boolean isDlnaOverLanStarted();

    /**
     * 是否是通过P2P方式启动
     * 
     * @return
     */
    public boolean isDlnaOverP2pStarted();

    /**
     * 当前DLAN服务初始化类型
     * 
     * @return
     */
    public EDlnaInitMode getStackInitMode();

    /**
     * 将本地文件路径转换成DMS URL，以便在网络传送
     * 
     * @param localFilePath
     *            本地文件路径
     * @return DMS URL
     */
    public String convertFilePathToDmsUrl(String localFilePath);

    /**
     * 设置当前网络
     * 
     * @param networkInfo
     */
    public void setCurrentActiveNetwork(DlnaNetworkInfo networkInfo);

    /**
     * 设置DLNA网络优先策略
     * 
     * @param netWorkPolicy
     */
    public void setDlnaNetworkPolicy(DlnaNetworkPolicy netWorkPolicy);
    
    /**
     * 获取DLNA网络优先策略，默认为null
     * @return
     */
    public DlnaNetworkPolicy getDlnaNetworkPolicy();
}
