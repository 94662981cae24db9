/*
 * Takes callbacks from the native stream layer and passes them to the registered Java callbacks.
 * Stream payloads go to the DataCallback and stream status changes go to the VtpConnection.
 * Session events are decoded from a little-endian byte array into StreamEvent lists. Bandwidth
 * events become bitrate changes on the AddressCallback, jitter events are stored and logged, and
 * frame-status events are only logged. Every callback is optional: if one is missing, its event is
 * logged and dropped. The last bandwidth and jitter readings stay in fields from one event to the
 * next.
 */
package com.huawei.android.airsharing.hisight.channel.socket;

import com.huawei.android.airsharing.hisight.channel.AddressCallback;
import com.huawei.android.airsharing.hisight.channel.DataCallback;
import com.huawei.android.airsharing.looper.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

// 注意：该接口需要以回调方式提供给VTP, 须端测适配并保持代码以及编译选项配置开启状态
public class StreamListener {
    private static final String TAG = "Hisight-StreamListener";
    private static final int BAND_WIDTH_DATA_SIZE = 2;
    private static final int JITTER_DATA_SIZE = 2;
    private static final int EVENT_DATA_MIN_SIZE = 4;
    private static Logger sLog = Logger.getInstance();

    // service回调
    private AddressCallback mQosCallback = null;
    // 码流数据回调
    private DataCallback mDataCallback = null;
    // 状态回调
    private VtpConnection mConnectionCallback = null;

    // VTP带宽状态
    private long mBwStat = -1;
    // VTP剩余带宽
    private long mRate = -1;
    // VTP 网络抖动 0表示不抖动
    private long mJitterLevel = -1;
    // VTP 缓冲时间
    private long mBufferTime = -1;

    // 注册码流数据回调
    public void setDataCallback(DataCallback mDataCallback) {
        this.mDataCallback = mDataCallback;
    }

    // 注册事件回调
    public void setQosCallback(AddressCallback qosCallback) {
        this.mQosCallback = qosCallback;
    }

    // 注册连接回调
    public void setConnectionCallback(VtpConnection connectionCallback) {
        this.mConnectionCallback = connectionCallback;
    }

    // 码流接收回调
    public void onReceived(int streamID, byte[] data) {
        if (mDataCallback == null) {
            sLog.e(TAG, "Data callback is null");
            return;
        }

        long delay = TimeUnit.NANOSECONDS.toMicros(System.nanoTime());
        long delayRes = TimeUnit.NANOSECONDS.toMicros(System.nanoTime()) - delay;
        mDataCallback.onData(data, delayRes);
    }

    // VTP连接状态回调
    public void onStreamStatus(int streamID, int status) {
        sLog.d(TAG, "onStreamStatus StreamListener " + streamID + " " + status);
        if (mConnectionCallback == null) {
            sLog.e(TAG, "Connection callback is null");
            return;
        }

        mConnectionCallback.onStreamStatus(streamID, status);
    }

    // VTP事件回调
    public void onSessionEvent(int streamID, int type, byte[] data) {
        // Layout is a 4-byte entry count, then for each entry a 4-byte type and an 8-byte value,
        // all little-endian. For example, a count of 2 needs 4 + 2 × 12 = 28 bytes. The 4-byte
        // minimum only guarantees that the count itself can be read.
        if (data != null && data.length >= EVENT_DATA_MIN_SIZE) {
            ByteBuffer buffer = ByteBuffer.wrap(data, 0, data.length);
            // ByteBuffer starts out big-endian, so the byte order must be set before the first
            // read.
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            int eventSize = buffer.getInt();
            ArrayList eventList = new ArrayList<StreamEvent>();

            for(int i = 0; i < eventSize; i++) {
                int eventType = buffer.getInt();
                long eventValue = buffer.getLong();
                StreamEvent streamEvent = new StreamEvent(eventType, eventValue);
                eventList.add(streamEvent);
            }

            // The outer type argument chooses the handler, and the decoded entries are passed on
            // unchanged.
            switch (type) {
                case StreamEvent.EVENT_BANDWIDTH_DETECTION:
                    onBandwidthInfo(streamID, eventList);
                    break;
                case StreamEvent.EVENT_JITTER_DETECTION:
                    onJitterInfo(streamID, eventList);
                    break;
                case StreamEvent.EVENT_FRAME_TRANS_STATUS:
                    onFrameInfo(streamID, eventList);
                    break;
                default:
                    sLog.e(TAG,  "unsupport stream event type:" + type);
                    break;
            }
        } else {
            sLog.e(TAG, "onSessionEvent: invalid data length");
        }

        return;
    }

