/*
 * Turns encoded audio and video frames into RTP packets and feeds them to a HiSightSenderQueue.
 * The static builders produce the pieces: buildPesPacket wraps a frame in a PES header with a 90
 * kHz timestamp, buildExpandHead serializes an RtpExpandHeadInfo into a 24-byte block, and
 * buildRtpPacket makes the 12-byte RTP header followed by that block. packetize then splits the
 * PES packet into chunks of at most 65500 bytes, header included. It stamps each chunk with the
 * instance's audio or video sequence number and enqueues it. encrypt is a separate step that
 * returns its input unchanged when encryption is off.
 */
package com.huawei.android.airsharing.hisight.bitrate;

import android.os.SystemClock;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.hisight.ping.TraceHelper;
import com.huawei.android.airsharing.looper.Logger;

import java.security.SecureRandom;

public final class RtpPacketizer {
    /**
     * Static, so one random synchronization source id is shared by every instance in the process
     * and written into bytes 8 to 11 of every header.
     */
    private static final int ssrc = new SecureRandom().nextInt();
    private static Logger sLog = Logger.getInstance();
    /**
     * Audio and video counters start at independent random points in 0..64999 and wrap at 65000,
     * not at the 16-bit limit.
     */
    private int videoSequenceNumber = new SecureRandom().nextInt(65000);
    private int audioSequenceNumber = new SecureRandom().nextInt(65000);
    private HiSightSenderQueue sender = null;
    /**
     * Per-call state of packetize: firstPacket stays true only until the first chunk is queued,
     * and endOfFrame becomes true only for the last video chunk.
     */
    private boolean firstPacket = false;
    private boolean endOfFrame = false;
    private boolean encrypt;
    private final int algorithmId;
    private byte[] mSessionKeys;

    public RtpPacketizer(HiSightSenderQueue sender, boolean encrypt, int algorithmId, byte[] mSessionKeys) {
        sLog.d("HiSight-M-RtpPacketizer", "RtpPacketizer");
        // A null queue is only logged; packetize then returns false instead of enqueuing.
        if (sender != null) {
            this.sender = sender;
        } else {
            sLog.e("HiSight-M-RtpPacketizer", "ERROR : RtpPacketizer with null HiSightSenderQueue");
        }
        this.encrypt = encrypt;
        this.algorithmId = algorithmId;
        // A null key is also only logged; with encryption on, encrypt then yields an empty array.
        if (mSessionKeys != null) {
            this.mSessionKeys = mSessionKeys;
            sLog.d("HiSight-M-RtpPacketizer", "RtpDepacketizer set session key");
        } else {
            sLog.e("HiSight-M-RtpPacketizer", "ERROR : RtpDepacketizer with null mSessionKeys");
        }
    }

    // encrypt packet data when encryption is enabled
    public final byte[] encrypt(byte[] data) {
        // With encryption off, the input array itself is returned. Otherwise the result is the
        // encrypted bytes, or an empty array when the algorithm id is not positive, the key is
        // missing or encryption returns nothing, so callers can test for length 0.
        if (encrypt) {
            // do encrypt flow
            if (algorithmId <= 0 || mSessionKeys == null) {
                sLog.e("HiSight-M-RtpPacketizer", "ERROR : mAlgorithmId is less than 0, or session key is null");
                data = new byte[0];
            } else {
                data = ApiUtil.encrypt(algorithmId, data, mSessionKeys);
                if (data.length == 0) {
                    sLog.e("HiSight-M-RtpPacketizer", "ERROR : encrypt fail");
                    data = new byte[0];
                }
            }
        }
        return data;
    }

    /**
     * Output is a 14-byte header followed by the whole frame; a null or empty frame gives an empty
     * array.
     */
    public static byte[] buildPesPacket(int streamType, byte[] streamId, long pts, byte[] esFrame)
            throws IndexOutOfBoundsException {
        if (esFrame == null || esFrame.length == 0) {
            sLog.d("HiSight-M-RtpPacketizer", "esFrame is null");
            return new byte[0];
        }

        byte[] data;
        data = new byte[14 + esFrame.length];

        // set start code prefix, 3 bytes
        System.arraycopy(toBigEndian(1, 3), 0, data, 0, 3);
        // set stream id, 1 byte
        data[3] = (byte) (streamType & 0xff);
        // set PES packet length, 2 bytes
        int pesPacketLength = 8 + esFrame.length;

        // The length counts the bytes after this field, 8 header bytes plus the frame. It has only
        // 16 bits, so a frame of 65528 bytes or more gets 0, which PES uses for an unbounded
        // length; for example, 100000 bytes gives 100008, written as 0.
        pesPacketLength = (pesPacketLength >= 0x10000) ? 0 : pesPacketLength;

        System.arraycopy(toBigEndian(pesPacketLength, 2), 0, data, 4, 2);

        // set Flags: 2 bytes: 0x84 0x80
        data[6] = -124;
        data[7] = -128;

        // Count of header bytes that follow, matching the five PTS bytes written next.
        data[8] = 5;

        // encode PTS, 5 bytes
        System.arraycopy(encodePts(pts, 5), 0, data, 9, 5);

        // The frame starts at offset 14: 3 start-code bytes, 1 stream id byte, 2 length bytes, 3
        // flag and count bytes, then 5 PTS bytes.
        System.arraycopy(esFrame, 0, data, 14, esFrame.length);

        if (esFrame.length + 14 != data.length) {
            data = new byte[0];

            sLog.e("HiSight-M-RtpPacketizer", "ERROR : pesPacketizer, maybe we have some error");
        }
        return data;
    }

