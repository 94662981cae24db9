/*
 * Routes dialog key events: the back key runs the dialog's keyListener on release, and when no
 * keyListener is set, any key event dismisses the dialog instead.
 */
package com.huawei.android.airsharing.player;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class AuthKeyListener implements DialogInterface.OnKeyListener {
    private AuthDialog dialog;

    AuthKeyListener(AuthDialog authDialog) {
        this.dialog = authDialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (this.dialog.keyListener == null) {
            AuthDialog.sLog.e("AuthDialog", "clickKeyListenerInterface didn't enter correctly");
            if (this.dialog.alertDailog != null) {
                this.dialog.alertDailog.dismiss();
            }
        } else if (event.getKeyCode() != 4) {
            return false;
        } else {
            // Both press and release are consumed, but the callback runs only on ACTION_UP, so one
            // press triggers it once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                this.dialog.keyListener.onClicked();
            }
            return true;
        }
        return false;
    }
}
