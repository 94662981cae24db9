/*
 * Reacts to the death of the player service binder for SdkPlayerService: it unlinks itself, then
 * clears the stored binder and stops the service while holding the service's bindLock.
 */
package com.huawei.android.airsharing.service;

import android.os.IBinder;

final class PlayerServiceDeathRecipient implements IBinder.DeathRecipient {
    private SdkPlayerService service;

    private PlayerServiceDeathRecipient(SdkPlayerService sdkPlayerService) {
        this.service = sdkPlayerService;
    }

    /**
     * The byte argument is ignored; this constructor only forwards to the private one.
     */
    PlayerServiceDeathRecipient(SdkPlayerService sdkPlayerService, byte b) {
        this(sdkPlayerService);
    }

    @Override
    public final void binderDied() {
        SdkPlayerService.logger.w("SdkPlayerService", "player service binderDied");
        this.service.unlinkDeathRecipient();
        synchronized (this.service.bindLock) {
            this.service.playerBinder = null;
            this.service.stopSelf();
        }
    }
}
