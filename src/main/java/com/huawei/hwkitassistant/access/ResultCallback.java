package com.huawei.hwkitassistant.access;

/**
 * Listener for a pending permission or signature request
 */
public interface ResultCallback {
    /**
     * Called when the request has completed or timed out
     */
    void onComplete();
}
