/*
 * Drains RTP packets from a sender queue on its own thread and hands each packet to every added
 * channel. startSend starts that thread and stopSend ends it. A generation counter keeps an older
 * thread from running on after a stop followed by a new start. Channels can be added or removed
 * while frames flow.
 */
package com.huawei.android.airsharing.hisight.sender;

import android.os.Process;

import com.huawei.android.airsharing.hisight.channel.Channel;
import com.huawei.android.airsharing.hisight.channel.ChannelType;
import com.huawei.android.airsharing.hisight.channel.Protocol;
import com.huawei.android.airsharing.hisight.bitrate.HiSightSenderQueue;
import com.huawei.android.airsharing.hisight.bitrate.RtpPacket;
import com.huawei.android.airsharing.looper.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FrameSender {
    private static Logger sLog;
    private volatile boolean running;
    /**
     * Each startSend increments this. A send thread exits once its value no longer matches, even
     * if a newer start has set running to true again.
     */
    private volatile int generation;
    private RtpPacket pendingFrame;
    /**
     * A copy-on-write list, so each send loop iterates a snapshot, and a concurrent add or remove
     * never throws ConcurrentModificationException.
     */
    private final List channels;
    private ChannelType channelType;
    private Protocol protocol;
    private final HiSightSenderQueue frameSource;

    static {
        FrameSender.sLog = Logger.getInstance();
    }

    public FrameSender(HiSightSenderQueue sender, boolean isVideo) {
        this.running = false;
        this.pendingFrame = null;
        this.channels = new CopyOnWriteArrayList();
        this.channelType = null;
        this.protocol = null;
        FrameSender.sLog.i("HiSight-M-Sender", "HiSightSender Constructor in, isVideo " + isVideo);
        this.frameSource = sender;
    }

    public final void addChannel(Channel channel) {
        FrameSender.sLog.i("HiSight-M-Sender", "setChannel in");
        // Type and protocol come from the latest channel added. They are used only in the thread
        // name and in logs.
        this.channelType = channel.getRequest().getChannelType();
        this.protocol = channel.getRequest().getProtocol();
        this.channels.add(channel);
    }

    public final void removeChannel(Channel channel) {
        FrameSender.sLog.i("HiSight-M-Sender", "removeChannel in" + channel);
        this.channels.remove(channel);
    }

    public final void startSend() {
        FrameSender.sLog.i("HiSight-M-Sender", "startSend in");
        if(!this.running) {
            this.running = true;
            final int current = ++this.generation;
            new Thread(() -> {
                try {
                    // If raising the priority fails, the failure is logged and the loop still runs
                    // at the default priority.
                    Process.setThreadPriority(-15);
                }
                catch(SecurityException | IllegalArgumentException e) {
                    FrameSender.sLog.e("HiSight-M-Sender", "ERROR : startSenderThread, setThreadPriority Exception : " + e.toString());
                }

                while(this.running && current == this.generation) {
                    this.sendFrame();
                }

                FrameSender.sLog.i("HiSight-M-Sender", "startSenderThread, send thread exit.");
            }, "HiSightSender" + this.channelType).start();
        }
    }

    /**
     * The send thread calls this in a tight loop. If take() yields null, nothing is sent and the
     * loop calls again at once. Otherwise the packet stays in pendingFrame until every channel has
     * handled it, and is then cleared.
     */
    private synchronized void sendFrame() {
        if(this.pendingFrame == null) {
            this.pendingFrame = this.frameSource.take();
        }

        if(this.pendingFrame != null) {
            byte[] message = this.pendingFrame.getData();
            int seq = this.pendingFrame.getSequenceNumber();
            int length = message.length;
            FrameSender.sLog.trace("HiSight-M-Sender", "[" + this.channelType + "] " + this.protocol + " send frame, SequenceNumber= " + seq + ", frameLength is: " + length);

            for(Object item : this.channels) {
                ((Channel)item).handles(this.pendingFrame);
            }

            FrameSender.sLog.trace("HiSight-M-Sender", "[" + this.channelType + "] " + this.protocol + " send frame done, frameLength is: " + length);
            this.pendingFrame = null;
        }
    }

    /**
     * Only clears the flag; the thread exits after its current sendFrame returns.
     */
    public final void stopSend() {
        this.running = false;
    }
}
