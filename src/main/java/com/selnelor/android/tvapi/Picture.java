package com.selnelor.android.tvapi;

/**
 * Abstract base returned by HitvManager.getPicture; PictureImpl extends it.
 */
public abstract class Picture {
}
