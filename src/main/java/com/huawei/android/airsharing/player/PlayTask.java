/*
 * Starts all of PlayerSourceManager's engines on a background thread, then clears
 * dlnaOverLanStarting. onPostExecute subtracts the time taken in onPreExecute to log how long the
 * start took. ManagerHandler keeps the task in manager.startTask so starts and stops don't
 * overlap.
 */
package com.huawei.android.airsharing.player;

import android.os.AsyncTask;

final class PlayTask extends AsyncTask {
    private PlayerSourceManager manager;
    private long startTime = 0;
    private PlayTask(PlayerSourceManager playerSourceManager) {
        this.manager = playerSourceManager;
    }

    PlayTask(PlayerSourceManager playerSourceManager, byte unused) {
        this(playerSourceManager);
    }

    protected final Object doInBackground(Object[] params) {
        this.manager.startAllEngines();
        this.manager.dlnaOverLanStarting = false;
        return null;
    }

    protected final void onPostExecute(Object result) {
        PlayerSourceManager.sLog.d("PlayerSourceManager", "dlna started, duration = " + (System.currentTimeMillis() - this.startTime));
    }

    protected final void onPreExecute() {
        this.startTime = System.currentTimeMillis();
    }
}
