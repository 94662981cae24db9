package com.huawei.android.airsharing.player;

final class PlayerSourceManager$5 implements Runnable {
    private PlayerSourceManager owner;

    PlayerSourceManager$5(PlayerSourceManager manager) {
        super();
        this.owner = manager;
    }

    @Override
    public final void run() {
        long startTime = System.currentTimeMillis();
        // Holding engineLock keeps deinit from overlapping an engine start. The logged duration
        // includes any wait for the lock.
        synchronized(this.owner.engineLock) {
            this.owner.dlnaPlayer.deinit();
        }

        long endTime = System.currentTimeMillis();
        long diff = endTime - startTime;
        PlayerSourceManager.sLog.d("PlayerSourceManager", "destroy duration = " + diff);
    }
}
