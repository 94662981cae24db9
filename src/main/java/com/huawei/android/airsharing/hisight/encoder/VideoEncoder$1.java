package com.huawei.android.airsharing.hisight.encoder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.WindowManager;

final class VideoEncoder$1 extends BroadcastReceiver {
    private VideoEncoder encoder;

    VideoEncoder$1(VideoEncoder encoder) {
        super();
        this.encoder = encoder;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        DisplayMetrics displayMetrics;
        if(intent != null && intent.getAction() != null) {
            // Only this action is handled. Any other broadcast, a null intent or a null action is
            // ignored.
            if("huawei.intent.action.APS_RESOLUTION_CHANGE_ACTION".equals(intent.getAction())) {
                displayMetrics = new DisplayMetrics();
                // The size is read again from the default display rather than taken from the
                // intent. If the service is not a WindowManager, no resize is reported.
                Object systemService = this.encoder.mContext.getSystemService("window");
                if(systemService instanceof WindowManager) {
                    ((WindowManager)systemService).getDefaultDisplay().getRealMetrics(displayMetrics);
                    VideoEncoder.sLog.i("HiSight-M-EncoderVideo", "updateDisplayMetric width : " + displayMetrics.widthPixels + " height : " + displayMetrics.heightPixels);
                    this.encoder.callback.onResolutionChanged(displayMetrics.widthPixels, displayMetrics.heightPixels);
                }
            }
        }
    }
}
