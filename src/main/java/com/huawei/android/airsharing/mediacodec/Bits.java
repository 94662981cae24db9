/*
 * Offers no bounds check of its own, so an index within 3 (int) or 7 (long) bytes of the end
 * throws ArrayIndexOutOfBoundsException.
 */
package com.huawei.android.airsharing.mediacodec;

/**
 * Big-endian reads and writes of int and long values in a byte array, for ByteBuffer.
 */
final class Bits {
    private Bits() {
    }

    static int getInt(byte[] bytes, int index) {
        return ((bytes[index] & 0xFF) << 24) | ((bytes[index + 1] & 0xFF) << 16) | ((bytes[index + 2] & 0xFF) << 8)
                | (bytes[index + 3] & 0xFF);
    }

    static void putInt(byte[] bytes, int index, int value) {
        for (int i = 0; i < 4; i++) {
            // i = 0 stores the top byte, so 0x0A0B0C0D is written as 0A, 0B, 0C, 0D.
            bytes[index + i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    static long getLong(byte[] bytes, int index) {
        // The low half is masked to unsigned, so its sign bit does not fill the upper 32 bits.
        return ((long) getInt(bytes, index) << 32) | (getInt(bytes, index + 4) & 0xFFFFFFFFL);
    }

    static void putLong(byte[] bytes, int index, long value) {
        putInt(bytes, index, (int) (value >>> 32));
        putInt(bytes, index + 4, (int) value);
    }
}
