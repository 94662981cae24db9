/*
 * Exchanges RTCP-style control packets over a NetSession to measure clock offset and round-trip
 * delay, report frame drops and latency, and pass the results to a PlaybackCallback. Every
 * outgoing packet comes from buildPacket as a fixed 44-byte layout, and processRtcp validates
 * incoming packets and dispatches on the type byte. Timers run as messages on a HandlerThread
 * through RtcpHandler, which reads and writes this class's package-private fields. Callers
 * construct the controller and then call startRtcp, which creates the handler and starts the
 * transport. Nothing is sent until onConnected sets mState to 1, and stop or a transport error
 * tears everything down through closeSession.
 */
package com.huawei.android.airsharing.hisight.rtsp.control;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.channel.ChannelCallback;
import com.huawei.android.airsharing.hisight.channel.DataCallback;
import com.huawei.android.airsharing.hisight.channel.Protocol;
import com.huawei.android.airsharing.hisight.rtsp.PlaybackCallback;
import com.huawei.android.airsharing.hisight.rtsp.netsession.NetSession;
import com.huawei.android.airsharing.hisight.rtsp.netsession.NetSessionListener;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.reflect.SystemPropUtil;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

public final class RtcpController
{
    /**
     * Read once when the class loads; when true, startRtcp returns before creating the handler
     * thread or starting the transport.
     */
    private static final boolean rtcpDisabled = SystemPropUtil.getBoolean("debug.hisight.rtcp.close", false);

    /**
     * In the 44-byte layout built by buildPacket, bytes 0-7 are the header (version byte, type,
     * 16-bit length, then the type again as 32 bits) and bytes 8-11 a four-letter magic, followed
     * by four big-endian longs at 12, 20, 28 and 36; the next two constants are used as the
     * offsets 20 and 28.
     */
    private static final int RTCP_PACKET_HEADER_LENGTH = 8;
    private static final int RTCP_PACKET_APP_LENGTH = 20;
    private static final int RTCP_PACKET_APP_DETECT_LENGTH = 28;
    private static final int RTCP_PACKET_APP_DFX_LENGTH = 28;

    /**
     * Width of each long field, and also the size of the shared scratch buffer.
     */
    private static final int RTCP_META_LENGTH = 8;

    /**
     * Offsets into the header: the type byte is at 1, the 16-bit big-endian length at 2-3 and the
     * 32-bit type copy at 4.
     */
    private static final int RTCP_META_PT = 1;
    private static final int RTCP_META_LEN = 2;
    private static final int RTCP_META_TYPE = 4;

    private static final int NUM_4           = 4;

    /**
     * Set by RtcpHandler from message arguments before processSendSum reads them; latencyCount is
     * the divisor for the average latency.
     */
    int latencyCount = 0;
    long sumLatency = 0l;
    long maxLatency = 0l;
    int maxPacketLength = 0;
    long sumPacketLength = 0l;
    long maxThroughput = 0l;
    /**
     * Uptime of the outstanding ping. Zero means no ping is pending, so sendDetect may send, and
     * processDetectReply rejects any reply that does not echo this value.
     */
    long detectSentTime = 0l;

    private long offsetSum = 0l;
    /**
     * Offset in ms from the last complete five-sample round; it is also the reference for picking
     * which sample to drop in the next round.
     */
    long averageOffset = 0l;
    private long delaySum = 0l;
    /**
     * Scratch space for every 8-byte field read; each parse copies into it and converts at once,
     * so its contents only mean something right after a copy.
     */
    byte buffer[] = new byte[RTCP_META_LENGTH];
    /**
     * Set true in the constructor. When true, connecting sends nothing and incoming pings and
     * diffs are echoed; when false, this side starts pings and computes offsets from the replies.
     */
    boolean server;
    boolean hicarMode = false;
    /**
     * Gate for onLatencyUpdated; it starts true so the first latency report is passed on.
     */
    boolean updateBitrate = true;
    private boolean sessionActive = false;
    /**
     * Clock offsets of the current ping round, stored as Integer and cleared after every five
     * samples.
     */
    private LinkedList offsetSamples = new LinkedList();

