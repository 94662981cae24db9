package com.huawei.android.airsharing.player;

import android.os.Handler;
import android.os.Message;

import com.huawei.android.airsharing.hisight.HiSightDevice;

/**
 * Created with no looper argument, so it runs on the creating thread. Codes: 0 applies for the
 * resource, 1 releases it, 2 broadcasts a HiSight device.
 */
final class PlayerSourceManager$1 extends Handler {
    private PlayerSourceManager owner;

    PlayerSourceManager$1(PlayerSourceManager manager) {
        super();
        this.owner = manager;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 0: {
                PlayerSourceManager.sLog.d("PlayerSourceManager", "mKitHandler APPLY_FOR_RESOURCE in");
                // Drops any queued 0 or 1 so that at most one renewal stays pending.
                this.owner.serviceCallbackHandler.removeMessages(0);
                this.owner.serviceCallbackHandler.removeMessages(1);
                if(!(this.owner.playerEngine == null || !this.owner.playerEngine.applyForResource())) {
                    // Applies again after 1680000 ms (28 minutes) for as long as applyForResource
                    // succeeds. A failure or a null engine ends the cycle.
                    this.owner.serviceCallbackHandler.sendEmptyMessageDelayed(0, 1680000);
                }
                break;
            }
            case 1: {
                PlayerSourceManager.sLog.d("PlayerSourceManager", "mKitHandler UNAPPLY_FOR_RESOURCE in");
                // Releasing also cancels any pending renewal.
                this.owner.serviceCallbackHandler.removeMessages(0);
                this.owner.serviceCallbackHandler.removeMessages(1);
                if(this.owner.playerEngine != null) {
                    this.owner.playerEngine.unapplyForResource();
                }
                break;
            }
            case 2: {
                PlayerSourceManager.sLog.d("PlayerSourceManager", "mKitHandler MSG_BROADCAST_TO_SMARTHOME in ");
                // Any other payload is ignored and leaves a queued message 2 in place.
                if(message.obj instanceof HiSightDevice) {
                    this.owner.serviceCallbackHandler.removeMessages(2);
                    PlayerSourceManager.sLog.i("PlayerSourceManager", "mKitHandler send MSG_BROADCAST_TO_SMARTHOME.");
                    PlayerSourceManager.broadcastToSmarthome(this.owner.mContext, ((HiSightDevice)message.obj));
                }
                break;
            }
        }
    }
}
