/*
 * Polls the progress worker once a second on its own thread while its volatile running flag is
 * set. Unlike the player-state poller, an interrupt is only logged, and any other exception is
 * reported to the manager's failure listeners without leaving the loop, so polling goes on until
 * the flag is cleared.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc.sync;

import com.huawei.android.multiscreen.dlna.sdk.util.DebugLog;

class ProcessThread extends Thread {
    private volatile boolean isRunning;

    final SyncWorkerManager manager;

    ProcessThread(SyncWorkerManager manager) {
        super();
        this.manager = manager;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    @Override
    public void run() {
        try {
            runSyncProcess();
        } catch (Exception e) {
            manager.sendFaildMessage(e);
        }
    }

    private void runSyncProcess() {
        while (isRunning) {
            try {
                manager.processWorker.runSync(0);
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                DebugLog.e("SyncWorkerManager", "runSyncProcess happened InterruptedException");
            } catch (Exception e) {
                manager.sendFaildMessage(e);
            }

        }
    }
}
