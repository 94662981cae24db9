/*
 * Holds recent media frames in a ring of ten slots. Each slot is a ByteBuffer of frameSize bytes
 * paired with a FrameOption that records up to frameCount frame sizes, time stamps and key-frame
 * flags. writeOneFrame appends to the write slot and moves on when the bytes won't fit or the
 * records are full. readCurFrameBuffer hands frames out in order and leaves a slot once it is
 * drained and the writer is elsewhere. Both methods run under one lock; when the writer catches
 * the reader, the reader skips ahead to a key frame.
 */
package com.huawei.android.airsharing.mediacodec;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

class HeapFrameBuffer {
    /**
     * The ring always has ten slots. The constructor's frameCount and frameSize only size each
     * slot.
     */
    private final int MAX_BUFFER_COUNT = 10;
    private final int INVALID_BUFFER_POSITION = -1;

    /**
     * Set when the reader had to skip ahead and found no key frame. While it is set, reads of
     * stream type 0 return nothing.
     */
    private boolean mWaitReadKeyFrame;
    private int mReadPosition;
    private int mWritePosition;
    private int mFrameCount;
    private int mFrameSize;
    private ArrayList<ByteBuffer> mBufferList;
    private ArrayList<FrameOption> mOptionList;
    private ReentrantLock mLock;

    private FrameBufferListener mListener;

    private boolean mIsClosed = false;

    public interface FrameBufferListener {
        void onFrameAddedListener();
    }

    public static final class FrameHolder {
        protected SafeBuffer mBuffer;
        protected int mFrameSize;
        protected long mFrameTimeStamp;
        protected int mKeyFrame;

        protected void reset() {
            mBuffer = null;
            mFrameSize = 0;
            mKeyFrame = 0;
            mFrameTimeStamp = 0;
        }

        /**
         * Takes the record at curReadFrame and pulls its bytes from the buffer's read position, so
         * that position must sit at the start of the frame. mBuffer must hold at least mFrameSize
         * bytes, or get throws IndexOutOfBoundsException.
         */
        private void copy(FrameOption option, ByteBuffer buffer, int curReadFrame) {
            mKeyFrame = option.mKeyFrames[curReadFrame];
            mFrameTimeStamp = option.mFrameTimeStamps[curReadFrame];
            mFrameSize = option.mFrameSizes[curReadFrame];

            buffer.get(mBuffer.acquireByte(), 0, mFrameSize);
        }
    }

    /**
     * Per-slot records. mReadPosition is the next frame to hand out, or -1 when the slot is not
     * being read; mWritePosition is the next record to fill; mLimit is the number of stored
     * frames.
     */
    private final class FrameOption {
        private int mReadPosition = -1;
        private int mWritePosition = 0;
        private int mLimit = 0;
        private int[] mFrameSizes;
        private int[] mKeyFrames;
        private long[] mFrameTimeStamps;

        public FrameOption(int frameCount) {
            mFrameSizes = new int[frameCount];
            mFrameTimeStamps = new long[frameCount];
            mKeyFrames = new int[frameCount];
        }
    }

    HeapFrameBuffer(int frameCount, int frameSize) {
        mFrameCount = frameCount;
        mFrameSize = frameSize;

        mBufferList = new ArrayList<ByteBuffer>();
        mOptionList = new ArrayList<FrameOption>();

        createBufferList(MAX_BUFFER_COUNT);

        mLock = new ReentrantLock();

        reset();
    }

    /**
     * Only the ring cursors are reset. Slot records and buffers keep their contents until the
     * writer reaches them.
     */
    public void reset() {
        mWaitReadKeyFrame = false;
        mReadPosition = INVALID_BUFFER_POSITION;
        mWritePosition = 0;
    }

    /**
     * After close the lists are empty, and both writeOneFrame and readCurFrameBuffer return at
     * once on the flag.
     */
    public void close() {
        if (mIsClosed) {
            return;
        }

        mIsClosed = true;

        for (ByteBuffer buffer : mBufferList) {
            buffer.clear();
        }
        mBufferList.clear();
        mOptionList.clear();
    }

    public boolean isClosed() {
        return mIsClosed;
    }

    public void registerListener(FrameBufferListener listener) {
        mListener = listener;
    }

