package com.huawei.hwkitassistant.manager;

import com.huawei.hwkitassistant.compatibility.LoadResultListener;

/**
 * Registered listener of the compatibility version load.
 */
class CompatibleDataListener implements LoadResultListener {

    private final KitManager kitManager;

    /**
     * Create an outer CompatibleDataListener.
     *
     * @param kitManager The KitManager.
     */
    CompatibleDataListener(KitManager kitManager) {
        this.kitManager = kitManager;
    }

    @Override
    public void onLoadResult(int result) {
        // initListener is read when the result arrives, not when loading starts. A listener
        // replaced in between gets the result, and a null listener drops it.
        if (kitManager.initListener != null) {
            kitManager.initListener.onLoadCompatibleDataFinish(result);
        }
    }
}
