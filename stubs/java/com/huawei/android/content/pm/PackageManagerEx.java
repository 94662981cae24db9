package com.huawei.android.content.pm;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the phone vendor's package manager extension (framework SDK): a package is
 * available when it is installed and enabled.
 */
public final class PackageManagerEx {
    private PackageManagerEx() {
    }

    public static boolean isPackageAvailable(PackageManager packageManager, String packageName) {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
