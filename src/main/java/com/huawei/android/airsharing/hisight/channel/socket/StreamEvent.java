/*
 * A (type, value) pair decoded from a native session event, with no setters. The inner type
 * constants only have meaning under an outer event kind, so 0 and 1 mean different things for
 * bandwidth and for jitter events.
 */
package com.huawei.android.airsharing.hisight.channel.socket;

public class StreamEvent {
    public static final int EVENT_BANDWIDTH_DETECTION = 0;
    public static final int EVENT_JITTER_DETECTION = 1;
    public static final int EVENT_FRAME_TRANS_STATUS = 2;
    // 网络缓冲区带宽状态
    public static final int BW_STAT = 0;
    // 网络剩余带宽
    public static final int BW_RATE = 1;

    /**
     * Values carried in a BW_STAT entry. StreamListener raises the bitrate on 100, lowers it on
     * -100 and only logs on 0.
     */
    public static final int FT_BW_INCREASE = 100;
    public static final int FT_BW_REMAIN = 0;
    public static final int FT_BW_DECREASE = -100;

    public static final int JITTER_LEVEL = 0;
    public static final int BUFFER_TIME = 1;

    private int mType = -1;
    private long mValue = -1;

    public StreamEvent(int type, long value) {
        mType = type;
        mValue = value;
    }

    public int getType() {
        return mType;
    }

    public long getValue() {
        return mValue;
    }
}
