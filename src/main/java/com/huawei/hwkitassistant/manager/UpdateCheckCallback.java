package com.huawei.hwkitassistant.manager;

import com.huawei.hwkitassistant.compatibility.UpdateInfoCallback;
import com.huawei.hwkitassistant.compatibility.UpdateStrategyBase;
import com.huawei.hwkitassistant.compatibility.Version;
import com.huawei.hwkitassistant.log.HwLog;

/**
 * A callback when the update is checked.
 */
class UpdateCheckCallback implements UpdateInfoCallback {

    final KitManager kitManager;

    final Version sdkVersion;

    final UpdateStrategyBase updateStrategy;

    final Version apkVersion;

    /**
     * Create an outer UpdateCheckCallback.
     *
     * @param kitManager The KitManager.
     * @param sdkVersion The SDK version.
     * @param updateStrategy The update strategy.
     * @param apkVersion The APK version.
     */
    UpdateCheckCallback(KitManager kitManager, Version sdkVersion, UpdateStrategyBase updateStrategy,
            Version apkVersion) {
        this.kitManager = kitManager;
        this.sdkVersion = sdkVersion;
        this.updateStrategy = updateStrategy;
        this.apkVersion = apkVersion;
    }

    /**
     * Holds the arguments of checkCompatibleAndUpdate so the decision can be redone against the
     * latest published version. Compatibility here is judged against latestVersion, not the
     * running apkVersion. kitManager.forceUpdate is read when this fires, so it must be set before
     * checkUpdate is called.
     */
    @Override
    public void onVersionAvailable(Version latestVersion) {
        // use the latest version to check if the service version is compatible with sdk.
        boolean compatible = kitManager.compatChecker.isCompatible(sdkVersion, latestVersion);

        // even the latest version still needs an update, so nothing can be offered
        if (updateStrategy.shouldUpdateService(sdkVersion, latestVersion, compatible)) {
            HwLog.info("KitManager",
                "Neither running version nor latest version is compatible with SDK");
            return;
        }

        // show the update popup if the strategy asks for an immediate update
        if (updateStrategy.shouldUpdateAtOnce(apkVersion, latestVersion, kitManager.forceUpdate)) {
            kitManager.popupUpdateActivity();
        }
    }
}
