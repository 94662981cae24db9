/*
 * Hands the player service binder to SDK callers over AIDL, but only to callers the
 * AuthorityChecker grants the common airsharing permission. getPlayerService blocks on waitLock
 * for up to 200 ms until setPlayerServiceBinder supplies a binder. It returns null when the caller
 * lacks permission or no binder arrives in time.
 */
package com.huawei.android.airsharing.service;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

import com.huawei.android.airsharing.authority.AuthorityChecker;
import com.huawei.android.airsharing.client.SdkAidlStub;
import com.huawei.android.airsharing.looper.Logger;

public final class SdkAidlHwAuthenManager extends SdkAidlStub {
    protected static final Object waitLock = new Object();
    private static Logger log = Logger.getInstance();
    private Context mContext = null;
    private volatile IBinder playerServiceBinder = null;

    public SdkAidlHwAuthenManager(Context context) {
        this.mContext = context;
    }

    @Override
    public final IBinder getPlayerService() {
        IBinder mPlayerService = null;
        boolean hasPerm = AuthorityChecker.getInstance(this.mContext).hasPermission(Binder.getCallingUid(),
                Binder.getCallingPid(),
                "com.huawei.android.airsharing.permission.common", true);
        if (hasPerm) {
            long startTime = System.currentTimeMillis();
            synchronized (waitLock) {
                // wait at most 200 ms in total for the player service binder
                long time = 200;
                while (this.playerServiceBinder == null && time > 0) {
                    try {
                        waitLock.wait(time);
                    } catch (InterruptedException ex) {
                        log.e("SdkAidlHwAuthenManager", "mPlayerServiceBindWait interrupted");
                    }
                    // Remaining time is recomputed from the start, so spurious wakeups or
                    // interrupts do not extend the wait: woken after 150 ms, time becomes 50; past
                    // 200 ms it drops to zero or below and the loop ends.
                    time = 200 - (System.currentTimeMillis() - startTime);
                }
                log.e("SdkAidlHwAuthenManager", "is mPlayerService == null ? " + (this.playerServiceBinder == null) + "; remainWaitTime = " + time);
            }
            mPlayerService = this.playerServiceBinder;
        }
        return mPlayerService;
    }

    public final void setPlayerServiceBinder(IBinder binder) {
        synchronized (waitLock) {
            this.playerServiceBinder = binder;
            // notifyAll wakes every caller waiting in getPlayerService, not just one.
            waitLock.notifyAll();
        }
    }
}
