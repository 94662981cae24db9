package com.huawei.android.airsharing.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.android.airsharing.authority.UtilTools;

/**
 * Resizes DisclaimerUniformActivity's notice dialog when the configuration changes.
 */
final class ConfigurationReceiver extends BroadcastReceiver {
    private final DisclaimerUniformActivity activity;

    ConfigurationReceiver(DisclaimerUniformActivity activity, byte marker) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())
                && activity.noticeDialog != null) {
            UtilTools.setDialogLayoutSize(activity.noticeDialog.getDialog(),
                    activity.getApplicationContext().getResources().getConfiguration().orientation, 0.75d);
        }
    }
}
