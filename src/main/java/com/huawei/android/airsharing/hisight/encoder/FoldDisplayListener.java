/*
 * Turns fold-screen display-mode changes into message 1 on the encoder's callback handler. The
 * mode change is then handled on that handler's thread, not on the notifier's thread.
 */
package com.huawei.android.airsharing.hisight.encoder;

import android.os.Bundle;
import android.os.Message;

import com.huawei.android.fsm.HwFoldScreenManagerEx;

final class FoldDisplayListener implements HwFoldScreenManagerEx.FoldDisplayModeListener {
    private VideoEncoder encoder;

    FoldDisplayListener(VideoEncoder encoder) {
        super();
        this.encoder = encoder;
    }

    public final void onScreenDisplayModeChange(int displayMode) {
        VideoEncoder.sLog.i("HiSight-M-EncoderVideo", "onScreenDisplayModeChange in, displayMode: " + displayMode);
        // Modes of zero and below are dropped before anything is posted.
        if(displayMode <= 0) {
            VideoEncoder.sLog.e("HiSight-M-EncoderVideo", "invalid input: displayMode is negative");
            return;
        }

        // While the encoder's multi-window mode is 1, a fold change is only logged and no message
        // is posted, so no pending or new mode reaches the handler.
        if(this.encoder.multiWindowMode == 1) {
            VideoEncoder.sLog.i("HiSight-M-EncoderVideo", "onScreenDisplayModeChange in, but mMultiWindowMode is " + this.encoder.multiWindowMode);
        }
        else {
            // Coalesces bursts: only the newest fold mode waits on the handler as message 1,
            // carrying displayMode for processRotationOrModeChange.
            this.encoder.callbackHandler.removeMessages(1);
            Message msg = Message.obtain();
            msg.what = 1;
            Bundle data = new Bundle();
            data.putInt("displayMode", displayMode);
            msg.setData(data);
            this.encoder.callbackHandler.sendMessage(msg);
            VideoEncoder.sLog.i("HiSight-M-EncoderVideo", "onScreenDisplayModeChange out");
        }
    }
}
