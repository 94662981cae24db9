package com.huawei.android.airsharing.hisight.encoder;

import android.database.ContentObserver;
import android.os.Handler;

final class VideoEncoder$2 extends ContentObserver {
    private VideoEncoder encoder;

    /**
     * onChange runs on the given handler's thread, or on a binder thread if the handler is null.
     */
    VideoEncoder$2(VideoEncoder encoder, Handler handler) {
        super(handler);
        this.encoder = encoder;
    }

    @Override
    public final void onChange(boolean selfChange) {
        VideoEncoder.sLog.d("HiSight-M-EncoderVideo", "NavigationStatusObserver in, onChange called");
        // Any change to the observed setting re-reads the navigation status.
        this.encoder.updateNavigationStatus();
    }
}
