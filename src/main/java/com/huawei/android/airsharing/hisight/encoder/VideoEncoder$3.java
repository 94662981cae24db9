package com.huawei.android.airsharing.hisight.encoder;

import android.database.ContentObserver;
import android.os.Handler;

final class VideoEncoder$3 extends ContentObserver {
    private VideoEncoder encoder;

    VideoEncoder$3(VideoEncoder encoder, Handler handler) {
        super(handler);
        this.encoder = encoder;
    }

    @Override
    public final void onChange(boolean selfChange) {
        VideoEncoder.sLog.d("HiSight-M-EncoderVideo", "GestureNavigationStatusObserver in, onChange called");
        // Gesture navigation changes are applied only while displayMode is 3. In other modes they
        // are dropped.
        if(this.encoder.displayMode == 3) {
            this.encoder.updateGestureNavigationStatus();
        }
    }
}
