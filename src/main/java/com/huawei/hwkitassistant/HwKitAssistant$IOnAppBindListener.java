package com.huawei.hwkitassistant;

/**
 * Registered through HwKitAssistant.setAppBindListener; reports one result per uid.
 */
public interface HwKitAssistant$IOnAppBindListener {
    /**
     * 获取app的绑定结果
     *
     * @param uid app的uid
     * @param resultCode 绑定结果
     */
    void onAppBindResult(int uid, int resultCode);
}