    /**
     * 0 until onConnected and again after closeSession; sendRtcp and RtcpHandler do nothing while
     * it is 0.
     */
    int mState = 0;
    private HandlerThread handlerThread;
    PlaybackCallback callback;
    Logger sLog = Logger.getInstance();
    private NetSession transport;
    Handler mHandler;

    public RtcpController(PlaybackCallback callback)
    {
        this.callback = callback;
        // These transport callbacks drive the controller: connecting enables sending, every
        // received packet goes to processRtcp, and any error closes the session.
        this.transport = new NetSession(new NetSessionListener()
        {
            @Override
            public void onConnected(Protocol protocol)
            {
                mState = 1;
                sLog.i("HiSight-RTCP", "On connected.");
                
                // Only the pinging side starts the ping round, the two-minute retry timer and the
                // wall-clock diff probe.
                if (server)
                    return;
                
                sLog.i("HiSight-RTCP", "Start send detect.");
                
                sendDetect();
                // Message 11 fires if no full round completes within 120 s; RtcpHandler then
                // clears detectSentTime and pings again.
                scheduleTimeout(11, 120000);
                sendClockDiff();
            }

            @Override
            public void onDataReceived(byte[] bytes)
            {
                processRtcp(bytes);
            }

            @Override
            public void onError(boolean channelError, String reason)
            {
                sLog.e("HiSight-RTCP", "On receive error received " + reason + " flag " + channelError);
                closeSession();
            }

            @Override
            public void onClosed(boolean normally)
            {
                sLog.i("HiSight-RTCP", "On closed received  flag " + normally);
            }
        }, false);
        this.server = true;
    }

    /**
     * mHandler is created before the transport starts, so the connection callback can schedule
     * timers on it. Device type 4 sets hicarMode, which selects the two-minute latency-notify
     * window.
     */
    public final void startRtcp(HiSightDevice device, int keyId)
    {
        if (rtcpDisabled)
        {
            sLog.e("HiSight-RTCP", "Rtcp closed by prop.");
            return;
        }
        handlerThread = new HandlerThread("RtcpController");
        handlerThread.start();
        mHandler = new RtcpHandler(this, handlerThread.getLooper());
        sessionActive = true;
        this.hicarMode = (device.getDeviceType() == 4);
        sLog.i("HiSight-RTCP", "Start as server " + this.server + ", hicar " + this.hicarMode);
        this.transport.start();
        this.transport.setKeyId(keyId);
    }
    
    public final ChannelCallback getChannel()
    {
        return transport.getChannelCallback();
    }
    
    public final DataCallback getChannelStatus()
    {
        return transport.getDataCallback();
    }

    public final void stop()
    {
        sLog.i("HiSight-RTCP", "Calling stop.");
        closeSession();
    }

    public static int getMaxSampleWindow()
    {
        return 100;
    }

    public static int getMinSampleCount()
    {
        return 20;
    }

