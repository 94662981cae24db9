/*
 * Single-method callback that AuthDialog runs for its OK, cancel and back-key actions.
 */
package com.huawei.android.airsharing.player;

public interface ClickCallback {
    void onClicked();
}
