/*
 * On a configuration-change broadcast, logs the owner's current orientation and font scale and
 * passes the orientation to the owner's colorSetManager for resizeDialog. Null intents, other
 * actions and a null colorSetManager are ignored.
 */
package com.huawei.android.airsharing.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ConfigChangeReceiver extends BroadcastReceiver {
    private PlayerSourceManager owner;

    private ConfigChangeReceiver(PlayerSourceManager playerSourceManager) {
        this.owner = playerSourceManager;
    }

    /**
     * The byte argument is ignored; it only gives the package a constructor separate from the
     * private one.
     */
    ConfigChangeReceiver(PlayerSourceManager playerSourceManager, byte unused) {
        this(playerSourceManager);
    }

    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if ("android.intent.action.CONFIGURATION_CHANGED".equals(intent.getAction())) {
                if (this.owner.colorSetManager != null) {
                    PlayerSourceManager.sLog.i("PlayerSourceManager", "ACTION_CONFIGURATION_CHANGED, orientation: "
                            + this.owner.mContext.getResources().getConfiguration().orientation + ", fontScale: "
                            + this.owner.mContext.getResources().getConfiguration().fontScale);
                    // The orientation comes from owner.mContext, not from the context passed to
                    // onReceive.
                    this.owner.colorSetManager.resizeDialog(this.owner.mContext.getResources().getConfiguration().orientation);
                }
            }
        }
    }
}