    public void writeOneFrame(byte[] frame, int frameSize, int keyFrame, int streamType, long displayTimeStamp,
            int frameDuration, int frameSeq) {
        if (mIsClosed) {
            return;
        }

        try {
            mLock.lock();
            // move on to the next buffer when the current one cannot hold the frame
            if (checkWritePosition(frameSize)) {
                Log.i("buffer", "small, write position =" + mWritePosition);
                nextWritePosition();
            }

            FrameOption option = mOptionList.get(mWritePosition);
            ByteBuffer buffer = mBufferList.get(mWritePosition);
            // A frame larger than a whole slot still makes put throw BufferOverflowException, even
            // after moving to an empty slot.
            buffer.put(frame, 0, frameSize);
            option.mFrameSizes[option.mWritePosition] = frameSize;
            option.mFrameTimeStamps[option.mWritePosition] = displayTimeStamp;
            option.mKeyFrames[option.mWritePosition] = keyFrame;
            option.mWritePosition++;
            option.mLimit++;

            if (option.mReadPosition == INVALID_BUFFER_POSITION) {
                option.mReadPosition = 0;
            }

            Log.i("buffer", "write frame =" + mWritePosition + ", frameindex=" + option.mWritePosition);

            // Moves to a fresh slot once this one holds frameCount frames. With frameCount 5, the
            // fifth write triggers the move.
            nextWritePosition(option.mLimit);

            // Stream type 1 never stays waiting. Stream type 0 keeps waiting until a key frame is
            // found.
            if (mWaitReadKeyFrame) {
                Log.e("buffer", "wait key frame\uff01");
                boolean bResult = updateReadPosition(false);

                if (streamType == 0) {
                    mWaitReadKeyFrame = !bResult;
                } else if (streamType == 1) {
                    mWaitReadKeyFrame = false;
                }
            }

            option = mOptionList.get(mWritePosition);
            if (mReadPosition == INVALID_BUFFER_POSITION) {
                mReadPosition = 0;
            } else if (option.mWritePosition == option.mReadPosition && !mWaitReadKeyFrame
                    && mReadPosition == mWritePosition) {
                Log.e("buffer", "write is fast than read\uff01");
                // writer caught up with the reader: skip ahead to the next key frame
                boolean bResult = updateReadPosition(true);

                if (streamType == 0) {
                    mWaitReadKeyFrame = !bResult;
                } else if (streamType == 1) {
                    mWaitReadKeyFrame = false;
                }
            }

            if (mListener != null) {
                mListener.onFrameAddedListener();
            }
        } finally {
            mLock.unlock();
        }
    }

    public FrameHolder readCurFrameBuffer(FrameHolder holder, int streamType) {
        FrameHolder result = null;

        if (mIsClosed) {
            return result;
        }

        try {
            mLock.lock();
            // Only reads of stream type 0 honour the key-frame wait. Before any frame has been
            // written, the read position is still -1.
            if (mReadPosition == INVALID_BUFFER_POSITION || (mWaitReadKeyFrame && streamType == 0)) {
                return result;
            }

            FrameOption option = mOptionList.get(mReadPosition);
            Log.i("buffer", "read frame =" + mReadPosition + ", frameIndex=" + option.mReadPosition);

            if (option.mReadPosition == INVALID_BUFFER_POSITION) {
                return result;
            }

            // nothing left to read
            if ((mReadPosition == mWritePosition) && (option.mReadPosition >= option.mLimit)) {
                return result;
            }

            // The current slot is drained but the writer has moved on, so reading continues in the
            // next slot.
            if ((mReadPosition != mWritePosition) && (option.mReadPosition >= option.mLimit)) {
                nextReadPosition();
                option = mOptionList.get(mReadPosition);
            }

            ByteBuffer buffer = mBufferList.get(mReadPosition);

            // The recorded size is checked against the bytes left up to the limit before copying.
            // On a mismatch, the frame index does not advance.
            if ((option.mReadPosition > INVALID_BUFFER_POSITION)
                    && (option.mFrameSizes[option.mReadPosition] <= buffer.remaining(true))) {
                holder.copy(option, buffer, option.mReadPosition);
                result = holder;

                option.mReadPosition++;
            } else {
                Log.e("buffer", "copy error, frameIndex=" + option.mReadPosition);
            }

            // Moves past a drained slot at once, unless it is the writer's slot, where more frames
            // may still be appended.
            if ((option.mReadPosition >= option.mLimit) && (mReadPosition != mWritePosition)) {
                nextReadPosition();
            }

        } finally {
            mLock.unlock();
        }

        return result;
    }

