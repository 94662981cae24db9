/*
 * Runs queued ping requests on the looper it was built with. Message 103 calls doPingOperate with
 * arg1 as the ping count and arg2 as the interval in milliseconds, so each ping runs to completion
 * on that thread before the next message is handled.
 */
package com.huawei.android.airsharing.hisight.ping;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class PingHandler extends Handler {
    private PingTool pingTool;

    PingHandler(PingTool pingTool, Looper looper) {
        super(looper);
        this.pingTool = pingTool;
    }

    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 103:
                this.pingTool.doPingOperate(msg.arg1, msg.arg2);
                break;
            default:
                PingTool.sLog.e("HiSight-T-PingTool", "ERROR : unknown msg : " + msg.what);
                break;
        }
    }
}
