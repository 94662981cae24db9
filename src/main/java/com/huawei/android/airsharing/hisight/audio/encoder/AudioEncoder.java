package com.huawei.android.airsharing.hisight.audio.encoder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.huawei.android.airsharing.hisight.bitrate.RtpPacketizer;
import com.huawei.android.airsharing.hisight.media.MediaEventListener;
import com.huawei.android.airsharing.looper.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Captures the device audio output (remote submix), encodes it to AAC with ADTS headers and hands
 * each access unit, encrypted, as PES in RTP to the audio packetizer. A capture thread runs while
 * the encoder is resumed; suspend stops it, release frees the codec and the recorder.
 */
public final class AudioEncoder implements AudioEncoderControl {
    private static final String TAG = "HiSight-M-EncoderAudio";
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 2;
    private static final int BITRATE = 128000;
    // ADTS sampling frequency index of 48 kHz
    private static final int FREQUENCY_INDEX = 3;

    private static Logger sLog = Logger.getInstance();

    private final int mDeviceType;
    private final RtpPacketizer packetizer;
    private final MediaEventListener listener;
    private final int streamId;
    private final Object mLock = new Object();
    private AudioRecord audioRecord;
    private MediaCodec mediaCodec;
    private Thread captureThread;
    private volatile boolean running;

    public AudioEncoder(Context context, int deviceType, RtpPacketizer packetizer,
            MediaEventListener listener, int index) {
        sLog.i(TAG, "AudioEncoder Constructor in, deviceType " + deviceType + ", index " + index);
        this.mDeviceType = deviceType;
        this.packetizer = packetizer;
        this.listener = listener;
        // MPEG audio stream ids start at 0xC0, as video ones start at 224.
        this.streamId = 0xC0 + (index & 0x1F);
    }

    /**
     * Creates the recorder and the codec on the first call, then starts the capture thread and
     * reports the audio side ready. A failure is reported as an encoder error.
     */
    @Override
    public final boolean resume() {
        sLog.i(TAG, "resumeAudioEncoder in");
        synchronized (mLock) {
            if (!running) {
                if (mediaCodec == null && !prepare()) {
                    listener.onEncoderError();
                    return false;
                }
                audioRecord.startRecording();
                running = true;
                captureThread = new Thread(this::captureLoop, "HiSightAudioEncoder");
                captureThread.start();
            }
        }
        listener.onAudioResumed();
        return true;
    }

    @Override
    public final boolean suspend() {
        sLog.i(TAG, "suspendAudioEncoder in");
        synchronized (mLock) {
            stopCapture();
        }
        return true;
    }

    @Override
    public final void release() {
        sLog.i(TAG, "releaseAudioEncoder in");
        synchronized (mLock) {
            stopCapture();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                } catch (IllegalStateException e) {
                    sLog.e(TAG, "ERROR : release, codec stop IllegalStateException : " + e.toString());
                }
                mediaCodec.release();
                mediaCodec = null;
            }
        }
    }

    private boolean prepare() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 8192));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                sLog.e(TAG, "ERROR : prepare, AudioRecord is not initialized");
                audioRecord.release();
                audioRecord = null;
                return false;
            }
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            return true;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            sLog.e(TAG, "ERROR : prepareAudioEncoder, Exception : " + e.toString());
            release();
            return false;
        }
    }

    /**
     * Stopping the recorder ends a blocked read, so the capture thread sees the flag at once.
     */
    private void stopCapture() {
        running = false;
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
        Thread thread = captureThread;
        captureThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void captureLoop() {
        // 1024 samples per channel make one AAC frame.
        byte[] pcm = new byte[1024 * CHANNELS * 2];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (running) {
                int inIndex = mediaCodec.dequeueInputBuffer(10000L);
                if (inIndex >= 0) {
                    ByteBuffer input = mediaCodec.getInputBuffer(inIndex);
                    input.clear();
                    // The codec's input buffer may hold less than a frame: read no more than it takes.
                    int read = audioRecord.read(pcm, 0, Math.min(pcm.length, input.remaining()));
                    if (read < 0) {
                        // A read ended by suspend or release is no error.
                        if (running) {
                            sLog.e(TAG, "ERROR : AudioRecord read returns " + read);
                            running = false;
                            listener.onEncoderError();
                        }
                        return;
                    }
                    input.put(pcm, 0, read);
                    // Audio goes to type 7 sinks, whose video timestamps are on elapsed realtime.
                    mediaCodec.queueInputBuffer(inIndex, 0, read, SystemClock.elapsedRealtimeNanos() / 1000L, 0);
                }
                drainOutput(info);
            }
        } catch (IllegalStateException | IndexOutOfBoundsException e) {
            sLog.e(TAG, "ERROR : captureLoop, Exception : " + e.toString());
            if (running) {
                running = false;
                listener.onEncoderError();
            }
        }
    }

    private void drainOutput(MediaCodec.BufferInfo info) {
        int outIndex;
        while ((outIndex = mediaCodec.dequeueOutputBuffer(info, 0L)) >= 0) {
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                ByteBuffer output = mediaCodec.getOutputBuffer(outIndex);
                byte[] frame = new byte[info.size + 7];
                output.position(info.offset);
                output.get(frame, 7, info.size);
                writeAdtsHeader(frame);
                sendFrame(frame, info.presentationTimeUs);
            }
            mediaCodec.releaseOutputBuffer(outIndex, false);
        }
    }

    /**
     * Fills the 7-byte ADTS header (AAC LC, 48 kHz, stereo, no CRC) in front of an access unit,
     * so the sink can decode each PES payload on its own.
     */
    private static void writeAdtsHeader(byte[] frame) {
        int length = frame.length;
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) (((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6) + (FREQUENCY_INDEX << 2) + (CHANNELS >> 2));
        frame[3] = (byte) (((CHANNELS & 3) << 6) + (length >> 11));
        frame[4] = (byte) ((length & 0x7FF) >> 3);
        frame[5] = (byte) (((length & 7) << 5) + 0x1F);
        frame[6] = (byte) 0xFC;
    }

    private void sendFrame(byte[] frame, long ptsUs) {
        byte[] encrypted = packetizer.encrypt(frame);
        if (encrypted.length == 0) {
            sLog.e(TAG, "ERROR : encrypt audio frame error");
            return;
        }
        byte[] pes = RtpPacketizer.buildPesPacket(streamId, null, ptsUs, encrypted);
        byte[] rtp = RtpPacketizer.buildRtpPacket(15, ptsUs, null, null);
        sLog.verbose(TAG, "audio frame of " + frame.length + " bytes, deviceType " + mDeviceType);
        packetizer.packetize(rtp, false, pes, true, true, ptsUs);
    }
}
