/*
 * Cleans up after a client process dies. It is registered as the death recipient for one client's
 * status listener binder, drops that process id's entries from both KitAidlPlayerManager maps, and
 * posts message 0 to the manager's handler once no records remain.
 */
package com.huawei.android.airsharing.kitadapter;

import android.os.IBinder;

import com.huawei.airsharing.aidl.IAidlKitServiceStatusListener;

final class BinderCallbackRecord implements IBinder.DeathRecipient {
    private KitAidlPlayerManager manager;
    private final int mPid;
    final IAidlKitServiceStatusListener listener;

    BinderCallbackRecord(KitAidlPlayerManager manager, int pid, IAidlKitServiceStatusListener listener) {
        this.manager = manager;
        this.mPid = pid;
        this.listener = listener;
    }

    @Override
    public final void binderDied() {
        IBinder listenerBinder = null;
        if (this.listener != null) {
            listenerBinder = this.listener.asBinder();
        }
        if (listenerBinder != null) {
            // Detaches this record from the dead binder so the binder no longer holds it.
            listenerBinder.unlinkToDeath(this, 0);
        }
        // Both maps are keyed by the pid captured at registration, so only that process's listener
        // and record are removed.
        this.manager.serviceListeners.remove(Integer.valueOf(this.mPid));
        this.manager.callbackRecords.remove(Integer.valueOf(this.mPid));
        this.manager.sLog.d("KitAidlPlayerManager", "BinderCallbackRecord remove IAidlKitServiceStatusListener");
        // No client left: ask the service to stop itself
        if (this.manager.callbackRecords.size() == 0) {
            this.manager.handler.sendEmptyMessage(0);
        }
    }
}
