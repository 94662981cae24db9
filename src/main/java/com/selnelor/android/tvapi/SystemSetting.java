package com.selnelor.android.tvapi;

/**
 * Abstract base returned by HitvManager.getSystemSetting; SystemSettingImpl extends it.
 */
public abstract class SystemSetting {
}
