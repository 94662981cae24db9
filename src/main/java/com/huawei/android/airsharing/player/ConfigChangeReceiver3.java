/*
 * Broadcast receiver owned by a DisclaimerActivity that, when a configuration-change broadcast
 * arrives, logs the new orientation and font scale and resizes the activity's notice dialog for
 * the current orientation. It reads activity.noticeDialog at the moment the broadcast is received,
 * so that dialog must already exist whenever this receiver is registered.
 */
package com.huawei.android.airsharing.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.android.airsharing.authority.UtilTools;

final class ConfigChangeReceiver3 extends BroadcastReceiver {
    private DisclaimerActivity activity;

    private ConfigChangeReceiver3(DisclaimerActivity activity) {
        super();
        this.activity = activity;
    }

    // Constructor used by the owning activity.
    ConfigChangeReceiver3(DisclaimerActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent, or an intent with any other action, is ignored.
        if (intent != null && "android.intent.action.CONFIGURATION_CHANGED".equals(intent.getAction())) {
            DisclaimerActivity.logger.d("DisclaimerActivity",
                    "ACTION_CONFIGURATION_CHANGED, orientation: "
                            + activity.getApplicationContext().getResources().getConfiguration().orientation
                            + ", fontScale: "
                            + activity.getApplicationContext().getResources().getConfiguration().fontScale);
            // The orientation is read again from the application resources rather than from the
            // broadcast intent, so the dialog size follows the configuration that is current at
            // this moment.
            UtilTools.setDialogLayoutSize(activity.noticeDialog.getDialog(),
                    activity.getApplicationContext().getResources().getConfiguration().orientation, 0.75d);
        }
    }
}
