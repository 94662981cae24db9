package com.huawei.android.airsharing.player;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Keycode 4 is KEYCODE_BACK; it disconnects and dismisses. Other keys return false so default
 * handling runs.
 */
final class AuthCenter$9 implements DialogInterface.OnKeyListener {

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int n, KeyEvent keyEvent) {
        boolean bl = false;
        if (keyEvent.getKeyCode() == 4) {
            authCenter.mConnectionManager.disconnectSelf();
            dialogInterface.dismiss();
            bl = true;
        }
        return bl;
    }

    AuthCenter$9(AuthCenter authCenter) {
        super();
        this.authCenter = authCenter;
    }

    private AuthCenter authCenter;
}
