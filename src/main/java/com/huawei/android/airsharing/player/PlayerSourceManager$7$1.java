package com.huawei.android.airsharing.player;

import com.huawei.android.airsharing.util.ConditionWaiter;

final class PlayerSourceManager$7$1 extends ConditionWaiter {
    private PlayerSourceManager$7 owner;

    PlayerSourceManager$7$1(PlayerSourceManager$7 task) {
        super();
        this.owner = task;
    }

    /**
     * Ready once the DLNA player reports its device ready.
     */
    @Override
    public final boolean isReady() {
        return this.owner.owner.dlnaPlayer.isDeviceReady();
    }
}
