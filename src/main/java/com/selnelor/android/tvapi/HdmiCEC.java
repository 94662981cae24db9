package com.selnelor.android.tvapi;

/**
 * Abstract base returned by HitvManager.getHdmiCEC; HdmiCECImpl extends it.
 */
public abstract class HdmiCEC {
    public HdmiCEC() {
    }
}
