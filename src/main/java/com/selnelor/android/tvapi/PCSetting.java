package com.selnelor.android.tvapi;

/**
 * Abstract base returned by HitvManager.getPCSetting; PCSettingImpl extends it.
 */
public abstract class PCSetting {
}
