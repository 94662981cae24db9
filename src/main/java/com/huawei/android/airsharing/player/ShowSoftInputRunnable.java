/*
 * Raises the keyboard for the auth dialog's code input; AuthDialog posts it on the main handler
 * 200 ms after show().
 */
package com.huawei.android.airsharing.player;

import android.view.inputmethod.InputMethodManager;

final class ShowSoftInputRunnable implements Runnable {
    private AuthDialog authDialog;

    ShowSoftInputRunnable(AuthDialog authDialog) {
        this.authDialog = authDialog;
    }

    @Override
    public final void run() {
        InputMethodManager imm = (InputMethodManager) this.authDialog.mContext.getSystemService("input_method");
        if (imm != null && this.authDialog.alertDailog != null) {
            AuthDialog.sLog.d(AuthDialog.TAG, "show soft input");
            // Focus is requested first so getCurrentFocus returns the code input; flag 2 is
            // SHOW_FORCED.
            this.authDialog.authCodeInputLayout.requestInputFocus();
            imm.showSoftInput(this.authDialog.alertDailog.getCurrentFocus(), 2);
        }
    }
}
