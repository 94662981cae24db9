/*
 * Plays a stream of PCM audio frames through an AudioTrack. onDecodeFrame stores each frame of
 * stream type 1 in a HeapFrameBuffer ring. A PlayerAudioThread created by open() builds the track
 * and waits for start(), stop() or close() to set its flags. It then polls the ring, copying each
 * frame into mAudioBuffer and writing it to the track. The expected order is open, start, then
 * stop or close; close waits for every playback thread on a background thread before it frees both
 * buffers.
 */
package com.huawei.android.airsharing.mediacodec;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;

public class AudioTrackPlay implements IAudioStreamCallback {
    /**
     * 20 KB sizes both the byte capacity of each ring slot and the copy buffer. writeOneFrame
     * throws for any frame larger than this.
     */
    private final int MAX_AUDIO_FRAME_SIZE = 20 * 1024;
    private HeapFrameBuffer mAudioFrame = null;

    private PlayerAudioThread mPlayerAudioThread = null;

    /**
     * Threads handed off by stop() that may still be running. close() joins them before the
     * buffers they read from are freed.
     */
    private final ArrayList<Thread> mStoppedThreads = new ArrayList<Thread>();

    private boolean mIsClosed;

    private class PlayerAudioThread extends Thread {
        /**
         * Set from the caller's thread and polled by the playback thread. If both flags are set,
         * mbExited wins.
         */
        private volatile boolean mbStarted;
        private volatile boolean mbExited = false;

        private HeapFrameBuffer.FrameHolder mFrameHolder = new HeapFrameBuffer.FrameHolder();

        private AudioTrack audioTrack;

        public PlayerAudioThread(Surface surface) {
        }

        public void startPlayer() {
            mbStarted = true;
        }

        public void stopPlayer() {
            mbExited = true;
        }

        @Override
        public void run() {
            boolean firstFrame = true;

            // The track is fixed at 48 kHz, stereo, 16-bit PCM with the platform's minimum buffer
            // size, and frame bytes are written to it as they are.
            int bufsize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM);

            audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
            while (!mbStarted && !mbExited) {
                SystemClock.sleep(10);
            }

            if (mbExited) {
                audioTrack.release();
                return;
            }

            Log.d("DecodeActivity", "start decode audio");

            audioTrack.play();

            HeapFrameBuffer.FrameHolder readFrame = null;

            // Each pass sleeps 5 ms first, because readFrame is null at the top of every pass. It
            // then asks for one frame of stream type 1, which the ring's key-frame wait never
            // holds back.
            while (!mbExited && !Thread.interrupted()) {
                if (readFrame == null) {
                    SystemClock.sleep(5);
                }

                if (readFrame == null) {
                    // The holder is pointed at mAudioBuffer, so readCurFrameBuffer copies the
                    // frame bytes straight into it.
                    mFrameHolder.reset();
                    mFrameHolder.mBuffer = mAudioBuffer;
                    readFrame = mAudioFrame.readCurFrameBuffer(mFrameHolder, 1);
                }

                if (readFrame == null) {
                    continue;
                }

                System.arraycopy(readFrame.mBuffer.acquireByte(), 0, mAudioBuffer.acquireByte(), 0,
                        readFrame.mFrameSize);
                if (firstFrame) {
                    firstFrame = false;
                }

                if (mbExited) {
                    break;
                }

                int sampleSize = readFrame.mFrameSize;
                long sampleTime = readFrame.mFrameTimeStamp;

                Log.d("DecodeActivity", "sampleSize=" + sampleSize + ",sampleTime=" + sampleTime);

                if (sampleSize > 0) {
                    audioTrack.write(mAudioBuffer.acquireByte(), 0, sampleSize);
                }

                if (mbExited) {
                    break;
                }
                readFrame = null;
            }
            audioTrack.release();
        }
    }

    private SafeBuffer mAudioBuffer;

    public static class AudioStreamHolder {
        private byte[] data;
        private int dataSize;
        private int keyFrame;
        private int streamType;
        private long displayTimeStamp;
        private int frameDuration;
        private int frameSeq;

        /**
         * Packs one decoded frame. frameDuration and frameSeq are passed on to the ring, but the
         * ring does not store them.
         */
        public static AudioStreamHolder Builder(byte[] data, int dataSize, int keyFrame, int streamType,
                long displayTimeStamp, int frameDuration, int frameSeq) {
            AudioStreamHolder holder = new AudioStreamHolder();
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

    public AudioTrackPlay() {
        startFrameBuffer();
    }

    @Override
    public void onDecodeFrame(AudioStreamHolder holder) {
        // Frames that arrive after close(), and frames of any stream type other than 1, are
        // dropped.
        if (!mIsClosed) {
            if (holder != null && holder.streamType == 1) {
                mAudioFrame.writeOneFrame(holder.data, holder.dataSize, holder.keyFrame, holder.streamType,
                        holder.displayTimeStamp, holder.frameDuration, holder.frameSeq);
            }
        }
    }

    public void close() {
        mIsClosed = true;

        // Tells the current thread to exit but leaves it in mPlayerAudioThread, so the background
        // join below waits for it as well.
        if (mPlayerAudioThread != null) {
            mPlayerAudioThread.stopPlayer();
        }

        // The parked threads are copied into an array on the caller's thread, so the joiner never
        // iterates the list itself.
        final Thread[] stoppedThreads = mStoppedThreads.toArray(new Thread[0]);
        new Thread() {
            @Override
            public void run() {
                for (Thread stopped : stoppedThreads) {
                    joinThread(stopped);
                }
                joinThread(mPlayerAudioThread);

                mPlayerAudioThread = null;

                stopFrameBuffer();
            }
        }.start();

    }

    /**
     * Resets the ring's cursors and starts a playback thread that idles until start(). A thread
     * that already exists is reused.
     */
    public void open() {
        mAudioFrame.reset();

        createThread();
    }

    public void start() {
        startThread();
    }

    public void stop() {
        destroyThread();
    }

    private void joinThread(Thread thread) {
        if (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log.e("DecodeActivity", "fail to join");
            }
        }
    }

    private void startFrameBuffer() {
        mAudioFrame = new HeapFrameBuffer(5, MAX_AUDIO_FRAME_SIZE);
        mAudioBuffer = new SafeBuffer(MAX_AUDIO_FRAME_SIZE);
    }

    private void stopFrameBuffer() {
        if (mAudioFrame != null) {
            mAudioFrame.close();
            mAudioFrame = null;
        }

        if (mAudioBuffer != null) {
            mAudioBuffer.close();
            mAudioBuffer = null;
        }
    }

    private void createThread() {
        if (mPlayerAudioThread == null) {
            mPlayerAudioThread = new PlayerAudioThread(null);
            mPlayerAudioThread.start();
        }
    }

    private void startThread() {
        if (mPlayerAudioThread != null) {
            mPlayerAudioThread.startPlayer();
        }
    }

    private void destroyThread() {
        if (mPlayerAudioThread != null) {
            mPlayerAudioThread.stopPlayer();
            // Finished threads are removed from back to front, so a removal never shifts an index
            // still to be visited.
            for (int i = mStoppedThreads.size() - 1; i >= 0; i--) {
                if (!mStoppedThreads.get(i).isAlive()) {
                    mStoppedThreads.remove(i);
                }
            }
            // The stopped thread is kept for close() to join rather than joined here, so stop()
            // returns without waiting.
            mStoppedThreads.add(mPlayerAudioThread);
            mPlayerAudioThread = null;
        }
    }

}
