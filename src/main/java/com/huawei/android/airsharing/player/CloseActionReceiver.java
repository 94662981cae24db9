/*
 * Finishes the owning SwitchActivity when a broadcast with the CLOSE_ACTION action arrives.
 */
package com.huawei.android.airsharing.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class CloseActionReceiver extends BroadcastReceiver {
    private SwitchActivity activity;

    CloseActionReceiver(SwitchActivity switchActivity) {
        this.activity = switchActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null context, null intent or any other action is ignored without logging.
        if (context != null && intent != null && "CLOSE_ACTION".equals(intent.getAction())) {
            Log.i(SwitchActivity.TAG, "onReceive CLOSE_ACTION finish");
            this.activity.finish();
        }
    }
}
