package com.huawei.android.airsharing.player;

final class PlayerSourceManager$8 implements Runnable {
    private PlayerSourceManager owner;

    PlayerSourceManager$8(PlayerSourceManager manager) {
        super();
        this.owner = manager;
    }

    @Override
    public final void run() {
        // Check and start share the lock, so concurrent runs start the engine at most once.
        synchronized(this.owner.engineLock) {
            if(!this.owner.dlnaPlayer.isEngineStarted()) {
                this.owner.startEngine(null);
            }
        }
    }
}
