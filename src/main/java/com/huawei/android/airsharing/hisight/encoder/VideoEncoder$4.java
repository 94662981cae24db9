package com.huawei.android.airsharing.hisight.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

final class VideoEncoder$4 extends MediaCodec.Callback {
    private VideoEncoder encoder;

    VideoEncoder$4(VideoEncoder encoder) {
        super();
        this.encoder = encoder;
    }

    /**
     * Left empty: this callback never queues input to the codec.
     */
    @Override
    public final void onInputBufferAvailable(MediaCodec codec, int inputBufferId) {
    }

    @Override
    public final void onOutputBufferAvailable(MediaCodec codec, int outputBufferId, MediaCodec.BufferInfo info) {
        long startTime = System.currentTimeMillis();
        // Output is handled under the encoder's mLock, so this callback thread must not already
        // hold a lock that waits on mLock.
        synchronized(this.encoder.mLock) {
            VideoEncoder.sLog.trace("HiSight-M-EncoderVideo", "onOutputBufferAvailable enter, index is " + outputBufferId);
            VideoEncoder.handleOutputBuffer(this.encoder, codec, outputBufferId, info);
        }

        long costTime = System.currentTimeMillis() - startTime;
        VideoEncoder.sLog.trace("HiSight-M-EncoderVideo", "solve onOutputBufferAvailable done, cost : " + costTime + " ms!");
        // Takes more than 8 ms is only logged. The buffer has already been handled at this point.
        if(costTime > 8) {
            VideoEncoder.sLog.e("HiSight-M-EncoderVideo", "NOTICE : solve onOutputBufferAvailable cost : " + costTime + " ms, should less than 8 ms!");
        }
    }

    @Override
    public final void onError(MediaCodec codec, MediaCodec.CodecException e) {
        VideoEncoder.sLog.e("HiSight-M-EncoderVideo", "ERROR : MediaCodec Callback onError : " + e.toString());
        if(this.encoder.callback != null) {
            this.encoder.callback.onSessionStart();
        }
    }

    @Override
    public final void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        VideoEncoder.sLog.i("HiSight-M-EncoderVideo", "MediaCodec Callback onOutputFormatChanged");
        try {
            // The format is read from the codec, not from the format argument. getOutputFormat
            // throws IllegalStateException when the codec is not executing, for example during
            // stop or release. Catching it keeps the callback thread alive.
            VideoEncoder.handleOutputFormat(this.encoder, codec.getOutputFormat());
        }
        catch(IllegalStateException e) {
            VideoEncoder.sLog.e("HiSight-M-EncoderVideo", "ERROR : onOutputFormatChanged IllegalStateException : " + e.toString());
        }
    }
}
