package com.huawei.android.airsharing.hisight.encoder;

import com.huawei.android.airsharing.dft.DftManager;

import java.util.TimerTask;

final class VideoEncoder$7 extends TimerTask {
    private VideoEncoder encoder;

    VideoEncoder$7(VideoEncoder encoder) {
        super();
        this.encoder = encoder;
    }

    @Override
    public final void run() {
        // The count covers the frames since the previous run. It is reported and then reset to 0,
        // so each run measures one timer period.
        VideoEncoder.sLog.i("HiSight-M-EncoderVideo", "We have got " + this.encoder.frameCount + " frames from Encoder.");
        DftManager.getInstance().updateVtpState(this.encoder.frameCount);
        VideoEncoder.resetFrameCount(this.encoder, 0);
    }
}