    /**
     * Handles one ping reply. T1, T2 and T3 are read from the given offsets (12, 20 and 28 when
     * called from processRtcp), and T4 is the local uptime at receipt. A reply that does not echo
     * detectSentTime returns false and leaves the ping outstanding. Each accepted sample is queued
     * and another ping is sent until five are held; the averaged offset is then posted to the
     * handler as message 5.
     */
    private boolean processDetectReply(final byte[] responseData, final long T4, final int start1, final int start2, final int start3)
    {
        System.arraycopy(responseData, start1, buffer, 0, RTCP_META_LENGTH);
        final long T1 = NetSession.bytesToLong(buffer);

        if (detectSentTime != T1)
        {
            sLog.e("HiSight-RTCP", "Process detect fail, read T1 " + T1 + ", expect " + detectSentTime);
            return false;
        }

        System.arraycopy(responseData, start2, buffer, 0, RTCP_META_LENGTH);
        final long T2 = NetSession.bytesToLong(buffer);
        System.arraycopy(responseData, start3, buffer, 0, RTCP_META_LENGTH);
        final long T3 = NetSession.bytesToLong(buffer);

        sLog.i("HiSight-RTCP", "Send T1 " + detectSentTime + ",rcv T2 " + T2 + ",send T3 " + T3 + ",rcv T4 " + T4);
        // Clearing this lets the next sendDetect go out.
        detectSentTime = 0l;

        // round-trip delay and clock offset from the four timestamps
        final long clockDelay = ((T2 - T1) + (T4 - T3)) / 2;
        // With T1=1000, T2=1060, T3=1065 and T4=1025, T2-T1 is 60 and T4-T3 is -40, which gives a
        // delay of 10 and an offset of 50. The offset is the remote clock minus the local one when
        // both legs take equal time.
        final long clockOffset = ((T2 - T1) - (T4 - T3)) / 2;   

        // Stored narrowed to int, while offsetSum keeps the full long.
        offsetSamples.add((int) clockOffset);
        offsetSum += clockOffset;
        delaySum += clockDelay;
        final int j = offsetSamples.size();

        sLog.i("HiSight-RTCP", "Process detect: loop num " + j + " calc delay is " + clockDelay + ", offset is " + clockOffset);

        // With fewer than five samples, it pings again at once instead of waiting for a timer.
        if (j < 5)
        {
            sendDetect();
            return true;
        }
        // Finds the sample farthest from the previous average; on a tie the earliest one wins, and
        // if none differs, index 0 is dropped.
        long maxDiff = 0l;
        int index = 0;
        for (int i = 0; i < j; ++i)
        {
            final long curent = ((Integer) offsetSamples.get(i)).intValue();
            if (absDiff(curent, averageOffset) > maxDiff)
            {
                maxDiff = absDiff(curent, averageOffset);
                index = i;
            }
        }

        if (index >= j)
        {
            index = 0;
        }
        sLog.i("HiSight-RTCP", "Average offset drop " + offsetSamples.get(index) + ", from " + averageOffset + ", to " + (offsetSum - ((Integer) offsetSamples.get(index)).intValue()) / 4);
        // Drops that sample and averages the other four with integer division. For example,
        // samples 50, 52, 48, 51 and 90 against a previous average of 50 drop 90 and give (291 -
        // 90) / 4 = 50.
        averageOffset = (offsetSum - ((Integer) offsetSamples.get(index)).intValue()) / 4;

        // Resets the round so the next five pings start from empty.
        offsetSum = 0l;
        delaySum = 0l;
        offsetSamples.clear();
        final Long value = averageOffset;
        if (mHandler == null)
        {
            sLog.e("HiSight-RTCP", "sendMessage mHandler is null");
        }
        else
        {
            // The handler thread delivers the result to callback.onOffsetDetected.
            mHandler.obtainMessage(5, value).sendToTarget();
        }

        // Restarts the two-minute timer for the next round.
        scheduleTimeout(11, 120000);

        return true;
    }

    /**
     * Only one ping may be outstanding; a call made before the reply arrives or before the timeout
     * clears detectSentTime only logs. The ping carries the local uptime as field1, and the peer
     * echoes it back.
     */
    final void sendDetect()
    {
        if (detectSentTime != 0l)
        {
            sLog.e("HiSight-RTCP", "Error, already sent detect " + detectSentTime);
            return;
        }

        detectSentTime = (long) SystemClock.uptimeMillis();

        final byte[] packet = buildPacket(205, detectSentTime, 0, 0, 0);

        sLog.i("HiSight-RTCP", "Send detect at " + detectSentTime);
        sendRtcp(packet);
    }

    /**
     * Removes pending messages with the same code first, so repeated calls keep a single timer. It
     * does nothing before startRtcp creates the handler.
     */
    private void scheduleTimeout(final int command, final long time)
    {
        if (mHandler == null)
        {
            sLog.e("HiSight-RTCP", "scheduleDetect mHandler is null");
            return;
        }
        mHandler.removeMessages(command);
        mHandler.sendEmptyMessageDelayed(command, time);
    }

