/*
 * Receives the assistant's init result, sets the checker's serviceBound to true only for code 0,
 * clears hmsInitStarted so a later check may start init again, and releases the current
 * initSemaphore if a thread is waiting. The compatible-data callback does nothing.
 */
package com.huawei.android.airsharing.authority;

import com.huawei.hwkitassistant.HwKitAssistant.IInitListener;

final class InitCallback implements IInitListener {
    private AuthorityChecker owner;

    InitCallback(AuthorityChecker authCheckerClass) {
        this.owner = authCheckerClass;
    }

    @Override
    public final void onInitFinish(int resultCode) {
        AuthorityChecker.log.d("AuthorityUtil", "onInitFinish resultCode = " + resultCode);
        if (resultCode == 0) {
            owner.serviceBound = true;
        } else {
            owner.serviceBound = false;
        }
        owner.hmsInitStarted = false;
        synchronized (owner.initLock) {
            if (owner.initSemaphore != null) {
                owner.initSemaphore.release();
            }
        }
    }

    @Override
    public final void onLoadCompatibleDataFinish(int resultCode) {
    }
}
