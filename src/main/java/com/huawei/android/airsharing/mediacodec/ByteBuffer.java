/*
 * Gives the cursor-based Buffer a byte array as its storage, starting at a fixed offset into that
 * array. Relative get and put calls claim bytes at the read or write position and advance it.
 * Absolute calls check the index against the limit and move neither position. Ints and longs are
 * packed and unpacked by Bits over the same array.
 */
package com.huawei.android.airsharing.mediacodec;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

class ByteBuffer extends Buffer {

    final byte[] hb;
    final int offset;

    ByteBuffer(int readPos, int writePos, int lim, int cap,
            byte[] hb, int offset) {
        super(readPos, writePos, lim, cap);
        this.hb = hb;
        this.offset = offset;
    }

    ByteBuffer(int readPos, int writePos, int lim, int cap) { // package-private
        this(readPos, writePos, lim, cap, null, 0);
    }

    /**
     * The new buffer owns a fresh array of exactly capacity bytes, with offset 0, both positions
     * at 0 and the limit at capacity.
     */
    public static ByteBuffer allocate(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        return new ByteBuffer(0, 0, capacity, capacity,
                new byte[capacity], 0);
    }

    /**
     * Maps a buffer index to an array index. Every access passes through here after its bounds
     * check.
     */
    protected int ix(int i) {
        return i + offset;
    }

    public byte get() {
        return hb[ix(nextGetIndex())];
    }

    public byte get(int i) {
        return hb[ix(checkIndex(i))];
    }

    /**
     * Copies from the read position into dst and advances that position. A request larger than
     * limit minus the read position throws before any byte moves.
     */
    public ByteBuffer get(byte[] dst, int offset, int length) {
        checkBounds(offset, length, dst.length);
        if (length > remaining(true)) {
            throw new BufferUnderflowException();
        }
        System.arraycopy(hb, ix(position(true)), dst, offset, length);
        position(true,position(true)+length);
        return this;
    }

    public ByteBuffer put(byte x) {
        hb[ix(nextPutIndex())] = x;
        return this;
    }

    public ByteBuffer put(int i, byte x) {
        hb[ix(checkIndex(i))] = x;
        return this;
    }

    public ByteBuffer put(byte[] src, int offset, int length) {
        checkBounds(offset, length, src.length);
        if (length > remaining(false)) {
            throw new BufferOverflowException();
        }
        System.arraycopy(src, offset, hb, ix(position(false)), length);
        position(false, position(false) + length);
        return this;
    }

    /**
     * Moves all of src's unread bytes, from its read position to its limit, to this buffer's write
     * position and advances both positions. Copying a buffer into itself is refused, and an
     * overfull copy throws before anything changes.
     */
    public ByteBuffer put(ByteBuffer src) {

        if (src == this) {
            throw new IllegalArgumentException();
        }
        ByteBuffer srcBuffer = src;
        int n = srcBuffer.remaining(true);
        if (n > remaining(false)) {
            throw new BufferOverflowException();
        }
        System.arraycopy(srcBuffer.hb, srcBuffer.ix(srcBuffer.position(true)),
                hb, ix(position(false)), n);

        srcBuffer.position(true,srcBuffer.position(true) + n);
        position(false,position(false) + n);
        return this;
    }

    /**
     * Claims 4 bytes at the read position. If fewer than 4 are left, it throws
     * BufferUnderflowException.
     */
    public int getInt() {
            return Bits.getInt(hb, ix(nextGetIndex(4)));
    }

    public int getInt(int i) {
            return Bits.getInt(hb, ix(checkIndex(i, 4)));
    }

    public ByteBuffer putInt(int x) {
            Bits.putInt(hb, ix(nextPutIndex(4)), x);
            return this;
    }

    public ByteBuffer putInt(int i, int x) {
            Bits.putInt(hb, ix(checkIndex(i, 4)), x);
            return this;
    }

    public long getLong() {
        return Bits.getLong(hb, ix(nextGetIndex(8)));
    }
    public long getLong(int i) {
        return Bits.getLong(hb, ix(checkIndex(i, 8)));
    }
    public ByteBuffer putLong(long x) {
        Bits.putLong(hb, ix(nextPutIndex(8)), x);
        return this;
    }

    public ByteBuffer putLong(int i, long x) {
        Bits.putLong(hb, ix(checkIndex(i, 8)), x);
        return this;
    }
}
