package com.huawei.android.airsharing.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * One instance is registered each time a dialog is shown.
 */
final class AuthCenter$4 extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) {
            AuthCenter.log.d("AuthCenter", "HomePressReceiver onReceive error");
            return;
        }
        String string = intent.getAction();
        if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(string)) {
            AuthCenter.log.d("AuthCenter", "press home");
            // Disconnects only while auth has not succeeded, so a home press after success keeps
            // the connection.
            if (authCenter.mConnectionManager != null && !authCenter.mAuthSucceeded) {
                authCenter.mConnectionManager.disconnectSelf();
            }
            authCenter.dismissAllDialogs();
            // Unregisters itself so each registration fires at most once.
            authCenter.mContext.unregisterReceiver((BroadcastReceiver)this);
        }
    }

    AuthCenter$4(AuthCenter authCenter) {
        super();
        this.authCenter = authCenter;
    }

    private AuthCenter authCenter;
}
