package com.huawei.android.airsharing.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ACTION_LOCALE_CHANGED for PlayerService, which registers it in onCreate, and asks the
 * service to rebuild its notification in the new language.
 */
final class LocaleReceiver extends BroadcastReceiver {
    private PlayerService service;

    LocaleReceiver(PlayerService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        PlayerService.sLog.d("PlayerService", "LocaleReceiver onReceive");
        PlayerService.handleLocaleChange(this.service);
    }
}
