package com.selnelor.android.tvapi;

/**
 * Abstract base returned by HitvManager.getFactory; FactoryImpl extends it.
 */
public abstract class Factory {
}
