package com.huawei.android.app;

import com.huawei.hmskit.utils.HexUtil;

import java.nio.ByteBuffer;

/**
 * Stand-in for the phone vendor's trace id (framework SDK): a chain id and a span id, kept as 12
 * bytes. A chain id of 0 is no trace. toString() gives "0x" and the bytes in hex, which the
 * byte constructor reads back.
 */
public class HiTraceId {
    static final int SIZE = 12;

    private final byte[] bytes;

    public HiTraceId(byte[] bytes) {
        this.bytes = new byte[SIZE];
        if (bytes != null) {
            System.arraycopy(bytes, 0, this.bytes, 0, Math.min(SIZE, bytes.length));
        }
    }

    HiTraceId(long chainId, int spanId) {
        this(ByteBuffer.allocate(SIZE).putLong(chainId).putInt(spanId).array());
    }

    public boolean isValid() {
        return getChainId() != 0;
    }

    public long getChainId() {
        return ByteBuffer.wrap(bytes).getLong(0);
    }

    @Override
    public String toString() {
        return "0x" + HexUtil.toHexString(bytes, true);
    }
}
