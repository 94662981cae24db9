/*
 * Buffers RTP packets between a producer calling enqueue and a sender polling take, using one lock
 * with wait and notify. Each packet flagged as first of a frame triggers a depth check. In IPPP
 * mode, so does every 100th packet. The check reports the depth to a SendQueueListener as level 1,
 * 3 or 5, or reports an empty queue after ten empty readings. When the depth reaches the low
 * threshold and frame dropping is enabled, a flagged packet also trims the queue behind the first
 * complete key frame. clear and stop reset the buffered state.
 */
package com.huawei.android.airsharing.hisight.bitrate;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.dft.SenderEventReporter;
import com.huawei.android.airsharing.hisight.encoder.EncoderControl;
import com.huawei.android.airsharing.looper.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class SenderQueue implements HiSightSenderQueue {
    private static Logger sLog = Logger.getInstance();
    private final Object mLock = new Object();

    /**
     * Counts packets since the last periodic check; enqueue resets it at 100.
     */
    private final AtomicInteger packetCounter = new AtomicInteger(0);
    private final int fps;
    /**
     * Derived from fps: at 30 fps, medium is 15 and low is 7.
     */
    private final int mediumThreshold;
    private final int lowThreshold;
    /**
     * How long take waits on an empty queue: 10000 / fps ms, for example 333 at 30 fps, or 1000
     * when fps is not positive.
     */
    private final int waitMs;
    private final ArrayList packetQueue;
    /**
     * Timestamps of empty readings, bounded at 20; emptied after a report, by stop, and whenever a
     * reading finds packets.
     */
    private final LinkedBlockingQueue emptyEvents;
    private final String mediaName;
    private final boolean useVtpSender;
    private final boolean ipppMode;
    private final SendQueueListener listener;
    private final float iFrameInterval;
    /**
     * Starts at 0 and is only decremented, once per drop, so the drop report below runs on every
     * drop.
     */
    private int dropCounter = 0;

    public SenderQueue(int targetFps, SendQueueListener sendQueueListener,
                       float iFrameIntervalTime, boolean video, boolean isUseVtpSender) {
        sLog.i("HiSight-M-SenderQueue", "SenderQueue Constructor in, isVideo " + video + ", fps is " + targetFps
               + ", I-FrameInterval is " + iFrameIntervalTime);
        this.fps = targetFps;
        mediumThreshold = fps >> 1;
        lowThreshold = mediumThreshold >> 1;
        if (fps > 0) {
            waitMs = 10000 / fps;
        } else {
            waitMs = 1000;
        }
        this.packetQueue = new ArrayList<RtpPacket>(1200);
        this.emptyEvents = new LinkedBlockingQueue<Long>(20); // stores the empty-queue events
        this.listener = sendQueueListener;
        this.iFrameInterval = iFrameIntervalTime;

        // IPPP mode applies when the key-frame interval is 60 or more, or EncoderControl.isUnset
        // reports it as unset; enqueue then also checks the depth every 100 packets.
        ipppMode = ((iFrameInterval >= 60f) || EncoderControl.isUnset(iFrameInterval));

        mediaName = video ? "Video" : "Audio";

        useVtpSender = isUseVtpSender;

        sLog.i("HiSight-M-SenderQueue", "SenderQueue out, isVideo " + video + ", mIsUseVtpSender "
               + useVtpSender + ", IsIpppMode " + ipppMode);
    }

    public final void stop() {
        sLog.i("HiSight-M-SenderQueue", "stop in");
        clear();
        emptyEvents.clear();
    }

    public final void clear() {
        sLog.i("HiSight-M-SenderQueue", "clear in");
        synchronized (mLock) {
            packetQueue.clear();
        }
        packetCounter.set(0);
    }

    // keeps packets up to the end of the first key frame and drops the rest
    private void dropPackets() {
        synchronized (mLock) {
            boolean keyMode = false;
            for (Iterator iterator = packetQueue.iterator(); iterator.hasNext(); ) {
                RtpPacket packet = (RtpPacket) iterator.next();

                if (keyMode) {
                    iterator.remove();
                    continue;
                }

                // Uses & without short-circuit; once a key frame's last packet is seen, that
                // packet is kept and every later one is removed. If no queued packet has both
                // flags, nothing is removed, and audio packets never get endOfFrame from
                // packetize.
                keyMode = packet.isEndOfFrame() & packet.isKeyFrame();
            }
        }
    }

    public final void enqueue(RtpPacket currPacket) {
        // The check runs before the packet is added, so the measured size and any drop cover only
        // packets already queued, not the frame this packet starts.
        if (currPacket.isMarker()) {
            solveKeyFrame(false);
        }

        // In IPPP mode, where flagged packets can be rare, every 100th packet forces a check;
        // otherwise the counter is only reset.
        if (packetCounter.get() >= 100) {
            if (ipppMode) {
                solveKeyFrame(true);
            }
            packetCounter.set(0);
        }

        synchronized (mLock) {
            packetQueue.add(currPacket);
            sLog.verbose("HiSight-M-SenderQueue", "[" + mediaName + "] put Packet done,"
                    + " SenderQueueSize is " + packetQueue.size()
                    + ", currPacket size is " + currPacket.getDataLength());
            // Wakes a take that is waiting on the empty queue.
            mLock.notifyAll();
        }

        packetCounter.incrementAndGet();
    }

    private void solveKeyFrame(boolean isIpppFrame) {
        int queueSize;
        synchronized (mLock) {
            // The size is read once under the lock; the decisions below use this snapshot even if
            // the queue changes meanwhile.
            queueSize = packetQueue.size();
        }
        if (isIpppFrame) {
            sLog.i("HiSight-M-SenderQueue", "put in Frame with IpppMode, current SenderQueueSize is" + queueSize);
        } else {
            sLog.i("HiSight-M-SenderQueue", "put in Key Frame, current SenderQueueSize is" + queueSize);
        }

        if (listener == null) {
            sLog.e("HiSight-M-SenderQueue", "ERROR : solveKeyFrame, but SendQueueListener is null!");
            return;
        }

        // Empty readings are collected rather than reported at once: the offer waits at most 1 ms,
        // and onQueueEmpty fires on the tenth empty check in a row, after which the history is
        // cleared.
        if (queueSize == 0) {
            try {
                emptyEvents.offer(System.currentTimeMillis(), 1L, timeUnit);
            } catch (InterruptedException ie) {
                sLog.e("HiSight-M-SenderQueue",
                        "ERROR : SenderQueueEmptyEvent offer InterruptedException : " + ie.toString());
            }
            // report after getting the empty queue 10 times
            if (emptyEvents.size() >= 10) {
                listener.onQueueEmpty();
                emptyEvents.clear();
            }
        } else {
            emptyEvents.clear();

            // With fps 30, a depth of 5 reports level 1, 10 reports level 3 and 20 reports level
            // 5; only level 3 and 5 readings send the traffic report and may drop packets.
            if (queueSize < lowThreshold) {
                listener.onQueueLevel(1, queueSize);
            } else {
                // Report Traffic State
                DftManager.getInstance().reportVtpTraffic(useVtpSender ? 1 : 0);
                if (queueSize <= mediumThreshold) {
                    listener.onQueueLevel(3, queueSize);
                } else {
                    listener.onQueueLevel(5, queueSize);
                }

                if (dropFrameEnabled) {
                    // Periodic IPPP checks only report; only checks triggered by a flagged packet
                    // drop packets.
                    if (!isIpppFrame) {
                        sLog.e("HiSight-M-SenderQueue", "NOTICE : dropFrame, now SenderQueueSize is : " + queueSize);
                        dropPackets();
                        if (dropCounter <= 0) {
                            // Report Traffic State
                            DftManager.getInstance().reportVtpTraffic(3);
                            SenderEventReporter.reportDropFrame(queueSize);

                            DftManager.getInstance().reportCastPlusMisc(3, useVtpSender ? 1 : 0,
                                ("Video".equals(mediaName)) ? 1 : 0,
                                queueSize, 0);
                        }
                        dropCounter--;
                    }
                }
            }
        }
    }

    public final RtpPacket take() {
        RtpPacket currPacket = null;
        synchronized (mLock) {
            // Does not loop: after waiting, it returns null even if a packet arrived meanwhile, so
            // the caller must poll again.
            if (packetQueue.isEmpty()) {
                try {
                    mLock.wait(waitMs);
                } catch (InterruptedException ie) {
                    sLog.e("HiSight-M-SenderQueue", "ERROR : takeVideoPacket InterruptedException : " + ie.toString());
                }
            } else {
                sLog.verbose("HiSight-M-SenderQueue",
                        "[" + mediaName + "] take Packet in, SenderQueueSize is " + packetQueue.size());
                // Removes from the front, so packets leave in the order enqueue added them.
                currPacket = (RtpPacket) packetQueue.remove(0);
            }
        }
        return currPacket;
    }
}
