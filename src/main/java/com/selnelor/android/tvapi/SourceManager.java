package com.selnelor.android.tvapi;

/**
 * Abstract base returned by HitvManager.getSourceManager; SourceManagerImpl extends it.
 */
public abstract class SourceManager {
}
