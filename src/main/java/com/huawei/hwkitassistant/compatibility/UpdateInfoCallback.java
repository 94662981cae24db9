package com.huawei.hwkitassistant.compatibility;

/**
 * 查询更新结果的回调
 *
 */
public interface UpdateInfoCallback {
    /**
     * 有可用新版本时回调
     *
     * @param version 版本对象
     */
    void onVersionAvailable(Version version);
}
