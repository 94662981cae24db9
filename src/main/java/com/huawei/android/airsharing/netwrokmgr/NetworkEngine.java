package com.huawei.android.airsharing.netwrokmgr;

/**
 * Per-network backend. Its members are package-private and abstract, so only classes in this
 * package can implement or call them. getIpAddress and getMacAddress return null on failure.
 */
public abstract class NetworkEngine {
    /**
    * 获取网络的IP地址
    * 
    * 
    * @return 成功：网络的IP地址，失败：null
    * 
    */
    abstract String getIpAddress();

    /**
    * 获取网络的MAC地址
    * 
    * 
    * @return 成功：网络的MAC地址，失败：null
    * 
    */
    abstract String getMacAddress();

    /**
    * 获取P2P网络是否连接
    * 
    * 
    * @return 成功: true 失败: false
    * 
    */
    abstract boolean isP2pConnected();

    /**
    * 获取网络连接情况
    * 
    * 
    * @return 成功: true 失败: false
    * 
    */
    abstract boolean isNetworkAlive();

    /**
    * 获取当前网络是否处于连接或连接中状态
    * @return 成功：true 失败:false 
    * 
    */
    abstract boolean isNetworkConnectedOrConnecting();

    /**
     * 
     * 获取网络类型
     * 
     * 
     * @return 当前网络类型
     * 
     */
    abstract int getNetworkType();

    /**
    * 注册网络状态广播接收，接收当前连接网络状态
    * 
    * 
    * @return 无
    * 
    */
    abstract void registerReceiver();

    /**
    * 反注册网络状态广播接收，接收当前连接网络状态
    * 
    * 
    * @return 无
    * 
    */
    abstract void unregisterReceiver();

    /**
    * 刷新当前网络状态
    * 
    * @return 无
    * 
    */
    abstract void refreshNetworkConnectionInfo();
}
