/*
 * An open channel that returns its Request and writes bytes; handles(RtpPacket) answers false
 * unless overridden.
 */
package com.huawei.android.airsharing.hisight.channel;

import com.huawei.android.airsharing.hisight.bitrate.RtpPacket;

public interface Channel {
    Request getRequest();

    boolean write(byte[] data);

    default boolean handles(RtpPacket packet) {
        return false;
    }
}
