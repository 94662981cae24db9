/*
 * Receives app bind results from the kit assistant, records each one as true or false in the
 * checker's bindResults keyed by uid, and wakes the thread blocked in checkAppBound by releasing
 * that uid's semaphore.
 */
package com.huawei.android.airsharing.authority;

import com.huawei.hwkitassistant.HwKitAssistant.IOnAppBindListener;

import java.util.concurrent.Semaphore;

final class AppBindCallback implements IOnAppBindListener {
    private AuthorityChecker owner;

    AppBindCallback(AuthorityChecker authorityChecker) {
        this.owner = authorityChecker;
    }

    @Override
    public final void onAppBindResult(int uid, int resultCode) {
        AuthorityChecker.log.d("AuthorityUtil", "onAppBindResult appUid = " + uid + " ; resultCode = " + resultCode);

        // Any nonzero code counts as a failed bind, and the result is stored before the release so
        // the woken waiter reads it.
        if (resultCode != 0) {
            owner.bindResults.put(uid, false);
        } else {
            owner.bindResults.put(uid, true);
        }

        synchronized (this.owner.bindLock) {
            if (owner.bindSemaphores.containsKey(uid)) {
                AuthorityChecker.log.d("AuthorityUtil", "app bind over release");
                ((Semaphore) owner.bindSemaphores.get(uid)).release();
            }
        }
    }
}
