/*
 * Watches P2P link speed broadcasts and, after repeated low readings, may start a ping over the
 * P2P link, then pauses monitoring. The broadcast receiver turns each reading into a message for
 * linkSpeedHandler, which keeps the low-reading counter and the on/off state. networkListener is
 * handed to PingTool as its link speed callback: a weak report is posted to eventHandler for
 * CallbackManager listeners, and a good report re-enables monitoring at once. init must run before
 * readings are handled and before deInit, and setP2pLinkInformation supplies the id and band the
 * checks use.
 */
package com.huawei.android.airsharing.miracast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.huawei.android.airsharing.device.HuaweiDevice;
import com.huawei.android.airsharing.hisight.ping.PingTool;
import com.huawei.android.airsharing.hisight.connection.BundleUtils;
import com.huawei.android.airsharing.looper.LooperHandler;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.player.DeviceInfo2;
import com.huawei.android.airsharing.player.DeviceManager2;

public class LinkSpeedManager {
    private static volatile LinkSpeedManager instance = null;
    private Context mContext = null;
    /**
     * Source of the target device checked before pinging; set by init.
     */
    DeviceManager2 player = null;
    /**
     * Chooses the low-speed threshold, 200 when true and 50 otherwise, and stays true until
     * setP2pLinkInformation changes it.
     */
    boolean isP2p5GBand = true;
    String p2pId = null;
    /**
     * 1 lets the receiver forward readings and 0 makes it ignore them. init sets 1, and a trigger
     * sets 0 for up to 60000 ms.
     */
    int state = 0;
    /**
     * Counts consecutive low readings. Any reading at or above the threshold resets it, as do
     * messages 0 and 1.
     */
    int counter = 0;
    private final BroadcastReceiver linkSpeedReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            // Readings that arrive while paused are dropped, not queued, so counting starts fresh
            // after a pause.
            if (state != 0) {
                String action = intent.getAction();
                if (action != null && "com.huawei.net.wifi.p2p.LINK_SPEED".equals(action)) {
                    // A missing extra gives -1, which counts as a low reading on either band.
                    int linkSpeed = Utils.getIntExtraSafe(intent, "linkSpeed", -1);
                    Message msg = linkSpeedHandler.obtainMessage(2);
                    msg.getData().putInt("linkSpeed", linkSpeed);
                    msg.sendToTarget();
                }
            }
        }
    };
    P2pEventListener networkListener = new P2pEventListener() {
        public final void onP2pNetworkWeak(int eventId, String type) {
            Logger.getInstance().d("LinkSpeedManager", "onP2pNetworkWeak");
            Message message = eventHandler.obtainMessage(0);
            message.getData().putInt("eventId", eventId);
            message.getData().putString("eventType", type);
            message.sendToTarget();
        }

        public final void onP2pNetworkGood() {
            Logger.getInstance().d("LinkSpeedManager", "onP2pNetworkGood");
            // Removing the pending delayed resume first ends the pause now instead of leaving a
            // second resume queued.
            linkSpeedHandler.removeMessages(1);
            linkSpeedHandler.obtainMessage(1).sendToTarget();
        }
    };
    LooperHandler linkSpeedHandler = new LooperHandler() {
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Pauses monitoring and schedules message 1 to resume it after 60000 ms.
                case 0:
                    counter = 0;
                    state = 0;
                    linkSpeedHandler.sendEmptyMessageDelayed(1, 60000);
                    return;
                case 1:
                    counter = 0;
                    state = 1;
                    return;
                case 2:
                    int linkSpeed = BundleUtils.getInt(msg.getData(), "linkSpeed", -1);
                    // Count consecutive low link speed reports; the threshold depends on the band
                    if (isP2p5GBand) {
                        if (linkSpeed < 200) {
                            counter++;
                        } else {
                            counter = 0;
                        }
                    } else if (linkSpeed < 50) {
                        counter++;
                    } else {
                        counter = 0;
                    }
                    Logger.getInstance().d("LinkSpeedManager", "handleCurrentLinkSpeed linkSpeed is " + linkSpeed + " mCounter is " + counter);
                    // Fires on the third consecutive low reading. With isP2p5GBand true, readings
                    // 150, 180, 190 give counter 1, 2, 3, and a reading of 250 anywhere in between
                    // would reset it to 0.
                    if (counter > 2) {
                        // The ping starts only when init supplied a player, a p2p id has been set
                        // and the target device is a HuaweiDevice with projection scene 2. The
                        // pause that follows happens in every case.
                        if (!(player == null || p2pId == null)) {
                            DeviceInfo2 device = player.getTargetDevice();
                            Logger.getInstance().d("LinkSpeedManager", "handlePing " + device);
                            if (device instanceof HuaweiDevice && device.getProjectionScene() == 2) {
                                PingTool pingTool = new PingTool(p2pId);
                                pingTool.setLinkSpeedCallback(networkListener);
                                pingTool.startPing(10, 500);
                            }
                        }
                        linkSpeedHandler.sendEmptyMessage(0);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };
    LooperHandler eventHandler = new LooperHandler() {
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 3400 is the fallback when the message carries no id.
                    int eventId = BundleUtils.getInt(msg.getData(), "eventId", 3400);
                    String type = BundleUtils.getString(msg.getData(), "eventType");
                    CallbackManager.getInstance().notifyEventUpdate(eventId, type);
                    return;
                default:
                    return;
            }
        }
    };

    private LinkSpeedManager() {
    }

    public static LinkSpeedManager getInstance() {
        if (instance == null) {
            synchronized (LinkSpeedManager.class) {
                if (instance == null) {
                    instance = new LinkSpeedManager();
                }
            }
        }
        return instance;
    }

    public final void init(Context context, DeviceManager2 player) {
        // Keeps the application context, so the singleton holds no shorter-lived Context.
        this.mContext = context.getApplicationContext();
        this.player = player;
        Logger.getInstance().d("LinkSpeedManager", "registerLinkSpeedBroadCast");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huawei.net.wifi.p2p.LINK_SPEED");
        // Broadcasts are accepted only from senders holding the named permission.
        this.mContext.registerReceiver(this.linkSpeedReceiver, filter, "com.huawei.wfd.permission.ACCESS_P2P_LINKSPEED", null);
        // Monitoring is active as soon as the receiver is registered.
        state = 1;
    }

    /**
     * Can be called before or after init, because the values are only read when a trigger fires.
     */
    public final void setP2pLinkInformation(String p2pId, boolean is5GBand) {
        Logger.getInstance().d("LinkSpeedManager", "setP2pLinkInformation isP2p5GBand " + is5GBand);
        this.p2pId = p2pId;
        this.isP2p5GBand = is5GBand;
    }

    /**
     * deInit must follow init, because mContext is null before then. The receiver is unregistered
     * first, then pending messages are dropped. The handlers' loopers keep running, because the
     * singleton's handlers serve the next init too.
     */
    public final void deInit() {
        Logger.getInstance().d("LinkSpeedManager", "unregisterLinkSpeedBroadCast");
        this.mContext.unregisterReceiver(this.linkSpeedReceiver);
        this.linkSpeedHandler.removeCallbacksAndMessages(null);
        this.eventHandler.removeCallbacksAndMessages(null);
    }
}
