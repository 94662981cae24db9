package com.huawei.hwkitassistant.compatibility;

import com.huawei.hmskit.kitsupport.api.client.ApiClient;

/**
 * 兼容性检查类，调用loadData后，根据load结果调用isCompatible
 *
 */
public interface CompatibilityChecker {
    /**
     * 加载版本兼容表
     *
     * @param apiClient  请求客户端
     * @param result  版本加载结果回调
     */
    void loadData(ApiClient apiClient, LoadResultListener result);

    /**
     * 返回对应的版本兼容性，当LoadResultListener.onLoadResult返回为0时，执行本方法
     *
     * @param sdkVer   SDK版本
     * @param serviceVer   服务版本
     * @return 该SDK与服务是否兼容
     */
    boolean isCompatible(Version sdkVer, Version serviceVer);

    /**
     * 返回该SDK版本对应的强制更新标志，当LoadResultListener.onLoadResult返回为0时，执行本方法
     *
     * @param sdkVer   SDK版本
     * @return 该SDK版本对应的强制更新标志
     */
    int getRequiredServiceVersion(Version sdkVer);
}
