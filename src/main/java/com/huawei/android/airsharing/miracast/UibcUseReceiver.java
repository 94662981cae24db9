/*
 * Reacts to UIBC-use broadcasts by adding each reported count to the engine's running total. On
 * the first one or two uses, if the engine has not received its extra info, the user is notified.
 * The first notice on the device is a one-time dialog recorded in the global UIBC_USE setting, and
 * later notices are toasts. Either way the engine is marked as notified. The dialog reference is
 * kept so a showing dialog is not stacked and so the help link can dismiss it.
 */
package com.huawei.android.airsharing.miracast;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.player.HelpNotesActivity;

final class UibcUseReceiver extends BroadcastReceiver {
    /**
     * Holds the last created dialog; clearDialog resets it when OK is pressed.
     */
    AlertDialog dialog;
    final MiracastEngine engine;

    UibcUseReceiver(MiracastEngine miracastEngine, byte b) {
        this(miracastEngine);
    }

    private UibcUseReceiver(MiracastEngine miracastEngine) {
        this.engine = miracastEngine;
    }

    final void clearDialog() {
        this.dialog = null;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.huawei.hardware.display.action.WIFI_DISPLAY_UIBC_USE_INFO")) {
                int uibcUse = Utils.getIntExtraSafe(intent, "WIFI_DISPLAY_UIBC_USE_INFO", 0);
                // Counts accumulate across broadcasts: extras of 1 and then 1 bring the total to
                // 2.
                this.engine.uibcUse += uibcUse;
                MiracastEngine.sLog.debug("MiraCastEngine", "UibcUseReceiver, uibcUse = " + uibcUse + ", mUibcUse=" + this.engine.uibcUse);
                // The notice is given only while the total is exactly 1 or 2; from 3 upward
                // nothing is shown.
                if ((this.engine.uibcUse == 1 || this.engine.uibcUse == 2) && !this.engine.extraInfoReceived) {
                    if (Settings.Global.getInt(context.getContentResolver(), "UIBC_USE", 0) == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, this.engine.themeResId);
                        View inflate = LayoutInflater.from(new ContextThemeWrapper(context, R.style.UibcTheme)).inflate(R.layout.uibc_note_content_layout, null);
                        builder.setView(inflate);
                        TextView textView = (TextView) inflate.findViewById(R.id.uibc_note);
                        ((TextView) inflate.findViewById(R.id.uibc_help)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                Intent tent = new Intent(engine.mContext, HelpNotesActivity.class);
                                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                                // from the engine's context and not from an activity.
                                tent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                engine.mContext.startActivity(tent);
                                MiracastEngine.sLog.debug("MiraCastEngine", "UibcUseReceiver, onClick help");
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        builder.setPositiveButton(this.engine.mContext.getString(R.string.uibc_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                clearDialog();
                            }
                        });
                        // A new dialog is built only when none exists or the previous one is no
                        // longer showing, which avoids stacked dialogs.
                        if (this.dialog == null || !this.dialog.isShowing()) {
                            this.dialog = builder.create();
                            // Window type 2003 is the system-alert type, which lets the dialog
                            // appear without an activity window.
                            this.dialog.getWindow().setType(2003);
                            this.dialog.show();
                            // Orientation 2 is landscape, where the dialog is resized through
                            // UtilTools with a factor of 0.75.
                            if (this.engine.mContext.getResources().getConfiguration().orientation == 2) {
                                UtilTools.setDialogLayoutSize(this.dialog, 2, 0.75d);
                            }
                            textView.announceForAccessibility(textView.getText());
                        }
                        // The setting is written even when an existing dialog was still showing
                        // and no new one was created.
                        Settings.Global.putInt(context.getContentResolver(), "UIBC_USE", 1);
                    } else {
                        // Duration 1 is Toast.LENGTH_LONG.
                        Toast.makeText(this.engine.mContext, context.getResources().getString(R.string.uibc_toast), 1).show();
                    }
                    // The engine is marked as notified on both the dialog path and the toast path.
                    this.engine.setUibcNotified(true);
                }
            }
        }
    }
}
