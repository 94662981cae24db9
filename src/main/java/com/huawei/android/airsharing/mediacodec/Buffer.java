/*
 * Tracks a byte region with two independent cursors, one for reading and one for writing, that
 * share one limit and one capacity. Every setter keeps 0 <= read, write <= limit <= capacity.
 * Subclasses claim positions through the package-private index helpers before they touch storage,
 * so an out-of-range access fails with the java.nio exceptions.
 */
package com.huawei.android.airsharing.mediacodec;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

abstract class Buffer {
    private int mReadPosition = 0;
    private int mWritePosition = 0;

    private int mLimit;
    private int mCapacity;

    /**
     * Capacity is set first, then the limit is checked against it, then each position is checked
     * against the limit; each check reads the value set before it.
     */
    Buffer(int readPos, int writePos, int lim, int cap) {
        if (cap < 0) {
            throw new IllegalArgumentException();
        }
        mCapacity = cap;

        limit(lim);

        position(true, readPos);

        position(false, writePos);
    }

    public final int capacity() {
        return this.mCapacity;
    }

    public final int position(boolean bReadPosition) {
        return bReadPosition ? this.mReadPosition : this.mWritePosition;
    }

    public final Buffer position(boolean bReadPosition, int newPosition) {
        if (newPosition > mLimit || newPosition < 0) {
            throw new IllegalArgumentException();
        }

        if (bReadPosition) {
            mReadPosition = newPosition;
        } else {
            mWritePosition = newPosition;
        }

        return this;
    }

    public final int limit() {
        return this.mLimit;
    }

    /**
     * Shrinking the limit pulls either position down to it. For example, a limit of 6 with the
     * write position at 9 leaves the write position at 6.
     */
    public final Buffer limit(int newLimit) {
        if (newLimit > this.mCapacity || newLimit < 0) {
            throw new IllegalArgumentException();
        }
        this.mLimit = newLimit;

        if (mReadPosition > mLimit) {
            mReadPosition = mLimit;
        }
        if (mWritePosition > mLimit) {
            mWritePosition = mLimit;
        }

        return this;
    }

    public final Buffer clear() {
        this.mReadPosition = 0;
        this.mWritePosition = 0;
        this.mLimit = this.mCapacity;

        return this;
    }

    /**
     * Unlike clear(), this keeps the limit.
     */
    public final Buffer rewind() {
        this.mReadPosition = 0;
        this.mWritePosition = 0;

        return this;
    }

    /**
     * Read space is measured up to the limit, not up to the write position.
     */
    public final int remaining(boolean bReadPosition) {
        return bReadPosition ? (this.mLimit - this.mReadPosition) : (this.mLimit - this.mWritePosition);
    }

    public final boolean hasRemaining(boolean bReadPosition) {
        return bReadPosition ? (mReadPosition < this.mLimit) : (mWritePosition < this.mLimit);
    }

    final int nextGetIndex() { // package-private
        if (mReadPosition >= this.mLimit) {
            throw new BufferUnderflowException();
        }
        return mReadPosition++;
    }

    /**
     * Returns the old position and advances by nb. With limit 10, read position 8 and nb 4, only 2
     * bytes are left, so it throws BufferUnderflowException without moving.
     */
    final int nextGetIndex(int nb) { // package-private
        if (this.mLimit - mReadPosition < nb) {
            throw new BufferUnderflowException();
        }
        int p = mReadPosition;
        mReadPosition += nb;
        return p;
    }

    final int nextPutIndex() { // package-private
        if (mWritePosition >= this.mLimit) {
            throw new BufferOverflowException();
        }
        return mWritePosition++;
    }

    final int nextPutIndex(int nb) { // package-private
        if (this.mLimit - mWritePosition < nb) {
            throw new BufferOverflowException();
        }
        int p = mWritePosition;
        mWritePosition += nb;
        return p;
    }

    final int checkIndex(int i) { // package-private
        if ((i < 0) || (i >= this.mLimit)) {
            throw new IndexOutOfBoundsException();
        }
        return i;
    }

    /**
     * Written as nb > limit - i so the test cannot overflow in cases where i + nb would.
     */
    final int checkIndex(int i, int nb) { // package-private
        if ((i < 0) || (nb > this.mLimit - i)) {
            throw new IndexOutOfBoundsException();
        }
        return i;
    }

    /**
     * Any negative term sets the sign bit of the OR, so one test rejects a negative offset or
     * length, an overflowing off + len, or a range past size. For example, off 3, len 5 and size 6
     * give 6 - 8 = -2, which throws.
     */
    static void checkBounds(int off, int len, int size) { // package-private
        if ((off | len | (off + len) | (size - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        }
    }
}
