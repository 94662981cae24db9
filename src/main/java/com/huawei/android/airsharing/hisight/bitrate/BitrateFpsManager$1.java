package com.huawei.android.airsharing.hisight.bitrate;

import android.os.Bundle;

import com.huawei.android.app.IHwActivityNotifierEx;

final class BitrateFpsManager$1 extends IHwActivityNotifierEx {
    private BitrateFpsManager manager;

    BitrateFpsManager$1(BitrateFpsManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * Called by the activity manager. The package name is handed to the handler thread as message
     * 107.
     */
    public final void call(Bundle extras) {
        if(extras == null) {
            BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "AMS callback, extras is null");
            return;
        }

        // A missing toPackage arrives as null and is dropped by the handler's instanceof check.
        this.manager.handler.sendMessage(this.manager.handler.obtainMessage(107, extras.getString("toPackage")));
    }
}
