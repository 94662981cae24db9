/*
 * Polls the player-state worker for one session every 600 ms on its own thread while a volatile
 * running flag is set, so the manager can stop it from another thread by clearing the flag and
 * interrupting. An interrupt during the sleep is reported as a sync failure and the loop goes on;
 * any other exception ends the thread after it is reported.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc.sync;

import com.huawei.android.multiscreen.dlna.sdk.util.DebugLog;

class PlayingStateThread extends Thread {
    private int pid;

    private volatile boolean isRunning;

    final SyncWorkerManager manager;

    public PlayingStateThread(SyncWorkerManager manager, int sessionId) {
        super();
        this.manager = manager;
        this.pid = sessionId;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    @Override
    public void run() {
        try {
            runSyncPlayingState(pid);
        } catch (Exception e) {
            manager.sendFaildMessage(e);
        }
    }

    private void runSyncPlayingState(int sessionId) {
        while (isRunning) {
            try {
                manager.playerStateWorker.runSync(sessionId, 0);
                Thread.sleep(600);
            } catch (InterruptedException e) {
                DebugLog.e("SyncWorkerManager", "runSyncPlayingState happened InterruptedException");
                manager.sendFaildMessage(e);
            }
        }
    }
}
