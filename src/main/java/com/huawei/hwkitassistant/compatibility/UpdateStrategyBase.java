package com.huawei.hwkitassistant.compatibility;

import com.huawei.hwkitassistant.log.HwLog;

/**
 * 更新策略的基类
 *
 */
public class UpdateStrategyBase {
    protected static final String TAG = "UpdateStrategyBase";

    /**
     * 判断是否有主版本改变
     *
     * @param sdkVer SDKVer
     * @param serviceVer ServiceVer
     * @return boolean
     */
    protected boolean hasMajorUpdate(Version sdkVer, Version serviceVer) {
        if (sdkVer == null || serviceVer == null) {
            HwLog.error(TAG, "sdkversion or service version is null");
            return false;
        }

        // Only a strictly higher SDK major counts as a major update. Equal majors, an older SDK,
        // or a null argument all give false.
        return sdkVer.getXVer() > serviceVer.getXVer();
    }

    /**
     * 判断是否立即更新
     *
     * @param sdkVer SDKVer
     * @param serviceVer ServiceVer
     * @param forcedUpdate 是否为强制更新
     * @return 是否立即更新
     */
    public boolean shouldUpdateAtOnce(Version sdkVer, Version serviceVer,
                                      boolean forcedUpdate) {
        HwLog.info(TAG, "shouldUpdateAtOnce called from ", sdkVer, " to ",
                serviceVer, " forced ", forcedUpdate);
        return true;
    }

    /**
     * 判断是否需要更新服务
     *
     * @param sdkVer SDKVer
     * @param serviceVer ServiceVer
     * @param forcedUpdate 是否为强制更新
     * @return 是否需要更新服务
     */
    public boolean shouldUpdateService(Version sdkVer, Version serviceVer, boolean forcedUpdate) {
        // A non-forced update always asks for a service update. A forced one does so only when the
        // SDK major is above the service major.
        return (!forcedUpdate) || hasMajorUpdate(sdkVer, serviceVer);
    }

    /**
     * 是否是强制更新
     *
     * @param flag 是否是强制更新标志
     * @return true 是强制更新 false 不是强制更新
     */
    public boolean isForcedUpdate(int flag) {
        // Flag 0 is forced, as in CompatibleRecord (1 non-forced, 0 forced). Any other value,
        // including a negative one, is non-forced.
        return flag == 0;
    }
}