    /**
     * Returns 24 bytes: a 4-byte base head whose second field, 20, counts the bytes after it, then
     * four 4-byte sub heads and a 4-byte frame id. A null input gives an empty array.
     */
    public static byte[] buildExpandHead(RtpExpandHeadInfo hwRtpExpandHead) throws IndexOutOfBoundsException {
        if (hwRtpExpandHead == null) {
            sLog.d("HiSight-M-RtpPacketizer", "hwRtpExpandHead is null.");
            return new byte[0];
        }

        byte[] data = new byte[24]; // 4byte*6

        // base head
        System.arraycopy(toBigEndian(1, 2), 0, data, 0, 2);
        System.arraycopy(toBigEndian(20, 2), 0, data, 2, 2);

        // sub head 0 : 4-7 bytes
        System.arraycopy(toBigEndian(4097, 3), 0, data, 4, 3);
        data[7] = 3;

        // sub head 1 : 8-11 bytes
        System.arraycopy(toBigEndian(hwRtpExpandHead.getProfileId(), 2), 0, data, 8, 2);
        System.arraycopy(toBigEndian(8, 2), 0, data, 10, 2);

        // sub head 2 : 12-15 bytes
        // rotation
        int hwRtpExpandHeadRotation = hwRtpExpandHead.getRotation();
        // Rotation is one-hot in the high nibble of byte 12: 0 sets bit 7, 1 sets bit 6, 2 sets
        // bit 5 and 3 sets bit 4.
        switch (hwRtpExpandHeadRotation) {
            case 0:
                data[12] = (byte) (0x1 << 7);
                break;
            case 1:
                data[12] = (byte) (0x1 << 6);
                break;
            case 2:
                data[12] = (byte) (0x1 << 5);
                break;
            case 3:
                data[12] = (byte) (0x1 << 4);
                break;
            default:
                // unsupported rotation falls back to rotation 0
                data[12] = (byte) (0x1 << 7);
                sLog.d("HiSight-M-RtpPacketizer", "not support rotation: ." + hwRtpExpandHeadRotation);
                break;
        }

        // mirror
        int mHwRtpExpandHeadMirrorIsMirror;
        if (hwRtpExpandHead.isMirror()) {
            mHwRtpExpandHeadMirrorIsMirror = 1;
        } else {
            mHwRtpExpandHeadMirrorIsMirror = 0;
        }
        // The mirror value is 1 or 2 shifted left by two, so bits 2 and 3 hold 4 when not mirrored
        // and 8 when mirrored; rotation 1 with mirror gives 0x40 | 0x08 = 0x48.
        data[12] |= (mHwRtpExpandHeadMirrorIsMirror + 1) << 2;

        // display mode
        switch (hwRtpExpandHead.getDisplayMode()) {
            // Modes 1 to 4 become the mode shifted into the top three bits of byte 13 (mode << 5,
            // so 3 gives 96); bytes 14 and 15 stay 0.
            case 1:
                data[13] = 32;
                break;
            case 2:
                data[13] = 64;
                break;
            case 3:
                data[13] = 96;
                break;
            case 4:
                data[13] = (byte) 128;
                break;
            default:
                data[13] = 0;
                break;
        }

        // sub head 3 : 16-19 bytes
        int hwRtpExpandHeadImageWidth = hwRtpExpandHead.getWidth();
        int hwRtpExpandHeadImageHeight = hwRtpExpandHead.getHeight();
        // Only the low 16 bits are kept, so a width of 1920 becomes 0x07 0x80.
        System.arraycopy(toBigEndian(hwRtpExpandHeadImageWidth, 2), 0, data, 16, 2);
        System.arraycopy(toBigEndian(hwRtpExpandHeadImageHeight, 2), 0, data, 18, 2);

        // frame id:20-23 bytes
        System.arraycopy(toBigEndian(hwRtpExpandHead.getFrameId(), 4), 0, data, 20, 4);

        return data;
    }

