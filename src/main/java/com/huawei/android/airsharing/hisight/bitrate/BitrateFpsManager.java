/*
 * Adjusts the stream's bitrate, frame rate and slice count from thermal level, sender-queue
 * congestion, battery charge and the foreground app. Each signal becomes a message on one
 * HandlerThread, and BitrateHandler calls back into the package-private methods here, so these
 * checks run one at a time on that thread. Decisions go out through MetricsListener, and RTSP
 * actions go to the ping callback. The constructor starts the thread and the service lookup.
 * play() starts the five-minute battery check and re-evaluates the current app, pause() halts
 * pinging and battery checks, and stop() tears everything down.
 */
package com.huawei.android.airsharing.hisight.bitrate;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import com.huawei.android.airsharing.hisight.media.MediaEventListener;
import com.huawei.android.airsharing.hisight.media.MediaManager;
import com.huawei.android.airsharing.hisight.ping.PingTool;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.reflect.ReflectTools;
import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.app.IHwActivityNotifierEx;
import com.huawei.android.iaware.IAwareSdkEx;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

public final class BitrateFpsManager {
    final static TimeUnit timeUnit;
    static Logger sLog;
    /**
     * Holds queue-full events from solveSenderQueueFullEvent. It is cleared on play, pause and
     * stop, and whenever a bitrate cut fires.
     */
    final BlockingQueue senderQueue;
    ThermalCallbackBinder thermalCallback;
    /**
     * The last thermal level reported. It starts at 0, so only a change away from 0 reaches the
     * listener.
     */
    int thermalLevel;
    final MetricsListener listener;
    private final int mDeviceType;
    final BitrateHandler handler;
    private final HandlerThread handlerThread;
    BatteryManager batteryManager;
    private final Context mContext;
    private final SendQueueListener senderQueueListener;
    /**
     * The last app type acted on. -1 means none and matches neither type 8 nor type 9, so no exit
     * action fires from it. Guarded by this object's lock.
     */
    private int appType;
    private final IHwActivityNotifierEx activityNotifier;
    final PingTool pinger;
    private MediaEventListener pingCallback;

    static {
        timeUnit = TimeUnit.MILLISECONDS;
        BitrateFpsManager.sLog = Logger.getInstance();
    }

    public BitrateFpsManager(Context context, String ip, int port, MetricsListener listener, int deviceType) {
        super();
        // Holds DelayTasks of 60000 ms, so the queue size counts queue-full events seen within
        // the last minute.
        this.senderQueue = new DelayQueue();
        this.thermalCallback = null;
        this.thermalLevel = 0;
        this.appType = -1;
        this.pingCallback = null;
        // The activity manager calls this on each app switch. It only posts message 107 with the
        // target package, so the type lookup and the actions run on the handler thread, not on the
        // caller's.
        this.activityNotifier = new IHwActivityNotifierEx() {
            @Override
            public void call(Bundle extras) {
                if(extras == null) {
                    BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "AMS callback, extras is null");
                    return;
                }

                handler.sendMessage(handler.obtainMessage(107, extras.getString("toPackage")));
            }
        };
        BitrateFpsManager.sLog.d("HiSight-M-BitrateFpsManager", "BitrateFpsManager Constructor in");
        this.mContext = context;
        Object service = this.mContext.getSystemService("batterymanager");
        if(service instanceof BatteryManager) {
            this.batteryManager = (BatteryManager)service;
        }

