/*
 * Routes display-related broadcasts to MiracastEngine. The trace is resumed first, then the intent
 * action is matched. The matching action calls the engine's status-change, casting,
 * extended-peer-info or display-data handler, and any other action is only logged.
 */
package com.huawei.android.airsharing.miracast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.reflect.ReflectDisplayManager;

final class DisplayStateReceiver extends BroadcastReceiver {
    private MiracastEngine engine;

    /**
     * The byte argument is ignored, and this package-visible constructor only forwards to the
     * private one.
     */
    DisplayStateReceiver(MiracastEngine miracastEngine, byte b) {
        this(miracastEngine);
    }

    private DisplayStateReceiver(MiracastEngine miracastEngine) {
        this.engine = miracastEngine;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The trace is resumed before the null checks, so this runs even for a null context or
        // intent.
        this.engine.dfxReporter.resumeMiracastTrace();
        if (context != null && intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // The status-changed action string is read through
                // ReflectDisplayManager.getString, not from a literal.
                if (action.equals(ReflectDisplayManager.getString("ACTION_WIFI_DISPLAY_STATUS_CHANGED"))) {
                    this.engine.handleDisplayStatusChanged(intent);
                } else if (action.equals("com.huawei.hardware.display.action.WIFI_DISPLAY_CASTING")) {
                    MiracastEngine.sLog.debug("MiraCastEngine", "mCurCastState = " + this.engine.curCastState);
                    // Casting is handled only while curCastState is 0, and any other state ignores
                    // the broadcast.
                    if (this.engine.curCastState == 0) {
                        this.engine.onWifiDisplayCasting();
                    }
                } else if (action.equals("com.huawei.net.wifi.p2p.peers.hw.extend.info")) {
                    this.engine.recHwExtendInfo(intent);
                } else if (action.equals("com.huawei.hardware.display.action.DISPLAY_DATA")) {
                    MiracastEngine.sLog.debug("MiraCastEngine", "receive display data direct broadcast");
                    // The payload is read with Utils.getStringExtraSafe and handed unparsed to the
                    // engine.
                    this.engine.parseDisplayData(Utils.getStringExtraSafe(intent, "com.huawei.airsharing.extra.EXTRA_DISPLAY_DATA"));
                } else {
                    MiracastEngine.sLog.info("MiraCastEngine", "onReceive in action is other");
                }
            }
        }
    }
}
