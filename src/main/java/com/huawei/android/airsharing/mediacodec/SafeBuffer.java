package com.huawei.android.airsharing.mediacodec;

/**
 * A fixed-size byte array that the frame readers copy into. After close the array is dropped and
 * acquireByte returns null.
 */
class SafeBuffer {
    private byte[] mBytes;

    SafeBuffer(int size) {
        mBytes = new byte[size];
    }

    public byte[] acquireByte() {
        return mBytes;
    }

    public void close() {
        mBytes = null;
    }
}
