/*
 * Runnable posted as the check timeout; when run, it delivers whatever result the parent currently
 * holds.
 */
package com.huawei.hwkitassistant.compatibility;

class CheckTimeoutTask implements Runnable {
    final ActiveUpdateController parent;

    CheckTimeoutTask(ActiveUpdateController parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.notifyCheckResult();
    }
}
