/*
 * Lists the three states that KitPackageHelper.getAppState reports for a package.
 */
package com.huawei.hmskit.utils;

public enum AppState {
    ENABLED,
    DISABLED,
    NOT_INSTALLED;

    private AppState() {
    }
}