    // encode pts time from uint64 mPtsTime
    private static byte[] encodePts(long pts, int encodeLength) {
        // Non-positive timestamps are replaced by the current uptime in microseconds, so the input
        // is taken as microseconds; for example, 1,000,000 becomes 90,000 ticks after the
        // conversion below.
        long pts0 = pts;
        if (pts <= 0) {
            sLog.d("HiSight-M-RtpPacketizer", "mPtsTime is illegal, use uptimeMillis");
            // change msec to usec
            pts0 = SystemClock.uptimeMillis() * 1000L;
        }

        // convert usec to the 90 kHz clock
        pts0 = (long) (pts0 * 0.09);

        byte[] ptsResult = new byte[0];

        // The 5-byte form spreads up to 33 bits: bits 30-32 go into byte 0, bits 15-29 into bytes
        // 1-2 and bits 0-14 into bytes 3-4. The low bit of bytes 0, 2 and 4 is set to 1, and
        // higher bits are dropped.
        if (encodeLength == 5) {
            ptsResult = new byte[5];
            ptsResult[0] = (byte) ((0x21 | ((pts0 >> 30) & 0x07) << 1));
            ptsResult[1] = (byte) ((pts0 >> 22) & 0xFF);
            ptsResult[2] = (byte) (0x01 | ((pts0 >> 15) & 0x7F) << 1);
            ptsResult[3] = (byte) ((pts0 >> 7) & 0xFF);
            ptsResult[4] = (byte) (0x01 | (pts0 & 0x7F) << 1);
        } else if (encodeLength == 4) {
            // The 4-byte form, used in the RTP header, keeps the low 32 bits of the tick count.
            ptsResult = toBigEndian((int) pts0, 4);
        }

        return ptsResult;
    }

    /**
     * Writes the low length bytes of src, most significant first; for example, 4097 with length 3
     * gives 0x00 0x10 0x01. A length outside 1 to 4 gives an empty array.
     */
    private static byte[] toBigEndian(int src, int length) {
        byte[] b = null;
        switch (length) {
            case 1:
                b = new byte[1];
                b[0] = (byte) (src & 0xFF);
                break;
            case 2:
                b = new byte[2];
                b[0] = (byte) ((src >> 8) & 0xFF);
                b[1] = (byte) (src & 0xFF);
                break;
            case 3:
                b = new byte[3];
                b[0] = (byte) ((src >> 16) & 0xFF);
                b[1] = (byte) ((src >> 8) & 0xFF);
                b[2] = (byte) (src & 0xFF);
                break;
            case 4:
                b = new byte[4];
                b[0] = (byte) ((src >> 24) & 0xFF);
                b[1] = (byte) ((src >> 16) & 0xFF);
                b[2] = (byte) ((src >> 8) & 0xFF);
                b[3] = (byte) ((src >> 0) & 0xFF);
                break;
            default:
                b = new byte[0];
                break;
        }

        return b;
    }

    /**
     * Builds the 12-byte RTP header, with the expand head copied right after it when one is given.
     * Bytes 2 and 3 stay 0 because packetize writes the sequence number there.
     */
    public static byte[] buildRtpPacket(int streamType, long pts, int[] csrcs, byte[] expandHead) {
        byte[] result;
        int csrcCount = 0;
        int csrcIndex = 0;

        // RTP检测扩展 packet中Expand Head是否存在
        boolean rtpXEnder = (expandHead != null && expandHead.length != 0);
        int resultLength = 12;
        if (rtpXEnder) {
            // csrcCount holds the expand head's byte length, so a 24-byte head gives a 36-byte
            // result.
            csrcCount = expandHead.length;
            resultLength = resultLength + csrcCount;
        }

        // Byte 0 becomes 0x90 instead of 0x80 when an expand head follows, setting the RTP
        // extension bit.
        result = new byte[resultLength];

        // 0x80 所有的RTP承载的负载信息，都必须要有RTP的版本号与RTP的负载类型
        result[0] = (byte) (0x80 | (rtpXEnder ? 1 : 0) << 4); // the byte 0;
        int streamTypecode;
        // Stream types map to payload type codes; any unlisted type gets 0.
        switch (streamType) {
            case 27: // H.264
                streamTypecode = 96;
                break;
            case 15: // AAC
                streamTypecode = 97;
                break;
            case 131:
                streamTypecode = 98;
                break;
            default:
                streamTypecode = 0;
                break;
        }
        // The marker bit is the high bit of this byte; packetize ORs it in later on selected
        // chunks.
        result[1] = (byte) (streamTypecode); // the byte 1

        // the byte 2 and 3: just skip
        System.arraycopy(encodePts(pts, 4), 0, result, 4, 4);

        // write 8-11 bytes
        System.arraycopy(toBigEndian(ssrc, 4), 0, result, 8, 4);
        csrcIndex = 12;

        // write the expand head
        if (csrcCount != 0) {
            System.arraycopy(expandHead, 0, result, csrcIndex, expandHead.length);
            csrcIndex = resultLength;
        }
        if (csrcIndex != resultLength) {
            sLog.d("HiSight-M-RtpPacketizer", "rtpPacketizer, maybe we have some error");
            result = new byte[0];
        }
        return result;
    }

