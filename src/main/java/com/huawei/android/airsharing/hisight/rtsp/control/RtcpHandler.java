/*
 * Runs RtcpController's timers and cross-thread requests on the controller's handler thread,
 * mapping each message code to a controller action. It resends pings and clock probes, reopens the
 * latency-notify gate, passes the averaged offset to the callback, and sends drop and latency
 * reports built from the message arguments. Every message is ignored while the controller's mState
 * is 0, that is, before connection or after closeSession.
 */
package com.huawei.android.airsharing.hisight.rtsp.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class RtcpHandler extends Handler
{
    private RtcpController owner = null;

    RtcpHandler(RtcpController control, Looper looper)
    {
        super(looper);
        this.owner = control;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (this.owner.mState == 0)
        {
            return;
        }

        switch (message.what)
        {
            case 12: // clock difference detect
                this.owner.sendClockDiff();
                break;
            case 10: // NOTIFY_UPDATE
                this.owner.sLog.i("HiSight-RTCP", "Handle message MSG_NOTIFY_UPDATE received.");
                this.owner.updateBitrate = true;
                break;
            case 11: // detect timeout: reset and send a new detect
                this.owner.detectSentTime = 0l;
                this.owner.sendDetect();
                break;
            case 3: // MSG_REDO_DETECT
                this.owner.sLog.i("HiSight-RTCP", "Handle message MSG_REDO_DETECT received.");
                this.owner.sendDetect();
                break;
            case 5: // MSG_OFFSET_DETECTED
                this.owner.sLog.i("HiSight-RTCP", "Handle message MSG_OFFSET_DETECTED " + ((Long) message.obj).longValue() + ", store" + this.owner.averageOffset);
                this.owner.callback.onOffsetDetected((Long) message.obj);
                break;
            case 2: // MSG_SEND_DROP_NUM
            {
                // arg1 is the packet count and arg2 the dropped count; a zero count is refused by
                // sendReceiveReport.
                int count = message.arg1;
                int drop = message.arg2;
                this.owner.sLog.i("HiSight-RTCP", "Handle message MSG_SEND_DROP_NUM received, count " + count + ", drop " + drop);
                this.owner.sendReceiveReport(count, drop);
                break;
            }
            case 1: // rtcp sum
                // The arguments are stored on the controller first, because processSendSum reads
                // them alongside the byte[] in obj.
                this.owner.latencyCount = message.arg1;
                this.owner.maxPacketLength = message.arg2;
                byte[] data = (byte[])(byte[]) message.obj;
                this.owner.processSendSum(data);
                break;
        }
    }
}
