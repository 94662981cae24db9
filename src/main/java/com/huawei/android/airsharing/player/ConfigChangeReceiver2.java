/*
 * Listens for configuration-change broadcasts while the device list is shown. On each one it logs
 * the new orientation and font scale, then resizes the activity's content dialog through UtilTools
 * to fit the current orientation.
 */
package com.huawei.android.airsharing.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.android.airsharing.authority.UtilTools;

/**
 * Receives ACTION_CONFIGURATION_CHANGED broadcasts.
 *
 */
final class ConfigChangeReceiver2 extends BroadcastReceiver
{
    private DeviceListActivity activity;

    private ConfigChangeReceiver2(DeviceListActivity deviceListActivity)
    {
        this.activity = deviceListActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // A null intent or any other action is ignored, so the dialog is resized only for
        // configuration changes.
        if (intent != null && Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction()))
        {
            DeviceListActivity.LOG.d("DeviceListActivity", "ACTION_CONFIGURATION_CHANGED, orientation: "
                + activity.mContext.getResources().getConfiguration().orientation + ", fontScale: "
                + activity.mContext.getResources().getConfiguration().fontScale);

            // resize the dialog for the current orientation
            UtilTools.setDialogLayoutSize(activity.contentDialog,
                activity.mContext.getResources().getConfiguration().orientation, 0.75);
        }
    }

    ConfigChangeReceiver2(DeviceListActivity tmpActivity, byte other)
    {
        this(tmpActivity);
    }
}
