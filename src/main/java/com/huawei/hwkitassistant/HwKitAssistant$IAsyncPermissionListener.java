package com.huawei.hwkitassistant;

/**
 * 异步权限判断监听接口
 */
public interface HwKitAssistant$IAsyncPermissionListener {
    /**
     * signature callback method
     *
     * @param insertState 插入签名状态
     * @param uid application uid
     * @param result check 结果
     */
    void onSignatureResult(int insertState, int uid, boolean result);

    /**
     * 权限校验结果
     *
     * @param requestCode 请求code
     * @param uid         请求方uid
     * @param result      校验结果
     * @param errMsg      错误信息
     */
    void onPermissionResult(int requestCode, int uid, boolean result, String errMsg);
}
