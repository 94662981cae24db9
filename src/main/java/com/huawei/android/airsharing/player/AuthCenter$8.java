package com.huawei.android.airsharing.player;

/**
 * Key callback on the PIN dialog: disconnects without broadcasting 3102.
 */
final class AuthCenter$8 implements ClickCallback {

    @Override
    public final void onClicked() {
        authCenter.mConnectionManager.disconnectSelf();
        authCenter.mPinDialog.dismiss();
    }

    AuthCenter$8(AuthCenter authCenter) {
        super();
        this.authCenter = authCenter;
    }

    private AuthCenter authCenter;
}
