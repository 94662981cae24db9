/*
 * Handles the dialog's cancel button: cancels the pending keyboard request, hides the keyboard,
 * then runs the caller's negative callback, or logs and dismisses the dialog when none was set.
 */
package com.huawei.android.airsharing.player;

import android.view.View;

import com.huawei.android.airsharing.widget.ThreadPoolManager;

final class NegativeClickListener implements View.OnClickListener {
    private AuthDialog dialog;

    NegativeClickListener(AuthDialog authDialog) {
        this.dialog = authDialog;
    }

    @Override
    public final void onClick(View v) {
        ThreadPoolManager.getInstance().getMainHandler().removeCallbacks(this.dialog.mRunnable);
        this.dialog.hideSoftInput();
        if (this.dialog.negativeListener != null) {
            // The dialog stays open on this path; closing it is left to the callback.
            this.dialog.negativeListener.onClicked();
            return;
        }
        AuthDialog.sLog.e("AuthDialog", "clickNegativeListenerInterface didn't enter correctly");
        if (this.dialog.alertDailog != null) {
            this.dialog.alertDailog.dismiss();
        }
    }
}
