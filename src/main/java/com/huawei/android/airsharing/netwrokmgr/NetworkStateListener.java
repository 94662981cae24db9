package com.huawei.android.airsharing.netwrokmgr;

/**
 * Callback base for network errors and state changes; implementations must supply both methods.
 */
public abstract class NetworkStateListener {
    /**
     * 该接口将传出已获取的错误码
     *
     * @param int value 返回错误码
     * @return 无
     */
    public abstract void onErrorCode(int value);

    /**
    * 该接口将传出已获取的消息，通知应用消息对象
    *
    * @param int value  网络状态信息
    * @param NetworkStateInfo info 附加的信息
    */
    public abstract void onStateChanged(int value, NetworkStateInfo info);
}
