package com.huawei.android.airsharing.hisight.encoder;

import android.os.Bundle;
import android.os.Message;

import com.huawei.android.view.IRotationWatcherEx;

final class VideoEncoder$5 extends IRotationWatcherEx {
    private VideoEncoder encoder;

    VideoEncoder$5(VideoEncoder encoder) {
        super();
        this.encoder = encoder;
    }

    public final void onRotationChanged(int newRotation) {
        // Rotation is ignored entirely while multiWindowMode is 1.
        if(this.encoder.multiWindowMode == 1) {
            VideoEncoder.sLog.i("HiSight-M-EncoderVideo", "onRotationChanged in, but mMultiWindowMode is " + this.encoder.multiWindowMode);
        }
        else {
            VideoEncoder.sLog.i("HiSight-M-EncoderVideo", "onRotationChanged, NewRotation " + newRotation + ", CurrRotation " + this.encoder.currRotation);
            // Only tablets forward rotation. On other devices the callback does nothing beyond
            // logging.
            if(this.encoder.isTablet) {
                // Dropping any queued rotation message means only the newest rotation is applied
                // when the handler catches up.
                this.encoder.callbackHandler.removeMessages(0);
                Message msg = Message.obtain();
                msg.what = 0;
                Bundle data = new Bundle();
                data.putInt("newRotation", newRotation);
                msg.setData(data);
                this.encoder.callbackHandler.sendMessage(msg);
            }
        }
    }
}
