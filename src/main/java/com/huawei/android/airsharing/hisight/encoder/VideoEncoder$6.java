package com.huawei.android.airsharing.hisight.encoder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class VideoEncoder$6 extends Handler {
    private VideoEncoder encoder;

    VideoEncoder$6(VideoEncoder encoder, Looper looper) {
        super(looper);
        this.encoder = encoder;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Defaults to 0 when the message carries no displayMode, as with rotation messages.
        int displayMode = 0;
        // Message.getData never returns null, so the containsKey checks below are always safe to
        // call.
        Bundle data = msg.getData();
        if(data.containsKey("displayMode")) {
            displayMode = data.getInt("displayMode");
        }

        VideoEncoder.sLog.i("HiSight-M-EncoderVideo", "handle message: " + msg.what + ", displayMode is " + displayMode + ", mMultiWindowMode is " + this.encoder.multiWindowMode);
        switch(msg.what) {
            case 0: {
                if(data.containsKey("newRotation")) {
                    // currRotation is stored even in multi-window mode, so a later mode change
                    // starts from the latest rotation.
                    this.encoder.currRotation = data.getInt("newRotation");
                }

                if(this.encoder.multiWindowMode != 1) {
                    // The first argument is true only for rotation (what 0). Fold mode changes
                    // (what 1) and case 2 pass false.
                    this.encoder.applyRotationOrModeChange(true, displayMode, false);
                }

                break;
            }
            case 1: {
                if(this.encoder.multiWindowMode != 1) {
                    this.encoder.applyRotationOrModeChange(false, displayMode, false);
                }

                break;
            }
            case 2: {
                // Unlike cases 0 and 1, this case applies even while multiWindowMode is 1.
                this.encoder.applyRotationOrModeChange(false, displayMode, false);
                break;
            }
            case 3: {
                VideoEncoder.handleDisplayUpdate(this.encoder, data, displayMode);
                break;
            }
            case 4: {
                VideoEncoder.handleDisplayRefresh(this.encoder);
                break;
            }
            case 5: {
                VideoEncoder.handleDisplayRestore(this.encoder);
                break;
            }
        }
    }
}
