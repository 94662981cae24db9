package com.selnelor.android.tvapi;

/**
 * Abstract base returned by HitvManager.getCusEx; CusExImpl extends it.
 */
public abstract class CusEx {
}
