/*
 * Keeps the auth dialog's OK button in step with the code input: the input layout reports whether
 * the code allows confirming, and this listener enables or disables the button and sets its text
 * to the dialog's enabled or disabled color, where a color of 0 means keep the theme color.
 */
package com.huawei.android.airsharing.player;

import android.widget.Button;

import com.huawei.android.airsharing.widget.AuthCodeListener;

final class AuthCodeWatcher implements AuthCodeListener {
    private AuthDialog authDialog;

    AuthCodeWatcher(AuthDialog authDialog) {
        this.authDialog = authDialog;
    }

    @Override
    public final void onAuthCodeChanged(boolean enabled) {
        Button mOkButton = this.authDialog.mOkButton;
        // 0 is View.VISIBLE; a hidden or gone OK button is left untouched.
        if (mOkButton.getVisibility() == 0) {
            if (enabled && !mOkButton.isEnabled()) {
                if (this.authDialog.mButtonColor != 0) {
                    mOkButton.setTextColor(this.authDialog.mButtonColor);
                }
                mOkButton.setEnabled(true);
            } else if (enabled || !mOkButton.isEnabled()) {
                if (!enabled && this.authDialog.mDisableButtonColor != 0) {
                    mOkButton.setTextColor(this.authDialog.mDisableButtonColor);
                }
                AuthDialog.sLog.d(AuthDialog.TAG, "Not expected input key board situation");
            } else {
                if (this.authDialog.mDisableButtonColor != 0) {
                    mOkButton.setTextColor(this.authDialog.mDisableButtonColor);
                }
                mOkButton.setEnabled(false);
            }
        }
    }
}
