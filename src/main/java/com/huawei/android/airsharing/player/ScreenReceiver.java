/*
 * Reacts to user-switch, screen and Bluetooth broadcasts for PlayerSourceManager: a user switch
 * disconnects, screen off records the state and schedules a delayed engine exit, screen on or user
 * present resumes through handleScreenOn, and Bluetooth adapter state changes are forwarded.
 */
package com.huawei.android.airsharing.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.android.airsharing.reflect.ReflectIntent;

final class ScreenReceiver extends BroadcastReceiver {
    private PlayerSourceManager player;

    ScreenReceiver(PlayerSourceManager powerSourceMgr) {
        this.player = powerSourceMgr;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) {
            PlayerSourceManager.sLog.w("PlayerSourceManager", "MultiUserBroadcastReceiver onReceive error");
            return;
        }
        String strAction = intent.getAction();
        if (strAction != null) {
            if (strAction.equals(ReflectIntent.getIntentString("ACTION_USER_SWITCHED"))) {
                this.player.disconnectSelf();
            } else if (strAction.equals("android.intent.action.SCREEN_OFF")) {
                PlayerSourceManager.sLog.d("PlayerSourceManager", "ScreenBroadcastReceiver onReceive ACTION_SCREEN_OFF");
                this.player.screenOff = true;
                // No connected device gives 10000 ms (10 s); a connected device that is neither
                // Miracast nor a HiSight target gives 180000 ms (3 min); a Miracast or HiSight
                // connection gives 1800000 ms (30 min).
                int delay = !this.player.hasConnectedDevice() ? 10000 : !this.player.isMiracastDevice() && !this.player.isHiSightTarget() ? 180000 : 1800000;
                // exitCounter is reset before scheduling, so each screen-off starts counting from
                // 0.
                this.player.exitCounter = 0;
                this.player.scheduleExitEngineDelayed(100001, delay);
            } else if (strAction.equals("android.intent.action.USER_PRESENT")) {
                PlayerSourceManager.sLog.d("PlayerSourceManager", "ScreenBroadcastReceiver onReceive ACTION_USER_PRESENT");
                this.player.handleScreenOn();
            } else if (strAction.equals("android.intent.action.SCREEN_ON")) {
                PlayerSourceManager.sLog.d("PlayerSourceManager", "ScreenBroadcastReceiver onReceive ACTION_SCREEN_ON");
                // Screen-on is ignored while the keyguard is locked; the USER_PRESENT broadcast
                // after unlocking calls handleScreenOn instead.
                if (!this.player.isKeyguardLocked()) {
                    this.player.handleScreenOn();
                }
            } else if (strAction.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // A missing state extra is passed on as 0.
                this.player.handleBluetoothStateChanged(intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0));
            }
        }
    }
}
