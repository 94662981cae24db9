package com.huawei.hwkitassistant.compatibility;

/**
 * 主动检查更新的控制器
 *
 */
public interface UpdateController {
    /**
     * 查询是否有更新
     *
     * @param listener 查询回调
     */
    void checkUpdate(UpdateInfoCallback listener);

    /**
     * 有更新时显示更新提示框
     *
     * @param forcedUpdate 是否为强制更新
     * @return 是否显示了更新提示框
     */
    boolean showUpdateDialog(boolean forcedUpdate);
}
