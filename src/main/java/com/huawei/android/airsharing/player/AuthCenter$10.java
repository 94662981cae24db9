package com.huawei.android.airsharing.player;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

/**
 * Retry: re-posts message 1 so the PIN dialog reopens with the stored device and type, then closes
 * this dialog.
 */
final class AuthCenter$10 implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        Message message = authCenter.mHandler.obtainMessage();
        message.what = 1;
        message.setData(new Bundle());
        authCenter.mHandler.sendMessage(message);
        authCenter.mRetryDialog.dismiss();
    }

    AuthCenter$10(AuthCenter authCenter) {
        super();
        this.authCenter = authCenter;
    }

    private AuthCenter authCenter;
}
