/*
 * Keeps SwitchActivity's switch in line with the global wireless_projection_state setting, running
 * on the handler it is given.
 */
package com.huawei.android.airsharing.player;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

public final class SwitchObserver extends ContentObserver {
    private SwitchActivity activity;

    public SwitchObserver(SwitchActivity switchActivity, Handler inHandler) {
        super(inHandler);
        this.activity = switchActivity;
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        if (uri != null) {
            // When getGlobalUri is empty, orElse(null) makes this comparison false and the change
            // is logged as an invalid uri; a null uri is ignored.
            if (uri.equals(SwitchActivity.getGlobalUri("wireless_projection_state").orElse(null))) {
                int state = Settings.Global.getInt(this.activity.getContentResolver(), "wireless_projection_state", 0);
                // Only a value of 1 counts as on; the switch is set only when it differs, so an
                // unchanged setting makes no call.
                if (this.activity.switchView.isChecked() != (state == 1)) {
                    Log.i(SwitchActivity.TAG, "SwitchObserver : wireless projection state isChange " + state);
                    this.activity.switchView.setChecked(state == 1);
                }
                return;
            }
            Log.w(SwitchActivity.TAG, "SwitchObserver : invalid uri");
        }
    }
}