        this.listener = listener;
        this.mDeviceType = deviceType;
        // The thread must be started before getLooper() so that the handler below gets a live
        // looper.
        this.handlerThread = new HandlerThread("BitrateFpsManager");
        this.handlerThread.start();
        this.senderQueueListener = new QueueListenerBridge(this);
        this.handler = new BitrateHandler(this, this.handlerThread.getLooper());
        // Registered only after handler is assigned, because the notifier posts to it on the first
        // switch.
        ActivityManagerEx.registerHwActivityNotifier(this.activityNotifier, "appSwitch");
        PingTool pingTool = new PingTool(ip);
        this.pinger = pingTool;
        // Looks up the IAware SDK service and registers the thermal callback, retrying while the
        // service is not up.
        this.handler.sendMessage(this.handler.obtainMessage(101, 1, 0));
        BitrateFpsManager.sLog.d("HiSight-M-BitrateFpsManager", "BitrateFpsManager Constructor out");
    }

    public final void play() {
        BitrateFpsManager.sLog.i("HiSight-M-BitrateFpsManager", "play in");
        // Starts the battery-check chain. arg1 0 is the last battery value the first check logs,
        // and each check then reschedules itself every 300000 ms.
        this.handler.sendMessageDelayed(this.handler.obtainMessage(106, 0, 0), 300000);
        this.senderQueue.clear();
        Object activityInfo = ActivityManagerEx.getLastResumedActivity();
        if(activityInfo != null) {
            synchronized(this) {
                // Resetting to -1 makes handleAppSwitch treat the current app as new. Its entry
                // action (RTSP 10001 or two slices) fires again, and no exit action fires.
                this.appType = -1;
                this.handleAppSwitch(((ActivityInfo)activityInfo).packageName);
            }
        }
    }

    public final void pause() {
        BitrateFpsManager.sLog.i("HiSight-M-BitrateFpsManager", "pause in");
        this.pinger.pausePing();
        // Removing pending 106 messages breaks the self-rescheduling battery chain until play()
        // starts it again.
        this.handler.removeMessages(106);
        this.senderQueue.clear();
    }

    public final SendQueueListener getSenderQueueListener() {
        BitrateFpsManager.sLog.d("HiSight-M-BitrateFpsManager", "getSenderQueueListener in");
        return this.senderQueueListener;
    }

    public final void setPingCallback(MediaEventListener callback) {
        BitrateFpsManager.sLog.d("HiSight-M-BitrateFpsManager", "setPingCallback in");
        this.pingCallback = callback;
        this.pinger.setHiSightPingCallback(callback);
    }

    public final void stop() {
        BitrateFpsManager.sLog.d("HiSight-M-BitrateFpsManager", "stop in");
        // Unregistered first so that no new 107 messages are posted during shutdown.
        ActivityManagerEx.unregisterHwActivityNotifier(this.activityNotifier);
        BitrateFpsManager.sLog.d("HiSight-M-BitrateFpsManager", "MsgThread quit returns : " + this.handlerThread.quit());
        this.handler.removeCallbacksAndMessages(null);
        this.pinger.release();
        this.senderQueue.clear();
    }

    /**
     * Runs through message 101, with arg1 as the attempt number. The constructor sends 1, and each
     * miss reposts with count+1 after 5000 ms. Attempts 1, 2 and 3 look the service up; attempt 4
     * only logs and stops, about 15 s after the first.
     */
    final void checkSdkService(int retryCount) {
        BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "checkSdkService in, retry time : " + retryCount);
        if(retryCount > 3) {
            BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "ERROR : failed to get IAwareSdkService, count 3");
        }
        else if(ReflectTools.getService("IAwareSdkService") != null) {
            BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "IAwareSdkService on");
            BitrateFpsManager.sLog.d("HiSight-M-BitrateFpsManager", "registerThermalCallback in");
            if(this.thermalCallback == null) {
                this.thermalCallback = new ThermalCallbackBinder(this);
            }

            // The same binder is reused across retries and linked to the service death before it is
            // registered again.
            this.thermalCallback.linkToSdkService();
            IAwareSdkEx.registerCallback(3034, "com.huawei.android.airsharing.hisight.media", this.thermalCallback);
        }
        else {
            // service not up yet, retry later
            Message msg = this.handler.obtainMessage(101, retryCount + 1, 0);
            this.handler.sendMessageDelayed(msg, 5000);
        }
    }

    /**
     * Reached through message 102. A repeat of the current level is ignored. A change reports high
     * temperature only for level 3: 0 to 3 gives true, then 3 to 2 gives false.
     */
    final void onThermalLevelChanged(int level) {
        BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "Thermal notify level : " + level);
        if(this.thermalLevel != level) {
            this.thermalLevel = level;
            this.listener.setBitrateByTemperature("we have got TRANSACTION_ASYNC_THERMAL_REPORT_CALLBACK from iAware, event is" + level, this.thermalLevel == 3);
        }
    }

    /**
     * Reached through message 105. Each event raises the bitrate by a fixed 500000.
     */
    final void onSenderQueueEmpty() {
        BitrateFpsManager.sLog.i("HiSight-M-BitrateFpsManager", "Notice : SenderQueueEmptyEvent trigger, Bitrate increase " + MediaManager.formatBitrate(500000));
        this.listener.changeBitrateByDelta("we have got SenderQueueEmptyEvent 10 times", 500000);
    }

    /**
     * Reached through message 104, with arg1 as the number of new full events. Each event adds one
     * task to the delay queue.
     */
    final void solveSenderQueueFullEvent(int count) {
        if(count <= 0 || count > 5) {
            BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "ERROR : solveSenderQueueFullEvent, get illegal num : " + count);
        }

        int index = 0;
        try {
            for(; index < count; index++) {
                this.senderQueue.put(new DelayTask(60000L));
            }

            // drop events whose delay has already expired
            while(this.senderQueue.size() > 0 && this.senderQueue.poll(1L, BitrateFpsManager.timeUnit) != null) {
            }

            // Ten or more recent events halve the bitrate. For example, nine queued plus a count
            // of 2 gives 11. The clear restarts counting from zero, so one burst cuts the bitrate
            // only once.
            if(this.senderQueue.size() >= 10) {
                this.listener.changeBitrateByRate("we have got SenderQueueFullEvent " + this.senderQueue.size() + " times", 0.5);
                this.senderQueue.clear();
            }
        }
        catch(InterruptedException | ClassCastException | IllegalArgumentException e) {
            BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "ERROR : solveSenderQueueFullEvent Exception : " + e.toString());
        }
    }

    /**
     * Reached through message 106, and reads the charge as a percent. At 80 or more, or while
     * charging at 40 or more, fps goes to 60; at 30 or less it goes to 30. In between (50 and not
     * charging, or 35 while charging) fps is left as it is. lastBattery is only logged.
     */
    final void checkBatteryInfo(int lastBattery) {
        if(this.batteryManager != null) {
            int currBattery = this.batteryManager.getIntProperty(4);
            BitrateFpsManager.sLog.i("HiSight-M-BitrateFpsManager", "checkBatteryInfo, currBattery is " + currBattery + ", lastBattery is " + lastBattery);
            if(currBattery >= 80) {
                this.listener.setFps("we have got GoodBattery Event, currBattery is " + currBattery, 60);
            }
            else if(this.batteryManager.isCharging() && currBattery >= 40) {
                BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "checkBatteryInfo Battery isCharging");
                this.listener.setFps("we have got GoodBattery Event, Battery isCharging", 60);
            }
            else if(currBattery <= 30) {
                this.listener.setFps("we have got BadBattery Event, currBattery is " + currBattery, 30);
            }

            // Passes the current reading as the next lastBattery. This keeps the five-minute chain
            // alive until pause or stop removes it.
            Message msg = this.handler.obtainMessage(106, currBattery, 0);
            this.handler.sendMessageDelayed(msg, 300000);
        }
    }

    /**
     * Synchronized because it runs on the handler thread and also from play() on the caller's
     * thread. The new type's entry action runs before the old type's exit action: going from 8 to
     * 9 sets two slices, then sends RTSP 10002. The same type twice does nothing.
     */
    final synchronized void handleAppSwitch(String packageName) {
        int appType = BitrateFpsManager.getAppType(packageName);
        if(this.appType != appType) {
            if(appType == 8) {
                // RTSP 10001 is sent only while the secure setting is 0 or absent, since the
                // default is 0.
                if(Settings.Secure.getInt(this.mContext.getContentResolver(), "selected-proj-mode", 0) == 0) {
                    this.sendActionByRtsp(10001, "");
                }
            }
            else if(appType == 9) {
                this.listener.setSliceNum("Game Scene in", 2);
            }

            if(this.appType == 8) {
                this.sendActionByRtsp(10002, "");
            }
            else if(this.appType == 9) {
                this.listener.setSliceNum("Game Scene out", 1);
            }

            this.appType = appType;
        }
    }

    /**
     * Makes a synchronous binder call, code 25, to the CMS service. It returns -1 for a null
     * package, a missing service or a RemoteException. The finally block recycles both parcels on
     * every path, including the return inside try.
     */
    private static int getAppType(String packageName) {
        int appType = -1;
        if(packageName == null) {
            BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "getAppType fail, packageName is null");
            return appType;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            IBinder service = ReflectTools.getService("IAwareCMSService");
            if(service != null) {
                // ask the iAware CMS service for the app type of the package
                data.writeInterfaceToken("android.rms.iaware.ICMSManager");
                data.writeString(packageName);
                service.transact(25, data, reply, 0);
                // Must come before readInt, so that a reported remote exception is thrown instead
                // of being read as the type.
                reply.readException();
                appType = reply.readInt();
                BitrateFpsManager.sLog.i("HiSight-M-BitrateFpsManager", "getAppType, pkgName = " + packageName + ", appType = " + appType);
                return appType;
            }

            BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "getAppType fail, packageName = " + packageName);
        }
        catch(RemoteException e) {
            BitrateFpsManager.sLog.e("HiSight-M-BitrateFpsManager", "getAppBasicType Exception: " + e.toString());
        }
        finally {
            data.recycle();
            reply.recycle();
        }

        return appType;
    }

    /**
     * Forwards RTSP actions to the ping callback only for device type 7; other device types drop
     * them.
     */
    private void sendActionByRtsp(int action, String param) {
        if(this.mDeviceType == 7) {
            BitrateFpsManager.sLog.i("HiSight-M-BitrateFpsManager", "sendActionByRtsp, action is " + action + " param " + param);
            this.pingCallback.onStatusMessage(action, param);
        }
    }
}
