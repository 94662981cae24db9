/*
 * Reacts to screen power and unlock broadcasts while the device list is active, but only when the
 * business layer exists and reports that it is scanning. Screen-off stops the Miracast scan, while
 * screen-on and user-present both resume refresh through continueRefresh.
 */
package com.huawei.android.airsharing.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver to handle Screen ON/OFF events.
 *
 */
final class ScreenStateReceiver extends BroadcastReceiver
{
    private DeviceListActivity activity;

    private ScreenStateReceiver(DeviceListActivity deviceListActivity)
    {
        this.activity = deviceListActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // A null intent or context is logged and ignored before any action is checked.
        if (null == intent || null == context)
        {
            DeviceListActivity.LOG.w("DeviceListActivity", "ScreenBroadcastReceiver onReceive error");
            return;
        }

        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
        {
            DeviceListActivity.LOG.d("DeviceListActivity", "ScreenBroadcastReceiver onReceive ACTION_SCREEN_ON");
            if (activity.business != null && activity.business.isScanning())
            {
                activity.continueRefresh();
            }
        }
        else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
        {
            DeviceListActivity.LOG.d("DeviceListActivity", "ScreenBroadcastReceiver onReceive ACTION_SCREEN_OFF");
            if (activity.business != null && activity.business.isScanning())
            {
                activity.stopMiracastScan();
            }
        }
        else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
        {
            // sent when the user unlocks the device
            DeviceListActivity.LOG.d("DeviceListActivity", "ScreenBroadcastReceiver onReceive ACTION_USER_PRESENT");
            // Unlocking triggers the same resume as screen-on, so if scanning is still reported,
            // continueRefresh runs again after the unlock.
            if (activity.business != null && activity.business.isScanning())
            {
                activity.continueRefresh();
            }
        }
        else
        {
            // Any other action is only logged.
            DeviceListActivity.LOG.d("DeviceListActivity", "ScreenBroadcastReceiver onReceive out of expect");
        }
    }

    ScreenStateReceiver(DeviceListActivity tmpActivity, byte other)
    {
        this(tmpActivity);
    }
}
