/*
 * Passes each checked-state change of the activity's switch to SwitchActivity.onSwitchChanged.
 */
package com.huawei.android.airsharing.player;

import android.widget.CompoundButton;

final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final SwitchActivity activity;

    SwitchCheckListener(SwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.activity.onSwitchChanged(isChecked);
    }
}
