/*
 * Runs on the manager's HandlerThread and maps each message code to one manager method, passing
 * arg1 or obj. Codes 101 to 107, except 103, are handled, and any other code is logged. Because
 * one looper serves them all, the service retries, thermal, queue, battery and app-switch steps
 * never overlap.
 */
package com.huawei.android.airsharing.hisight.bitrate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class BitrateHandler extends Handler {
    private BitrateFpsManager manager;

    BitrateHandler(BitrateFpsManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch(msg.what) {
            case 101: {
                this.manager.checkSdkService(msg.arg1);
                break;
            }
            case 102: {
                this.manager.onThermalLevelChanged(msg.arg1);
                break;
            }
            case 104: {
                this.manager.solveSenderQueueFullEvent(msg.arg1);
                // Once each queue-full batch is counted, pinging starts on the PingTool.
                this.manager.pinger.startPing(10, 1000);
                break;
            }
            case 105: {
                this.manager.onSenderQueueEmpty();
                break;
            }
            case 106: {
                this.manager.checkBatteryInfo(msg.arg1);
                break;
            }
            case 107: {
                if(msg.obj instanceof String) {
                    this.manager.handleAppSwitch(((String)msg.obj));
                }

                break;
            }
            default: {
                BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "ERROR : unknown msg : " + msg.what);
                break;
            }
        }

    }
}
