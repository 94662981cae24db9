package com.selnelor.android.tvapi;

/**
 * Abstract base returned by HitvManager.getHdmiTx; HdmiTxImpl extends it.
 */
public abstract class HdmiTx {
}
