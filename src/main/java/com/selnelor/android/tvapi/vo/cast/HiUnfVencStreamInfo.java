/*
 * Holds one encoded video stream buffer with its result code, length, millisecond timestamp,
 * frame-end flag and data type code. All of these are fixed at construction and exposed through
 * getters only.
 */
package com.selnelor.android.tvapi.vo.cast;

/**
 * @ingroup TvService_Cast
 * @brief HiUnfVencStreamInfo
 */
public class HiUnfVencStreamInfo {
    /**
     * The array reference is kept as passed and returned as is by getVencStreamBuf, so writes
     * through either side show up in this object.
     */
    private byte[] mVencStreamBuf;
    private int mStreamLen;
    private int mResultCode;

    /* Unit: ms */
    private int mPtsMs;
    private boolean isFrameEnd;
    private int mEncDataType;

    /**
     * Creates a description of an encoded video stream buffer.
     */
    public HiUnfVencStreamInfo(int resultCode, byte[] vencStreamBuf,
            int streamLen, int ptsMs, boolean isFrameEnd, int encDataType) {
        this.mResultCode = resultCode;
        this.mVencStreamBuf = vencStreamBuf;
        this.mStreamLen = streamLen;
        this.mPtsMs = ptsMs;
        this.isFrameEnd = isFrameEnd;
        this.mEncDataType = encDataType;
    }

    public byte[] getVencStreamBuf() {
        return mVencStreamBuf;
    }

    public int getStreamLen() {
        return mStreamLen;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public int getPtsMs() {
        return mPtsMs;
    }

    public boolean getFrameEnd() {
        return isFrameEnd;
    }

    public int getEncDataType() {
        return mEncDataType;
    }

}
