package com.selnelor.android.tvapi;

/**
 * Abstract base returned by HitvManager.getAtvChannel; AtvChannelImpl extends it.
 */
public abstract class AtvChannel {
}
