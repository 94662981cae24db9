/*
 * Cleans up after a client process dies. It is registered as the death recipient for a client's
 * callback binder. When that binder dies, it unlinks itself, clears the permissions recorded for
 * the client's uid and pid, and passes itself to PlayerManager.handleCallbackDied, which drops
 * that pid's state.
 */
package com.huawei.android.airsharing.service;

import android.os.IBinder;

import com.huawei.android.airsharing.authority.AuthorityChecker;
import com.huawei.android.airsharing.client.ClientCallback;

final class CallbackDeathRecipient implements IBinder.DeathRecipient {
    private final ClientCallback callback;
    private PlayerManager manager;
    private final int mUid;
    /**
     * PlayerManager reads this field directly and uses it as the key when removing the client's
     * entries from its maps.
     */
    final int mPid;

    CallbackDeathRecipient(PlayerManager playerManager, int uid, int pid, ClientCallback clientCallback) {
        this.manager = playerManager;
        this.mUid = uid;
        this.mPid = pid;
        this.callback = clientCallback;
    }

    @Override // android.os.IBinder.DeathRecipient
    public final void binderDied() {
        IBinder iBinder = null;
        if (this.callback != null) {
            iBinder = this.callback.asBinder();
        }
        if (iBinder != null) {
            iBinder.unlinkToDeath(this, 0);
        }
        AuthorityChecker.getInstance(this.manager.mContext).clearPermissions(this.mUid, this.mPid);
        PlayerManager.sLog.d("PlayerManager", this.mPid + " binderDied");
        this.manager.handleCallbackDied(this);
    }
}