    /**
     * Splits pesPacket into RTP packets that each start with a copy of rtpHeader and carry at most
     * 65500 minus the header length in payload bytes, enqueued in order. It returns false for
     * empty inputs, a header of 65500 bytes or more, or a missing queue, and true once every chunk
     * is queued. Example: a 36-byte header and a 100000-byte PES give chunks of 65464 and 34536
     * bytes.
     */
    public final boolean packetize(
            byte[] rtpHeader, boolean isVideo,
            byte[] pesPacket, boolean firstPacket,
            boolean keyFrame, long timestamp) throws IndexOutOfBoundsException {
        if (rtpHeader == null || rtpHeader.length == 0) {
            sLog.d("HiSight-M-RtpPacketizer", "rtpPacketizer, rtpHeader is null ");
            return false;
        }

        if (pesPacket == null || pesPacket.length == 0) {
            sLog.d("HiSight-M-RtpPacketizer", "rtpPacketizer, pesPacket is null ");
            return false;
        }

        int rtpMaxLength = 65500; // UDP packet size
        int rtpPayloadMaxByteSize = rtpMaxLength - rtpHeader.length;
        if (rtpPayloadMaxByteSize <= 0) {
            sLog.d("HiSight-M-RtpPacketizer", "rtpPacketizer, no space for payload!");
            return false;
        }

        int rtpHeaderLen = rtpHeader.length;
        int pesLengthLeft = pesPacket.length;

        // Set first-packet flag for video and audio
        this.firstPacket = firstPacket;
        // Reset on each call so that only the final video chunk of this PES packet is flagged as
        // the end of the frame.
        this.endOfFrame = false;

        int offPes = 0;

        while (pesLengthLeft > 0) {
            int len = Math.min(pesLengthLeft, 65500 - rtpHeaderLen);
            byte[] data = new byte[rtpHeaderLen + len];

            // Set RTP header
            System.arraycopy(rtpHeader, 0, data, 0, rtpHeaderLen);
            System.arraycopy(pesPacket, offPes, data, rtpHeaderLen, len);

            if (isVideo) {
                TraceHelper.traceBegin("doRtpPacketizer, Video SequenceNumber is " + videoSequenceNumber);
                sLog.verbose("HiSight-M-RtpPacketizer", "video SequenceNumber = " + videoSequenceNumber);
                // Overwrites bytes 2 and 3 of the copied header with this chunk's number; the
                // counter then wraps from 64999 to 0.
                System.arraycopy(toBigEndian(videoSequenceNumber, 2), 0, data, 2, 2); // the byte 2 and 3
                videoSequenceNumber = (videoSequenceNumber + 1) % 65000;
                TraceHelper.traceEnd();
            } else {
                sLog.verbose("HiSight-M-RtpPacketizer", "audio SequenceNumber = " + audioSequenceNumber);
                System.arraycopy(toBigEndian(audioSequenceNumber, 2), 0, data, 2, 2); // the byte 2 and 3
                audioSequenceNumber = (audioSequenceNumber + 1) % 65000;
            }
            // mark the first audio packet
            if (pesLengthLeft == pesPacket.length && !isVideo) {
                data[1] |= 0x80; // set marker bit
            }

            offPes += len;
            pesLengthLeft -= len;

            // video frame ends, mark it
            if (pesLengthLeft <= 0 && isVideo) {
                data[1] |= 0x80; // set marker bit
                endOfFrame = true;
            }

            // Checked after the first chunk's sequence number was taken, so a missing queue still
            // advances the counter by one.
            if (sender == null) {
                return false;
            }
            // current sequenceNumber is send already, make it as last packet for receiver
            int lastSequenceNumber = (isVideo ? videoSequenceNumber : audioSequenceNumber);
            // Steps back from the already-advanced counter to the number just written; a counter
            // of 0 gives 64999.
            lastSequenceNumber = (lastSequenceNumber + 65000 - 1) % 65000;
            // The packet's marker flag receives firstPacket, not the marker bit written into data.
            sender.enqueue(new RtpPacket(
                       data,
                       lastSequenceNumber,
                       this.firstPacket,
                       this.endOfFrame,
                       keyFrame,
                       timestamp
                   ));
            // Only the first chunk of a call can carry the caller's first-packet flag.
            this.firstPacket = false;
        }

        return true;
    }
}
