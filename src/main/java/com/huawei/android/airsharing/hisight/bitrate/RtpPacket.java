/*
 * One RTP packet ready to send. RtpPacketizer.packetize builds it, and it stays in a SenderQueue
 * until take returns it.
 */
package com.huawei.android.airsharing.hisight.bitrate;

public final class RtpPacket {
    private byte[] data;
    private final int dataLength;
    private int sequenceNumber;
    /**
     * Holds packetize's first-packet flag, not the RTP marker bit inside data; SenderQueue.enqueue
     * uses it to start its depth check.
     */
    private boolean marker;
    /**
     * Set only on the last chunk of a video PES packet; together with keyFrame it marks where
     * SenderQueue.dropPackets stops keeping packets.
     */
    private boolean endOfFrame;
    private boolean keyFrame;
    private final long timestamp;

    RtpPacket(byte[] data, int sequenceNumber,
              boolean marker, boolean endOfFrame,
              boolean keyFrame, long timestamp) {
        this.data = data;
        // The length is taken once here, so a null array fails in the constructor.
        this.dataLength = data.length;

        this.sequenceNumber = sequenceNumber;
        this.marker = marker;
        this.endOfFrame = endOfFrame;
        this.keyFrame = keyFrame;
        this.timestamp = timestamp;
    }

    public final byte[] getData() {
        return data;
    }

    final int getDataLength() {
        return dataLength;
    }

    public final int getSequenceNumber() {
        return sequenceNumber;
    }

    public final boolean isMarker() {
        return marker;
    }

    public final boolean isEndOfFrame() {
        return endOfFrame;
    }

    public final boolean isKeyFrame() {
        return keyFrame;
    }

    public final long getTimestamp() {
        return timestamp;
    }
}