    /**
     * Decodes the four bytes at start as UTF-8 and compares them case-insensitively with magic.
     * Callers check the packet length first, because fewer than start + 4 bytes would throw
     * ArrayIndexOutOfBoundsException.
     */
    final boolean checkMagic(final byte[] data, final int start, final String magic)
    {
        final byte[] keyArray = { data[start + 0], data[start + 1], data[start + 2], data[start + 3] };
        final String key = new String(keyArray, StandardCharsets.UTF_8);

        sLog.i("HiSight-RTCP", "Process app, receive magic is " + key);

        if (!key.equalsIgnoreCase(magic))
        {
            sLog.e("HiSight-RTCP", "Process app fail，receive " + key + ", expect " + magic);

        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Builds the fixed 44-byte packet: 0x80 marks version 2 with no padding, byte 1 and bytes 4-7
     * carry the type, bytes 2-3 hold the byte length 44 (8 + 36), and then come the type's
     * four-letter magic and the four fields as big-endian longs. A type not listed in the switch
     * keeps the magic xxxx.
     */
    private static byte[] buildPacket(final int type, final long field1, final long field2, final long field3, final long field4)
    {
        String s = "xxxx";
        switch (type)
        {
            case 201: 
            {
                s = "recv";
                break;
            }
            case 204: 
            {
                s = "late";
                break;
            }
            case 205: 
            {
                s = "ping";
                break;
            } 
            case 207:
            {
                s = "diff";
                break;
            }
        }
        byte[] appArray = s.getBytes(StandardCharsets.UTF_8);
        byte data[] =  new byte[] { (byte) 0x80, (byte) type, 0,
                RTCP_PACKET_HEADER_LENGTH + 36, 
                (byte) (type >> 24), (byte) (type >> 16 & 0xff),
                (byte) (type >> 8 & 0xff), (byte) (type & 0xff),
                appArray[0], appArray[1], appArray[2], appArray[3],
                (byte) (field1 >> 56), (byte) (field1 >> 48 & 0xff),
                (byte) (field1 >> 40 & 0xff), (byte) (field1 >> 32 & 0xff),
                (byte) (field1 >> 24 & 0xff), (byte) (field1 >> 16 & 0xff),
                (byte) (field1 >> 8 & 0xff), (byte) (field1 & 0xff),
                (byte) (field2 >> 56), (byte) (field2 >> 48 & 0xff),
                (byte) (field2 >> 40 & 0xff), (byte) (field2 >> 32 & 0xff),
                (byte) (field2 >> 24 & 0xff), (byte) (field2 >> 16 & 0xff),
                (byte) (field2 >> 8 & 0xff), (byte) (field2 & 0xff),
                (byte) (field3 >> 56), (byte) (field3 >> 48 & 0xff),
                (byte) (field3 >> 40 & 0xff), (byte) (field3 >> 32 & 0xff),
                (byte) (field3 >> 24 & 0xff), (byte) (field3 >> 16 & 0xff),
                (byte) (field3 >> 8 & 0xff), (byte) ( field3 & 0xff),
                (byte) (field4 >> 56), (byte) (field4 >> 48 & 0xff),
                (byte) (field4 >> 40 & 0xff), (byte) (field4 >> 32 & 0xff),
                (byte) (field4 >> 24 & 0xff), (byte) (field4 >> 16 & 0xff),
                (byte) (field4 >> 8 & 0xff), (byte) (field4 & 0xff)
        };

        return data;
    }

    private static long absDiff(final long a, final long b)
    {
        return a > b ? (a - b) : (b - a);
    }

    /**
     * Sends only between onConnected and closeSession; at any other time the packet is dropped
     * with a log, so a timer that fires early loses its packet rather than queueing it.
     */
    final void sendRtcp(final byte[] sendData)
    {
        if (mState == 0 || !sessionActive)
        {
            sLog.e("HiSight-RTCP", "Send data failed for invalid state.");
            return;
        }
        if (!transport.sendData(sendData))
        {
            sLog.e("HiSight-RTCP", "Rtcp send data failed for error.");
        }
    }

    /**
     * Can run more than once. The transport is closed only on the first call while sessionActive,
     * and later calls just remove messages 10 and 11 and repeat quitSafely. quitSafely still lets
     * messages that are already due run, and RtcpHandler ignores them once mState is 0.
     */
    final void closeSession()
    {
        sLog.i("HiSight-RTCP", "Close socket at state " + mState + ",session active " + sessionActive);
        if (sessionActive)
        {
            sessionActive = false;
            mState = 0;
            transport.close();
        }
        if(mHandler != null)
        {
            mHandler.removeMessages(10);
            mHandler.removeMessages(11);
        }

        sLog.i("HiSight-RTCP", "Removing message and stop thread is " + (handlerThread != null));
        if (handlerThread != null)
        {
            boolean quitStatus = handlerThread.quitSafely();
            sLog.i("HiSight-RTCP", "Message thread quit return : " + quitStatus);
        }
    }

    /**
     * Packs count and drop as fields 1 and 2 of a recv packet. The peer computes drop / count and
     * rejects a count of zero or less, so such a count is not sent; for example, count 200 and
     * drop 5 give a rate of 0.025.
     */
    final void sendReceiveReport(final int count, final int drop)
    {
        if (count == 0)
        {
            sLog.e("HiSight-RTCP", "Send receive report failed for invalid param.");
            return;
        }
        sLog.i("HiSight-RTCP", "Send receive report count " + count + ", drop " + drop + ", rate " + ((double) drop / (double) count));
        final byte[] packet = buildPacket(201, count, drop, 0, 0);
        sendRtcp(packet);
    }

    /**
     * Reads four longs from a buffer laid out like a packet, at offsets 12, 20, 28 and 36: sum
     * latency, max latency, sum packet length and max throughput. latencyCount and maxPacketLength
     * come from the handler message instead.
     */
    final void processSendSum(final byte[] data)
    {
        System.arraycopy(data, RTCP_PACKET_HEADER_LENGTH + NUM_4, buffer, 0, RTCP_META_LENGTH);
        sumLatency = NetSession.bytesToLong(buffer);
        
        System.arraycopy(data, RTCP_PACKET_APP_LENGTH, buffer, 0, RTCP_META_LENGTH);
        maxLatency = NetSession.bytesToLong(buffer);
        
        System.arraycopy(data, RTCP_PACKET_APP_DETECT_LENGTH, buffer, 0, RTCP_META_LENGTH);
        sumPacketLength = NetSession.bytesToLong(buffer);
        
        System.arraycopy(data, RTCP_PACKET_HEADER_LENGTH + RTCP_PACKET_APP_DETECT_LENGTH, buffer, 0, RTCP_META_LENGTH);
        maxThroughput = NetSession.bytesToLong(buffer);

        sLog.i("HiSight-RTCP", "Parse MSG_SEND_SUM latency count is" + latencyCount
                            + ", sum latency is " + sumLatency
                            + ", max latency is " + maxLatency
                            + ", max packet length is " + maxPacketLength
                            + ", sum packet length is " + sumPacketLength
                            + ", max throughput is " + maxThroughput);
        // Both divisors used below must be non-zero.
        if (sumLatency == 0l || latencyCount == 0)
        {
            sLog.e("HiSight-RTCP", "Send app failed for invalid param.");
            return;
        }
        
        // For example, a sum latency of 500 over 10 samples gives an average of 50, and 100000
        // over that 500 gives an average throughput of 200.
        final long averageLatency = sumLatency / latencyCount;
        final long averageThroughput = sumPacketLength / sumLatency;
        // Sent as a late packet, which the peer's case 204 parses in the same field order.
        final byte[] packet = buildPacket(204, averageLatency, maxLatency, averageThroughput, maxThroughput);
        sLog.i("HiSight-RTCP", "Send report average latency is " + averageLatency + ", max latency " + maxLatency + ", average throughput " + averageThroughput + ", max throughput " + maxThroughput);
        sendRtcp(packet);
    }

    /**
     * A wall-clock probe, unlike the uptime-based ping, so the clock difference between the two
     * devices can be measured; the peer echoes it in case 207 with its own receive and send times.
     */
    final void sendClockDiff()
    {
        final long currentTime = System.currentTimeMillis();
        final byte[] packet = buildPacket(207, currentTime, 0, 0, 0);
        sLog.d("HiSight-RTCP", "Cast plus DFX sendClockDetect:" + currentTime);
        sendRtcp(packet);
    }

    /**
     * Validates a received packet and dispatches on byte 1. It returns false only for header
     * errors or an unknown type; a known type with a bad size or magic is logged and still returns
     * true.
     */
    private boolean processRtcp(final byte[] data)
    {
        final int lengthData = data.length;
        // Anything shorter than the 8-byte header cannot hold the fields checked next.
        if (lengthData < 8)
        {
            sLog.e("HiSight-RTCP", "Process rtcp error: length invalid");
            return false;
        }

        // The top two bits must be 2, as in 0x80.
        if ((data[0] & 0xff) >> 6 != 2)
        {
            sLog.e("HiSight-RTCP", "Process rtcp error: unsupported version.");
            return false;
        }

        // A packet with the padding bit set is rejected.
        if ((data[0] & 0x20) != 0)
        {
            sLog.e("HiSight-RTCP", "Process rtcp error: pad.");
            return false;
        }

        // Bytes 2-3 are a big-endian byte count, 44 for packets from buildPacket, and the received
        // array must be at least that long.
        final int length = ((data[RTCP_META_LEN] & 0xff) << 8) | (data[RTCP_META_LEN + 1] & 0xff);
        if (lengthData < length)
        {
            sLog.e("HiSight-RTCP", "Process rtcp error: length invalid short than header length.");
            return false;
        }

        sLog.i("HiSight-RTCP", "Process rtcp type is:" + (data[RTCP_META_PT] & 0xff));
        switch (data[RTCP_META_PT] & 0xff)
        {
            case 205: 
            {
                // Taken before any parsing so it is as close to arrival as possible; it serves as
                // T4 for a reply or T2 for an echo.
                final long startTime = SystemClock.uptimeMillis();

                // 36 bytes covers fields 1 to 3, which is all a ping reply needs.
                if (lengthData < RTCP_PACKET_HEADER_LENGTH + RTCP_PACKET_APP_DFX_LENGTH)
                {
                    sLog.e("HiSight-RTCP", "Process detect fail，size " + lengthData + ", expect size " + (RTCP_PACKET_HEADER_LENGTH + RTCP_PACKET_APP_DFX_LENGTH));
                }
                else if (checkMagic(data, RTCP_PACKET_HEADER_LENGTH, "ping"))
                {
                    // The pinging side treats the packet as a reply, and the other side echoes it.
                    if (!server)
                    {
                        processDetectReply(data, startTime, RTCP_PACKET_HEADER_LENGTH + NUM_4, RTCP_PACKET_APP_LENGTH, RTCP_PACKET_APP_DETECT_LENGTH);
                        break;
                    }

                    // For the echo, field1 is the sender's T1, field2 this side's receive time and
                    // field3 its send time, which gives the peer all four timestamps for
                    // processDetectReply.
                    System.arraycopy(data, RTCP_PACKET_HEADER_LENGTH + NUM_4, buffer, 0, NUM_4 * 2);
                    final long detectTime = NetSession.bytesToLong(buffer);
                    sLog.i("HiSight-RTCP", "Process detect, loop detect sink T1 is " + detectTime + ", receive " + startTime + ", difference " + (detectTime - startTime));
                    sendRtcp(buildPacket(205, detectTime, startTime, (long) SystemClock.uptimeMillis(), 0));

                    break;
                }
                else
                {
                    sLog.e("HiSight-RTCP", "Process detect fail，expect ping.");
                }
                break;
            }
            case 201: 
            {
                // 28 bytes covers the count and drop fields.
                if (lengthData < RTCP_PACKET_HEADER_LENGTH + 20)
                {
                    sLog.e("HiSight-RTCP", "Process receive report fail, receive size " + lengthData + ", expect size is " + (RTCP_PACKET_HEADER_LENGTH + 20));
                }
                else if (!checkMagic(data, RTCP_PACKET_HEADER_LENGTH, "recv"))
                {
                    sLog.e("HiSight-RTCP", "Process receive report fail, expect receive magic byte.");
                }
                else
                {
                    System.arraycopy(data, RTCP_PACKET_HEADER_LENGTH + NUM_4, buffer, 0, RTCP_META_LENGTH);
                    final long count = NetSession.bytesToLong(buffer);
                    System.arraycopy(data, RTCP_PACKET_APP_LENGTH, buffer, 0, RTCP_META_LENGTH);
                    final long drop = NetSession.bytesToLong(buffer);

                    // A count of zero or less gives no valid rate, so nothing is reported.
                    if (count <= 0l)
                    {
                        sLog.e("HiSight-RTCP", "Process receive report fail, read count is " + count);
                    }
                    else
                    {

                        final double rate = (double) drop / (double) count;
                        sLog.i("HiSight-RTCP", "Notify receive report count " + count + ", drop count " + drop + ", rate " + rate);
                        this.callback.onDropRateReported(rate);
                    }
                    break;
                }
                break;
            } 
            case 207:
            {
                // Read first so it is the receive time: T4 on the pinging side, T2 on the echoing
                // side.
                final long currentTime = System.currentTimeMillis();
                if (lengthData < RTCP_PACKET_HEADER_LENGTH + RTCP_PACKET_APP_DFX_LENGTH)
                {
                    sLog.e("HiSight-RTCP", "Cast plus DFX fail " + lengthData + ",what expect " + (RTCP_PACKET_HEADER_LENGTH + RTCP_PACKET_APP_DFX_LENGTH));
                }
                else if (checkMagic(data, RTCP_PACKET_HEADER_LENGTH, "diff"))
                {
                    if (!server)
                    {
                        System.arraycopy(data, RTCP_PACKET_HEADER_LENGTH + NUM_4, buffer, 0, RTCP_META_LENGTH);
                        long sourceT1 = NetSession.bytesToLong(buffer);

                        System.arraycopy(data, RTCP_PACKET_APP_LENGTH, buffer, 0, RTCP_META_LENGTH);
                        long sinkT2 = NetSession.bytesToLong(buffer);

                        System.arraycopy(data, RTCP_PACKET_APP_DETECT_LENGTH, buffer, 0, RTCP_META_LENGTH);
                        long sinkT3 = NetSession.bytesToLong(buffer);

                        sLog.d("HiSight-RTCP", "Cast plus DFX SendT1 " + sourceT1 + ",RcvT2 " + sinkT2 + ",SendT3 " + sinkT3 + ",RcvT4 " + currentTime);
                        // The same symmetric-delay estimate as the ping round, but on wall-clock
                        // times. For example, T1 1000, T2 1070, T3 1075 and T4 1025 give a delay
                        // of (70 - 50) / 2 = 10 and a sibInnerDiff of -50 - 10 = -60, which is
                        // only logged.
                        final long clockDelay = ((sinkT2 - sourceT1) + (currentTime - sinkT3)) / 2;
                        long sibInnerDiff = currentTime - sinkT3- clockDelay;
                        sLog.d("HiSight-RTCP", "Cast plus DFX clockDiff:" + sibInnerDiff);

                        // Message 12 repeats the probe after two minutes; only this reply re-arms
                        // it.
                        scheduleTimeout(12, 120000);
                        
                    }
                    else
                    {
                        System.arraycopy(data, RTCP_PACKET_HEADER_LENGTH + NUM_4, buffer, 0, RTCP_META_LENGTH);
                        long detectTime = NetSession.bytesToLong(buffer);

                        sLog.d("HiSight-RTCP", "Cast plus DFX:Sink T1 is " + detectTime + ",rcv is " + currentTime);
                        sendRtcp(buildPacket(207, detectTime, currentTime, System.currentTimeMillis(), 0));
                    }
                }
                else
                {
                    sLog.e("HiSight-RTCP", "Cast plus DFX fail. expect diff");
                }
                break;
            }
            case 204: 
            {
                // 44 bytes covers all four fields at 12, 20, 28 and 36.
                if (lengthData < RTCP_META_TYPE + 8 + RTCP_META_LENGTH * 4)
                {
                    sLog.e("HiSight-RTCP", "Process app fail, receive size is " + lengthData + ", expect size " + (RTCP_META_TYPE + 8 + RTCP_META_LENGTH * 4));
                }
                else if (checkMagic(data, RTCP_PACKET_HEADER_LENGTH, "late"))
                {
                    System.arraycopy(data, RTCP_META_TYPE + 8, buffer, 0, RTCP_META_LENGTH);
                    final long avgLatency = NetSession.bytesToLong(buffer);
                    System.arraycopy(data, RTCP_META_TYPE + 8 + RTCP_META_LENGTH, buffer, 0, RTCP_META_LENGTH);
                    final long maxLatency = NetSession.bytesToLong(buffer);
                    // A report whose average is above its maximum is inconsistent, so it is
                    // dropped.
                    if (avgLatency > maxLatency)
                    {
                        sLog.e("HiSight-RTCP", "Process app fail, avgLatency " + avgLatency + ", axLatency " + maxLatency);
                        break;
                    }
                    
                    System.arraycopy(data, RTCP_META_TYPE + 8 + RTCP_META_LENGTH * 2, buffer, 0, RTCP_META_LENGTH);
                    final long avgThroughput = NetSession.bytesToLong(buffer);
                    System.arraycopy(data, RTCP_META_TYPE + 8 + RTCP_META_LENGTH * 3, buffer, 0, RTCP_META_LENGTH);
                    final long maxThroughput = NetSession.bytesToLong(buffer);
                    // Reads the 32-bit type copy at bytes 4-7, which is only logged.
                    System.arraycopy(data, RTCP_META_TYPE, buffer, 0, 4);
                    final int length2 = Utils.byteArrayToInt(buffer);

                    sLog.i("HiSight-RTCP", "Receive report, update bitrate " + updateBitrate + ", average latency " + avgLatency + ", max latency " + maxLatency + ", length " + length2 + ", average throughput " + avgThroughput + ", max throughput " + maxThroughput);

                    // Once a notification has gone out, later reports are passed on only when the
                    // average latency exceeds 100, until message 10 reopens the gate. For example,
                    // with the gate closed, 80 is ignored but 150 notifies.
                    final boolean refresh = avgLatency > 100;
                    updateBitrate = (updateBitrate ? true : refresh);

                    if (updateBitrate)
                    {
                        updateBitrate = false;
                        callback.onLatencyUpdated(avgLatency);
                        if (mHandler == null)
                        {
                            sLog.e("HiSight-RTCP", "scheduleNotify mHandler is null");
                            break;
                        }
                        // After notifying, message 10 reopens the gate in 60 s, or 120 s in hicar
                        // mode; replacing any pending message 10 restarts that window.
                        int time = hicarMode ? 120000 : 60000;
                        mHandler.removeMessages(10);
                        mHandler.sendEmptyMessageDelayed(10, time);
                    }
                    break;
                }
                else
                {
                    sLog.e("HiSight-RTCP", "Process app fail, expect late.");
                }
                break;
            }
            // Accepted without action, as are 200, 202 and 203, so each of them returns true.
            case 206:
                break;
            case 200:
            case 202:
            case 203:
                // not support
                break;
            // An unknown type is the only case here that returns false.
            default:
                sLog.e("HiSight-RTCP", "Process rtcp error: unknown type" + data[RTCP_META_PT] + ", size " + length);
                return false;

        }
        return true;
    }
}