    private void createBufferList(int count) {
        for (int x = 0; x < count; ++x) {
            ByteBuffer buf = ByteBuffer.allocate(mFrameSize);
            mBufferList.add(buf);

            FrameOption option = new FrameOption(mFrameCount);
            mOptionList.add(option);
        }
    }

    /**
     * True when the write slot cannot fit the frame. For example, a 20480-byte slot that holds
     * three 6000-byte frames has 2480 bytes left, so a fourth 6000-byte frame goes to the next
     * slot.
     */
    private boolean checkWritePosition(int frameSize) {
        ByteBuffer buffer = mBufferList.get(mWritePosition);
        int remainSize = buffer.remaining(false);

        return remainSize < frameSize;
    }

    /**
     * Wraps modulo ten and empties the new slot's records and write position, so frames the reader
     * had not taken from that slot are no longer readable.
     */
    private void nextWritePosition() {
        mWritePosition = (mWritePosition + 1) % MAX_BUFFER_COUNT;

        FrameOption option = mOptionList.get(mWritePosition);
        ByteBuffer buffer = mBufferList.get(mWritePosition);
        option.mLimit = 0;
        option.mWritePosition = 0;
        buffer.position(false, 0);
    }

    private void nextWritePosition(int curWriteCount) {
        if (curWriteCount >= mFrameCount) {
            nextWritePosition();
        }
    }

    // Moves the read position forward to the next key frame; returns whether one was found.
    private boolean updateReadPosition(boolean bFirstUpdate) {
        boolean result = false;

        if (mReadPosition != INVALID_BUFFER_POSITION) {
            ByteBuffer buffer = mBufferList.get(mReadPosition);
            FrameOption option = mOptionList.get(mReadPosition);
            int bufferPosition = 0;
            int index = option.mReadPosition;
            bufferPosition = buffer.position(true);

            // bufferPosition tracks the byte start of frame index, so a key frame that is found
            // gets both its record index and its byte offset.
            while ((option.mReadPosition != INVALID_BUFFER_POSITION) && (index < option.mLimit)) {
                if (option.mKeyFrames[index] == 1) {
                    option.mReadPosition = index;
                    buffer = mBufferList.get(mReadPosition);
                    buffer.position(true, bufferPosition);
                    return true;
                } else {
                    // At the slot's last frame, the scan moves to the next slot from index 0 on
                    // the first call, or when the writer is in another slot. Otherwise the reader
                    // is parked on that last frame, with its byte start set to the write position
                    // minus the frame's size, and false is returned.
                    if (index == (option.mLimit - 1)) {
                        if (bFirstUpdate || (mReadPosition != mWritePosition)) {
                            bFirstUpdate = false;
                            index = 0;
                            bufferPosition = 0;
                            nextReadPosition();
                            option = mOptionList.get(mReadPosition);
                        } else {
                            option.mReadPosition = index;
                            buffer = mBufferList.get(mReadPosition);
                            buffer.position(true, buffer.position(false) - option.mFrameSizes[index]);
                            break;
                        }
                    } else {
                        bufferPosition += option.mFrameSizes[index];
                        index++;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Retires the current slot by setting its read index to -1 and its read position to 0. It then
     * opens the next slot at index 0 if that slot holds frames, or at -1 otherwise, so reads
     * return null until a frame is written there.
     */
    private void nextReadPosition() {
        FrameOption option = mOptionList.get(mReadPosition);
        ByteBuffer buffer = mBufferList.get(mReadPosition);
        option.mReadPosition = -1;
        buffer.position(true,0);

        mReadPosition = (mReadPosition + 1) % MAX_BUFFER_COUNT;
        option = mOptionList.get(mReadPosition);
        buffer = mBufferList.get(mReadPosition);
        option.mReadPosition = option.mLimit > 0 ? 0 : -1;
        buffer.position(true,0);
    }
}
