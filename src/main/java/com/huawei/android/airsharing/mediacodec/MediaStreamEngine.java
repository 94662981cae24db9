package com.huawei.android.airsharing.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * Decodes H.264 frames pushed to onDecodeFrame onto a Surface; the video twin of AudioTrackPlay.
 * open creates the decoder thread, start begins decoding, and close ends it.
 */
public class MediaStreamEngine {
    private static final String TAG = "MediaStreamEngine";

    private static final String MIME_AVC = "video/avc";

    /**
     * 512 * 1024 bytes: the size of each ring buffer and of the copy buffer, so a single frame must
     * not exceed it.
     */
    private static final int MAX_VIDEO_FRAME_SIZE = 512 * 1024;

    private static final long DEQUEUE_TIMEOUT_US = 10000L;

    private HeapFrameBuffer mVideoFrame = null;

    private SafeBuffer mVideoBuffer = null;

    private PlayerVideoThread mPlayerVideoThread = null;

    private boolean mIsClosed;

    public static class MediaStreamHolder {
        private byte[] data;
        private int dataSize;
        private int keyFrame;
        private int streamType;
        private long displayTimeStamp;
        private int frameDuration;
        private int frameSeq;

        /**
         * Stores the data array reference as given; it is not copied.
         */
        public static MediaStreamHolder Builder(byte[] data, int dataSize, int keyFrame, int streamType,
                long displayTimeStamp, int frameDuration, int frameSeq) {
            MediaStreamHolder holder = new MediaStreamHolder();
            holder.data = data;
            holder.dataSize = dataSize;
            holder.keyFrame = keyFrame;
            holder.streamType = streamType;
            holder.displayTimeStamp = displayTimeStamp;
            holder.frameDuration = frameDuration;
            holder.frameSeq = frameSeq;
            return holder;
        }
    }

    private class PlayerVideoThread extends Thread {
        private volatile boolean mbStarted;
        private volatile boolean mbExited = false;

        private final HeapFrameBuffer.FrameHolder mFrameHolder = new HeapFrameBuffer.FrameHolder();

        private final int mWidth;
        private final int mHeight;
        private final Surface mSurface;

        PlayerVideoThread(int width, int height, Surface surface) {
            mWidth = width;
            mHeight = height;
            mSurface = surface;
        }

        void startPlayer() {
            mbStarted = true;
        }

        void stopPlayer() {
            mbExited = true;
        }

        /**
         * The decoder is configured at once, but decoding waits until startPlayer or stopPlayer.
         * Frames are read as stream type 0, so after an overrun the reader waits for a key frame.
         */
        @Override
        public void run() {
            MediaCodec decoder;
            try {
                decoder = MediaCodec.createDecoderByType(MIME_AVC);
            } catch (IOException | IllegalArgumentException e) {
                Log.e(TAG, "no decoder for " + MIME_AVC);
                return;
            }
            try {
                decoder.configure(MediaFormat.createVideoFormat(MIME_AVC, mWidth, mHeight), mSurface, null, 0);

                while (!mbStarted && !mbExited) {
                    SystemClock.sleep(10);
                }

                if (!mbExited) {
                    Log.d(TAG, "start decode video");
                    decoder.start();
                    decode(decoder);
                    decoder.stop();
                }
            } finally {
                decoder.release();
            }
        }

        private void decode(MediaCodec decoder) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!mbExited && !Thread.interrupted()) {
                mFrameHolder.reset();
                mFrameHolder.mBuffer = mVideoBuffer;
                HeapFrameBuffer.FrameHolder readFrame = mVideoFrame.readCurFrameBuffer(mFrameHolder, 0);
                if (readFrame == null) {
                    SystemClock.sleep(5);
                } else if (readFrame.mFrameSize > 0) {
                    // A frame that finds no free input buffer within the timeout is dropped.
                    int inIndex = decoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                    if (inIndex >= 0) {
                        java.nio.ByteBuffer input = decoder.getInputBuffer(inIndex);
                        input.clear();
                        input.put(readFrame.mBuffer.acquireByte(), 0, readFrame.mFrameSize);
                        decoder.queueInputBuffer(inIndex, 0, readFrame.mFrameSize, readFrame.mFrameTimeStamp,
                                readFrame.mKeyFrame == 1 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    }
                }

                int outIndex = decoder.dequeueOutputBuffer(info, 0);
                if (outIndex >= 0) {
                    decoder.releaseOutputBuffer(outIndex, mSurface != null);
                }
            }
        }
    }

    public MediaStreamEngine() {
        mVideoFrame = new HeapFrameBuffer(5, MAX_VIDEO_FRAME_SIZE);
        mVideoBuffer = new SafeBuffer(MAX_VIDEO_FRAME_SIZE);
    }

    /**
     * Only stream type 0 frames are buffered. Null holders, other types and anything arriving
     * after close are dropped.
     */
    public void onDecodeFrame(MediaStreamHolder holder) {
        if (!mIsClosed && holder != null && holder.streamType == 0) {
            mVideoFrame.writeOneFrame(holder.data, holder.dataSize, holder.keyFrame, holder.streamType,
                    holder.displayTimeStamp, holder.frameDuration, holder.frameSeq);
        }
    }

    /**
     * Resets the ring indexes. A thread is created only if none exists.
     */
    public void open(int width, int height, Surface surface) {
        mVideoFrame.reset();
        if (mPlayerVideoThread == null) {
            mPlayerVideoThread = new PlayerVideoThread(width, height, surface);
            mPlayerVideoThread.start();
        }
    }

    public void start() {
        if (mPlayerVideoThread != null) {
            mPlayerVideoThread.startPlayer();
        }
    }

    /**
     * The join runs on a separate thread so close does not block the caller. The frame buffers are
     * freed only after the decoder thread has exited, because it still reads them.
     */
    public void close() {
        mIsClosed = true;
        final PlayerVideoThread thread = mPlayerVideoThread;
        mPlayerVideoThread = null;
        if (thread != null) {
            thread.stopPlayer();
        }

        new Thread() {
            @Override
            public void run() {
                if (thread != null) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "fail to join");
                    }
                }
                mVideoFrame.close();
                mVideoBuffer.close();
            }
        }.start();
    }
}
