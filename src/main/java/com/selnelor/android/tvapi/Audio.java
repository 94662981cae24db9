package com.selnelor.android.tvapi;

/**
 * Abstract base returned by HitvManager.getAudio; AudioImpl extends it.
 */
public abstract class Audio {
}
