/*
 * Processes the player service's messages, chosen by msg.what 1 to 9: stopping the service,
 * showing, refreshing or hiding the foreground casting notification, scheduling or cancelling
 * delayed stops, and showing or dismissing a dialog offering to turn on Wi-Fi and Bluetooth. The
 * service is held only through a weak reference, so each step that needs it first checks get() for
 * null. State lives in PlayerService static fields: case 3 records the device name and two flags
 * for case 7 to replay, and mServiceStarted and mLanguageChanging decide whether startForeground
 * runs again.
 */
package com.huawei.android.airsharing.service;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.player.PlayerNotification;

import java.lang.ref.WeakReference;
import java.util.Locale;

final class PlayerServiceHandler extends Handler {
    /**
     * Package-visible so CancelClickListener can clear it; case 5 builds a new dialog only while
     * this is null or not showing.
     */
    AlertDialog alertDialog;
    private PlayerNotification notificationBuilder;
    /**
     * Weakly held, so get() may return null once the service is gone.
     */
    private WeakReference serviceRef;

    PlayerServiceHandler(PlayerService service) {
        super();
        serviceRef = new WeakReference(service);
        PlayerService service2 = (PlayerService) serviceRef.get();
        if (service2 == null) {
            PlayerService.sLog.e("PlayerService", "in ServiceHandler, service is null");
        } else {
            notificationBuilder = new PlayerNotification(service2.getApplicationContext());
            PlayerService.sLog.d("PlayerService", "create ServiceHandler");
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        Bundle data;
        String targetDevName;
        boolean noDisconnectButton;
        boolean isDlnaDevice = true;
        super.handleMessage(msg);
        PlayerService service;
        Context context;
        AlertDialog.Builder builder;
        int theme;
        switch (msg.what) {
            case 1:
                PlayerService.sLog.i("PlayerService", "MSG_STOP_SERVICE in");
                // Case 4 posts message 1 to mServerHandler with a five-minute delay and case 9
                // removes it; even when it fires, the service stops only if
                // PlayerService.shouldStopService agrees.
                if (PlayerService.shouldStopService()) {
                    service = (PlayerService) serviceRef.get();
                    if (service != null) {
                        PlayerService.sLog.d("PlayerService", "MSG_STOP_SERVICE called, stop self.");
                        service.stopSelf();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                PlayerService.sLog.d("PlayerService", "MSG_SOURCE_DISCONNECT in, Network error. MirrorShare is disconnected.");
                return;
            case 3:
                // Case 3, connected: both the Bundle and its device_name key are required; if
                // either is missing nothing is stored and no notification is shown.
                data = msg.getData();
                if (data == null) {
                    PlayerService.sLog.e("PlayerService", "MSG_SOURCE_CONNECTTED in, but unable to get Bundle");
                    return;
                }
                if (data.containsKey("device_name")) {
                    targetDevName = data.getString("device_name");
                } else {
                    PlayerService.sLog.e("PlayerService", "MSG_SOURCE_CONNECTTED in, but unable to get targetDevName");
                    return;
                }
                // A missing or zero short makes noDisconnectButton true; any other value, say 1,
                // makes it false. That flag becomes the bound argument of buildNotification.
                short showDisconnect = (short) 0;
                if (data.containsKey("notification_show_disconnect_button")) {
                    showDisconnect = data.getShort("notification_show_disconnect_button", (short) 0);
                }
                if (showDisconnect == (short) 0) {
                    noDisconnectButton = true;
                } else {
                    noDisconnectButton = false;
                }
                // Case 7 reads these statics back to rebuild the notification after a language
                // change.
                PlayerService.mCurrentLocale = targetDevName;
                PlayerService.mIsBound = noDisconnectButton;
                PlayerService.sLog.d("PlayerService", "MSG_SOURCE_CONNECTTED in");
                // isDlnaDevice becomes false unless the bundle carries true. Either way the value
                // is stored in PlayerService.mIsStopping before the notification is built.
                if (!(data.containsKey("isDlnaDevice") && data.getBoolean("isDlnaDevice"))) {
                    isDlnaDevice = false;
                    PlayerService.mIsStopping = isDlnaDevice;
                    showNotification(targetDevName, noDisconnectButton, PlayerService.mIsStopping);
                    return;
                }
                PlayerService.mIsStopping = isDlnaDevice;
                showNotification(targetDevName, noDisconnectButton, PlayerService.mIsStopping);
                return;
            case 4:
                PlayerService.sLog.i("PlayerService", "MSG_SOURCE_DISCONNECTTED in");
                PlayerService.sLog.i("PlayerService", "hideNotification in");
                // Case 4, disconnected: stopForeground(true) also removes the notification, and
                // both flags are reset so the next showNotification calls startForeground again.
                service = (PlayerService) serviceRef.get();
                if (service != null) {
                    PlayerService.sLog.i("PlayerService", "stopForeground");
                    service.stopForeground(true);
                }
                PlayerService.mServiceStarted = false;
                PlayerService.mLanguageChanging = false;
                // serverHandler is read under PlayerService.LOCK, so it cannot change between the
                // null check and its use.
                synchronized (PlayerService.LOCK) {
                    if (PlayerService.mServerHandler != null) {
                        // 5 * 60000 ms is 300000 ms, five minutes before message 1 is handled;
                        // case 9 removes it if it runs first.
                        PlayerService.mServerHandler.sendEmptyMessageDelayed(1, 5 * 60000);
                    } else {
                        PlayerService.sLog.e("PlayerService", "hideNotification in, but mServerHandler is null, unable to send MSG_STOP_DLNA_MIRROR_SERVICE");
                    }
                }
                return;
            case 5:
                PlayerService.sLog.d("PlayerService", "MSG_SHOW_DIALOG in");
                service = (PlayerService) serviceRef.get();
                if (service == null) {
                    PlayerService.sLog.e("PlayerService", "in msgShowDialog, service is null");
                    return;
                }
                context = service.getApplicationContext();
                // getIdentifier returns 0 when no such style exists, and a theme of 0 makes
                // AlertDialog.Builder use the context's default alert theme.
                theme = context.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
                builder = new AlertDialog.Builder(context,theme);
                // Title and message resources are format patterns whose arguments are the two
                // permission strings, formatted with Locale.ROOT so the result does not depend on
                // the device locale.
                builder.setTitle(String.format(Locale.ROOT,
                        context.getResources().getString(R.string.enable_wifi_bluetooth_dialog_title),
                        context.getResources().getString(R.string.notice_content_permisson2),
                        context.getResources().getString(R.string.notice_content_permission)));
                builder.setMessage(String.format(Locale.ROOT,
                        context.getResources().getString(R.string.enable_wifi_bluetooth_dialog_content),
                        context.getResources().getString(R.string.notice_content_permisson2),
                        context.getResources().getString(R.string.notice_content_permission)));
                builder.setPositiveButton(context.getString(R.string.open_wifi_confirm), new EnableWifiClickListener(this, context));
                builder.setNegativeButton(context.getString(R.string.cancel), new CancelClickListener(this, context));
                // At most one dialog shows at a time: a repeat message while one is showing
                // discards the new builder, while a dialog that is no longer showing is replaced.
                if (alertDialog == null || (!alertDialog.isShowing())) {
                    alertDialog = builder.create();
                    // 2003 = TYPE_SYSTEM_ALERT, the dialog is shown from a service
                    alertDialog.getWindow().setType(2003);
                    alertDialog.show();
                    return;
                }
                return;
            case 6:
                // Case 6 dismisses only a showing dialog and clears the reference; a dialog that
                // exists but is not showing is kept.
                if (alertDialog != null && alertDialog.isShowing()) {
                    PlayerService.sLog.d("PlayerService", "mSetNetworkDialog isShowing");
                    alertDialog.dismiss();
                    alertDialog = null;
                    return;
                }
                return;
            case 7:
                PlayerService.sLog.d("PlayerService", "MSG_LANGEUAGE_CHANGE in");
                // Case 7 replays the values stored by case 3; showNotification acts on it only
                // while mServiceStarted and mLanguageChanging are both true.
                showNotification(PlayerService.mCurrentLocale, PlayerService.mIsBound, PlayerService.mIsStopping);
                return;
            case 8:
                PlayerService.sLog.d("PlayerService", "MSG_STOP_DLNA_MIRROR_SERVICE received.");
                // Case 8 stops the engine through mManager with a null argument, and does nothing
                // when mManager is unset.
                if (PlayerService.mManager != null) {
                    PlayerService.mManager.getPlayerCore().stopEngine(null);
                    return;
                }
                return;
            case 9:
                // Case 9 cancels both pending stops, messages 1 and 8, under the same lock case 4
                // holds when posting.
                synchronized (PlayerService.LOCK) {
                    if (PlayerService.mServerHandler != null) {
                        PlayerService.mServerHandler.removeMessages(1);
                        PlayerService.mServerHandler.removeMessages(8);
                    } else {
                        PlayerService.sLog.e("PlayerService", "MSG_REMOVE_STOP_SERVICE in, but mServerHandler is null, unable to remove Messages");
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * startForeground runs in two cases: the first call while mServiceStarted is false, which then
     * sets it; or when already started with mLanguageChanging set, which is cleared first. Already
     * started with no language change does nothing, so repeated connect messages do not rebuild
     * the notification.
     */
    private void showNotification(String targetDevice, boolean bound, boolean isStopping) {
        PlayerService service;

        PlayerService.sLog.i("PlayerService", "showNotification in");
        if (PlayerService.mServiceStarted) {
            if (PlayerService.mLanguageChanging) {
                if (PlayerService.mServiceStarted) {
                    PlayerService.mLanguageChanging = false;
                    service = (PlayerService) serviceRef.get();
                    if (service == null) {
                        PlayerService.sLog.e("PlayerService", "service is null. mIsShowNotification = " + PlayerService.mServiceStarted);
                        return;
                    }
                    service.startForeground(R.drawable.ic_notify_cast_control,
                            this.notificationBuilder.buildNotification(targetDevice, bound, isStopping));
                    return;
                }
                return;
            }
            return;
        }
        service = (PlayerService) serviceRef.get();
        if (service == null) {
            PlayerService.sLog.e("PlayerService", "service is null. mIsShowNotification = " + PlayerService.mServiceStarted);
            return;
        }
        service.startForeground(R.drawable.ic_notify_cast_control,
                this.notificationBuilder.buildNotification(targetDevice, bound, isStopping));
        PlayerService.mServiceStarted = true;
    }
}
