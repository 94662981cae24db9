package com.selnelor.android.tvapi;

/**
 * Abstract base returned by HitvManager.getVideo3D; Video3DImpl extends it.
 */
public abstract class Video3D {
}
