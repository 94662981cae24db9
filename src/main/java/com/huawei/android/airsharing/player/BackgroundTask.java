/*
 * Stops all of the player's engines off the main thread, then clears DLNA devices when a device
 * manager exists; nothing is done afterwards on the UI thread.
 */
package com.huawei.android.airsharing.player;

import android.os.AsyncTask;

final class BackgroundTask extends AsyncTask<Object, Void, Object> {
    private PlayerSourceManager player;

    BackgroundTask(PlayerSourceManager powerSourceMgr) {
        this.player = powerSourceMgr;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        this.player.stopAllEngines();
        if (this.player.deviceManager != null) {
            this.player.deviceManager.clearDlnaDevice();
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
    }
}