    private void onBandwidthInfo(int streamID, ArrayList eventList) {
        sLog.i(TAG, "onBandwidthInfo  " + streamID);

        // Exactly two entries are expected, one BW_STAT and one BW_RATE. Any other count drops the
        // event before any field is changed.
        if (eventList.size() != BAND_WIDTH_DATA_SIZE) {
            sLog.e(TAG, "on bandwidth event parameter error");
            return;
        }

        if (mQosCallback == null) {
            sLog.e(TAG, "unsupport set bitrate");
            return;
        }

        eventList.forEach((eventItem) -> {
            StreamEvent event = (StreamEvent)(eventItem);
            switch (event.getType()) {
                case StreamEvent.BW_STAT:
                    mBwStat = event.getValue();
                    break;
                case StreamEvent.BW_RATE:
                    mRate = event.getValue();
                    break;
                default:
                    sLog.e(TAG, "unsupport event type " + event.getType());
                    break;
            }
        });

        // Tested after the loop, so both entries are applied first. FT_BW_REMAIN (0) and any value
        // not listed go to default and leave the bitrate alone.
        switch ((int)mBwStat) {
            case StreamEvent.FT_BW_INCREASE:
                // 带宽资源充足，无拥塞，通知提升码率
                mQosCallback.changeBitrateByDelta("VTP network bandwidth Sufficient", 500 * 1000);

                sLog.i(TAG, "FT_BW_INCREASE set bitrate: 500");
                break;
            case StreamEvent.FT_BW_DECREASE:
                try {
                    // mRate is multiplied by 1000, so 4000 is passed as 4,000,000. Converting
                    // through String.valueOf and parseInt throws NumberFormatException for values
                    // outside the int range. That exception is logged and the bitrate stays
                    // unchanged.
                    mQosCallback.setBitrate("VTP network bandwidth Limited", Integer.parseInt(String.valueOf(mRate)) * 1000);
                    sLog.i(TAG, "FT_BW_DECREASE set bitrate: " + mRate);
                } catch (NumberFormatException e) {
                    sLog.e(TAG, "ERROR : setBitrate Exception : " + e.toString());
                }
                // 带宽拥塞，向拥塞回调通知码率降低
                break;
            default:
                sLog.e(TAG, "unsupport set bwStat " + mBwStat);
                break;
        }
    }

    private void onJitterInfo(int streamID, ArrayList eventList) {
        sLog.i(TAG, "onJitterInfo  " + streamID);

        // Uses the same two-entry rule as bandwidth events. The values are stored and logged but
        // never passed to the callback, yet a missing callback still drops the event.
        if (eventList.size() != JITTER_DATA_SIZE) {
            sLog.e(TAG, "on jitter event parameter error");
            return;
        }

        if (mQosCallback == null) {
            sLog.e(TAG, "on jitter event RecvQueue is null");
            return;
        }

        eventList.forEach((eventItem) -> {
            StreamEvent event = (StreamEvent)(eventItem);
            switch (event.getType()) {
                case StreamEvent.JITTER_LEVEL:
                    // 网络抖动信息(目前不做处理)
                    mJitterLevel = event.getValue();
                    sLog.i(TAG, "on jitter event set jitterLevel  " + event.getValue());
                    break;
                case StreamEvent.BUFFER_TIME:
                    // 缓冲时间信息
                    mBufferTime = event.getValue();
                    sLog.i(TAG, "on jitter event set bufferTime  " + event.getValue());
                    break;
                default:
                    sLog.e(TAG, "unsupport event type " + event.getType());
                   break;
            }
        });
        sLog.i(TAG, "on jitter event Level:" + mJitterLevel + "bufferTime:" + mBufferTime);
    }

    private void onFrameInfo(int streamID, ArrayList eventList) {
        sLog.i(TAG, "onFrameInfo : " + streamID);
    }
}
