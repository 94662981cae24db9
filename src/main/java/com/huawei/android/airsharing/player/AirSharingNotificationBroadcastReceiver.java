/*
 * Listens for the notification's disconnect broadcast and tears down the current sharing session
 * when it arrives. It asks the PlayerSourceManager singleton, fetched once in the constructor, to
 * disconnect, then collapses the status bar panels and writes 0 to the global
 * wireless_projection_state setting. A null context, intent or action is logged and ignored, and
 * any other action falls through with no effect.
 */
package com.huawei.android.airsharing.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.app.StatusBarManagerEx;

public class AirSharingNotificationBroadcastReceiver extends BroadcastReceiver {
    private static Logger sLog = Logger.getInstance();

    /**
     * Set from the singleton in the constructor; onReceive calls it without a null check.
     */
    private PlayerSourceManager playerSourceManager = null;

    public AirSharingNotificationBroadcastReceiver() {
        playerSourceManager = PlayerSourceManager.getInstance();

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) {
            sLog.e("AirSharingNotificationBroadcastReceiver", "AirSharingNotificationBroadcastReceiver onReceive error");
            return;
        }

        String action = intent.getAction();

        if (null == action) {
            sLog.e("AirSharingNotificationBroadcastReceiver", "AirSharingNotificationBroadcastReceiver action is null");
            return;
        }
        switch (action) {
            case "com.huawei.android.airsharing.NOTIFICATION_DISCONNECT_ACTION":
                sLog.d("AirSharingNotificationBroadcastReceiver", "AirSharingNotificationBroadcastReceiver onReceive NOTIFICATION_DISCONNECT_ACTION");
                playerSourceManager.disconnectSelf();
                StatusBarManagerEx.collapsePanels(context);
                // This is written after disconnectSelf and the panel collapse, so the setting
                // changes only once the disconnect call has returned.
                Settings.Global.putInt(context.getContentResolver(), "wireless_projection_state", 0);
                break;
            default:
                break;
        }

    }

}
