/*
 * Counts down PlayerSourceManager's countDownLatch when a network-state broadcast reports state
 * 101 or 401, releasing any thread awaiting that latch.
 */
package com.huawei.android.airsharing.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.android.airsharing.looper.Utils;

final class NetworkStateReceiver
extends BroadcastReceiver {
    private PlayerSourceManager manager;
    private static final String NETWORKMGR_NET_STATE_ACTIONFLAG = "NETWORKMGR_NET_STATE_ACTIONFLAG";
    private static final String NETWORKMGR_NET_EXTRA_INFO_STATE = "NETWORKMGR_NET_EXTRA_INFO_STATE";

    private NetworkStateReceiver(PlayerSourceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (NETWORKMGR_NET_STATE_ACTIONFLAG.equals(action)) {
            // A missing extra yields -1, which matches neither accepted state.
            int intExtraSafe = Utils.getIntExtraSafe(intent, NETWORKMGR_NET_EXTRA_INFO_STATE, -1);
            // The latch is checked for null, so a broadcast when no latch is set is ignored.
            if ((intExtraSafe == 101 || intExtraSafe == 401) && this.manager.countDownLatch != null) {
                this.manager.countDownLatch.countDown();
            }
        }
    }

    /**
     * The byte argument is ignored; this constructor only gives package access to the private one.
     */
    NetworkStateReceiver(PlayerSourceManager playerSourceManager, byte ignored) {
        this(playerSourceManager);
    }
}
