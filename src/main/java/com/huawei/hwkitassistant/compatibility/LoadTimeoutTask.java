/*
 * Runnable posted as the load timeout; when run, it reports 800 to the parent's current listener,
 * regardless of the loaded flag.
 */
package com.huawei.hwkitassistant.compatibility;

class LoadTimeoutTask implements Runnable {
    private static final int RESULT_LOAD_TIMEOUT = 800;

    final CompatibleController parent;

    LoadTimeoutTask(CompatibleController parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if (parent.callback != null) {
            parent.callback.onLoadResult(RESULT_LOAD_TIMEOUT);
        }
    }
}
