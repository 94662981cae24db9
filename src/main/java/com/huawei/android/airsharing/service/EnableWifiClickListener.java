/*
 * Handles the positive button of the dialog built in PlayerServiceHandler: it asks UtilTools to
 * turn on Bluetooth and Wi-Fi, then opens DeviceListActivity with an extra saying both are being
 * enabled.
 */
package com.huawei.android.airsharing.service;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.player.DeviceListActivity;

final class EnableWifiClickListener implements DialogInterface.OnClickListener {
    private Context context;

    EnableWifiClickListener(PlayerServiceHandler serverhandler, Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PlayerService.sLog.i("PlayerService", "enable Wifi and Bluetooth");
        UtilTools.enableBluetooth();
        UtilTools.enableWifi(this.context);
        Intent intent = new Intent(this.context, DeviceListActivity.class);
        intent.putExtra("airsharing.extra.EXTRA_WIFI_AND_BT_ENABLING", true);
        // 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK, required because the handler passes an
        // application context rather than an activity.
        intent.addFlags(0x10000000);
        this.context.startActivity(intent);
    }
}
