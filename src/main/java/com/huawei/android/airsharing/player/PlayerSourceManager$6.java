package com.huawei.android.airsharing.player;

import android.os.SystemClock;

final class PlayerSourceManager$6 implements Runnable {
    private PlayerSourceManager owner;

    PlayerSourceManager$6(PlayerSourceManager manager) {
        super();
        this.owner = manager;
    }

    @Override
    public final void run() {
        int index = 1;
        int count = 5;
        int i = index;
        // Makes up to 5 checks 100 ms apart, about 500 ms in all. If never initialized, no
        // disconnect happens.
        while(i <= count) {
            PlayerSourceManager.sLog.d("PlayerSourceManager", "disconnectAsyDelayed " + i + ", mIsInit=" + this.owner.initialized);
            if(this.owner.initialized) {
                this.owner.disconnectSelf();
                break;
            }
            else {
                SystemClock.sleep(100);
                ++i;
                continue;
            }
        }
    }
}
