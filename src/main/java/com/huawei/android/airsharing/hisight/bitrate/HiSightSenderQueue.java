/*
 * Contract for a packet queue between RtpPacketizer and a sending thread, plus constants that
 * every implementation shares.
 */
package com.huawei.android.airsharing.hisight.bitrate;

import com.huawei.android.airsharing.reflect.SystemPropUtil;

import java.util.concurrent.TimeUnit;

public interface HiSightSenderQueue {
    TimeUnit timeUnit = TimeUnit.MILLISECONDS;

    void enqueue(RtpPacket rtpPacket);

    RtpPacket take();

    void clear();

    void stop();

    /**
     * Read once from a system property when the interface is initialized; later property changes
     * have no effect.
     */
    boolean dropFrameEnabled = SystemPropUtil.getBoolean("debug.hisight.dropFrame", true);
}
