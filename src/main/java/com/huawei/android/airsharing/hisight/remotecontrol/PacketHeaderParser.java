/*
 * Reads the first four bytes of a remote-control packet header into fields that the getters expose
 * afterwards. parseHeader must therefore be called first, and each call overwrites the previous
 * result.
 */
package com.huawei.android.airsharing.hisight.remotecontrol;

import android.util.Log;

/**
 * 解析packet头
 *
 */
public final class PacketHeaderParser {

    private int packetType;

    private int opCode;

    private int payloadLength;

    private boolean hasExtension;

    private int headerLength;

    /**
     * 解析包头
     *
     * @param packet 包头信息
     * @return 包头长度，数据不足时返回0
     */
    final int parseHeader(byte[] packet) {
        // At least four bytes are needed; shorter input returns 0 and leaves the fields from the
        // previous parse in place.
        if (packet.length <= 3) {
            Log.w("HiSight-RemoteControl", "resolveNaked overflow, not expect go in");
            return 0;
        }
        // Top three bits of byte 0: for example, 0x20 gives 1 and 0xE0 gives 7, and only 0 passes
        // isVersionValid.
        packetType = (packet[0] >> 5) & 0x7;
        hasExtension = false;
        opCode = packet[1] & 0x7f;
        // Big-endian 16-bit length from bytes 2 and 3; for example, 0x01 0x02 gives 258. Masking
        // with 0xff stops sign extension.
        payloadLength = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
        headerLength = 10;
        return headerLength;
    }

    final boolean isVersionValid() {
        return packetType == 0;
    }

    final int getInputCategory() {
        return opCode;
    }

    final int getPayloadLength() {
        return payloadLength;
    }
}
