/*
 * Holds the metadata that FtSocket.sendStream sends with each payload: sequence, layer, type,
 * encode timestamp, slice number, a flag bitmap and a drop threshold. The bitmap is the only part
 * with logic: addFlag and delFlag set and clear the FRAME_INFO_BITMAP bits one at a time, without
 * touching the other bits.
 */
package com.huawei.android.airsharing.hisight.channel.socket;

public class FrameInfo {
    // 帧信息标签：切片结束
    public static final int FRAME_INFO_BITMAP_LAST_SLICE = 0x00000001;
    // 帧信息标签：帧结束（最后一个切片）
    public static final int FRAME_INFO_BITMAP_LAST_FRAME = 0x00000002;
    // 帧信息标签：层结束（当前层的最后一帧）, 且当层包含多个切片帧
    public static final int FRAME_INFO_BITMAP_LAST_LAYER = 0x00000004;
    // I帧标识
    public final static int VIDEO_FRAME_I = 1;
    // P帧标识
    public final static int VIDEO_FRAME_P = 2;
    // P帧标识(关键帧)
    public final static int VIDEO_FRAME_P_KEY = 3;

    /* 帧序号 */
    private int seq = -1;

    /* 帧层级 */
    private int level = 0;

    /* 帧类型(见上) */
    private int type = 0;

    /* 编码时戳 */
    private long timestamp = 0;

    /* 切片序号 */
    private int subSeq = 0;

    /* 帧信息标签bitmap标识，多种信息可以相互表达 */
    private int bitMap = 0;

    /* P帧情况下可丢帧的数据阈值 */
    private int threshold = 0;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getSeq() {
        return seq;
    }

    public void setFrameLevel(int level) {
        this.level = level;
    }

    public int getFrameLevel() {
        return level;
    }

    public void setFrameType(int frameType) {
        this.type = frameType;
    }

    public int getFrameType() {
        return this.type;
    }

    public void setTimestamp(long ts) {
        this.timestamp = ts;
    }
    public long getTimestamp() {
        return this.timestamp;
    }

    public void setSubSeq(int subSeq) {
        this.subSeq = subSeq;
    }
    public int getSubSeq() {
        return this.subSeq;
    }

    public void addFlag(int flag) {
        // OR-ing keeps the flags already set. Adding LAST_SLICE (0x1) and then LAST_FRAME (0x2)
        // leaves bitMap at 0x3, and adding the same flag twice changes nothing.
        bitMap |= flag;
    }
    public void delFlag(int flag) {
        // Clears only the given bits. Starting from 0x3, delFlag(FRAME_INFO_BITMAP_LAST_SLICE)
        // leaves 0x2, and clearing a flag that is not set changes nothing.
        bitMap &= (~flag);
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
    public int getThreshold() {
        return this.threshold;
    }
}
