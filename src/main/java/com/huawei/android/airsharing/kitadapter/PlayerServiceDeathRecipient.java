/*
 * Reacts to the death of the player service binder. Under the service's lock it unlinks the
 * recipient, drops the player reference, clears the KitAidlPlayerManager so its calls return
 * failure values, and stops the service.
 */
package com.huawei.android.airsharing.kitadapter;

import android.os.IBinder;

final class PlayerServiceDeathRecipient implements IBinder.DeathRecipient {
    private KitPlayerService service;

    PlayerServiceDeathRecipient(KitPlayerService kitPlayerService, byte b) {
        this(kitPlayerService);
    }

    private PlayerServiceDeathRecipient(KitPlayerService kitPlayerService) {
        this.service = kitPlayerService;
    }

    @Override
    public final void binderDied() {
        this.service.sLog.w("KitPlayerService", "player service binderDied");
        synchronized (this.service.lock) {
            this.service.unlinkDeathRecipient();
            this.service.aidlPlayer = null;
            if (this.service.playerManager != null) {
                this.service.playerManager.clearAidlPlayerManager();
            }
            this.service.stopSelf();
        }
    }
}
