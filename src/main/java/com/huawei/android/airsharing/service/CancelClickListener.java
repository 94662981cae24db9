/*
 * Handles the dialog's negative button: it clears the handler's dialog reference and calls
 * UtilTools.notifyWirelessProjection with false.
 */
package com.huawei.android.airsharing.service;

import android.content.Context;
import android.content.DialogInterface;

import com.huawei.android.airsharing.authority.UtilTools;

final class CancelClickListener implements DialogInterface.OnClickListener {
    private PlayerServiceHandler serviceHandler;
    private Context context;

    CancelClickListener(PlayerServiceHandler serviceHandler, Context context) {
        this.serviceHandler = serviceHandler;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // With the reference cleared, the next show-dialog message builds a fresh dialog.
        serviceHandler.alertDialog = null;
        UtilTools.notifyWirelessProjection(this.context, false);
    }
}
