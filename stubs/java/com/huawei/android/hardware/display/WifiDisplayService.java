package com.huawei.android.hardware.display;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplay;
import android.hardware.display.WifiDisplayStatus;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's Wi-Fi Display service and the Miracast sinks (TVs) it reaches. The sinks
 * are the ones the system property airsharing.wfd.sinks names, as "name@address" entries separated
 * by commas; a scan finds them. A connect to one of them connects and starts casting (after the
 * user's confirmation when a verification code was shown); a connect to any other address fails
 * with "display connection timeout". Every change goes out as the platform's status broadcast, and
 * the vendor's casting and display-data broadcasts, as the phone's framework sends them.
 * DisplayManagerEx reaches it directly; the framework's DisplayManagerGlobal reaches it through the
 * host part of the start and the tests.
 */
public final class WifiDisplayService {
    public static final String SINKS_PROPERTY = "airsharing.wfd.sinks";

    private static final String TAG = "WifiDisplayService";

    private static final String ACTION_WIFI_DISPLAY_CASTING = "com.huawei.hardware.display.action.WIFI_DISPLAY_CASTING";

    private static final String ACTION_DISPLAY_DATA = "com.huawei.hardware.display.action.DISPLAY_DATA";

    private static final String EXTRA_DISPLAY_DATA = "com.huawei.airsharing.extra.EXTRA_DISPLAY_DATA";

    private static final String ACCESS_WIFI_DISPLAY_CASTING = "com.huawei.wfd.permission.ACCESS_WIFI_DISPLAY_CASTING";

    private static final String EXTRA_CONN_FAILED_REASON = "android.hardware.display.extra.WIFI_DISPLAY_CONN_FAILED_REASON";

    private static final int REASON_CONNECTION_TIMEOUT = 6;

    private static WifiDisplayService sInstance;

    private final Context mContext;

    private boolean mScanning;

    private WifiDisplay[] mDisplays = WifiDisplay.EMPTY_ARRAY;

    private WifiDisplay mActiveDisplay;

    private int mActiveState = WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED;

    private boolean mAwaitingVerification;

    private boolean mPaused;

    private WifiDisplayService(Context context) {
        mContext = context;
    }

    /**
     * The service of the application the caller runs in; a new application gets a new service.
     */
    public static synchronized WifiDisplayService getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new WifiDisplayService(app);
        }
        return sInstance;
    }

    public synchronized WifiDisplayStatus getStatus() {
        int scanState = mScanning ? WifiDisplayStatus.SCAN_STATE_SCANNING : WifiDisplayStatus.SCAN_STATE_NOT_SCANNING;
        return new WifiDisplayStatus(WifiDisplayStatus.FEATURE_STATE_ON, scanState, mActiveState, mActiveDisplay,
                mDisplays, null);
    }

    private static WifiDisplay[] readSinks() {
        List<WifiDisplay> sinks = new ArrayList<>();
        for (String entry : System.getProperty(SINKS_PROPERTY, "").split(",")) {
            int at = entry.lastIndexOf('@');
            if (at > 0) {
                sinks.add(new WifiDisplay(entry.substring(at + 1).trim(), entry.substring(0, at).trim(), null, true,
                        true, false));
            }
        }
        return sinks.toArray(WifiDisplay.EMPTY_ARRAY);
    }

    public synchronized void startScan() {
        mScanning = true;
        mDisplays = readSinks();
        sendStatus(-1);
    }

    public synchronized void stopScan() {
        mScanning = false;
        sendStatus(-1);
    }

    /**
     * With a verification code, casting waits for checkVerificationResult.
     */
    public synchronized void connect(String address, String verificationCode) {
        WifiDisplay sink = null;
        for (WifiDisplay display : mDisplays) {
            if (display.getDeviceAddress().equalsIgnoreCase(address)) {
                sink = display;
            }
        }
        mActiveDisplay = (sink != null) ? sink : new WifiDisplay(address, address, null, false, false, false);
        mActiveState = WifiDisplayStatus.DISPLAY_STATE_CONNECTING;
        sendStatus(-1);
        if (sink == null) {
            Log.w(TAG, "no sink answers at " + address);
            mActiveDisplay = null;
            mActiveState = WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED;
            sendStatus(REASON_CONNECTION_TIMEOUT);
            return;
        }
        mActiveState = WifiDisplayStatus.DISPLAY_STATE_CONNECTED;
        sendStatus(-1);
        mAwaitingVerification = verificationCode != null;
        if (!mAwaitingVerification) {
            startCasting();
        }
    }

    public synchronized void checkVerificationResult(boolean isConfirmed) {
        if (!mAwaitingVerification) {
            return;
        }
        mAwaitingVerification = false;
        if (isConfirmed) {
            startCasting();
        } else {
            disconnect();
        }
    }

    public synchronized void disconnect() {
        if (mActiveDisplay == null) {
            return;
        }
        mActiveDisplay = null;
        mActiveState = WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED;
        mAwaitingVerification = false;
        mPaused = false;
        sendDisplayData("STATE_CHANGED=STOPPED");
        sendStatus(-1);
    }

    public synchronized void pause() {
        if (mActiveState == WifiDisplayStatus.DISPLAY_STATE_CONNECTED && !mPaused) {
            mPaused = true;
            sendDisplayData("STATE_CHANGED=PAUSED");
        }
    }

    public synchronized void resume() {
        if (mActiveState == WifiDisplayStatus.DISPLAY_STATE_CONNECTED && mPaused) {
            mPaused = false;
            sendDisplayData("STATE_CHANGED=PLAYING");
        }
    }

    private void startCasting() {
        mContext.sendBroadcast(new Intent(ACTION_WIFI_DISPLAY_CASTING), ACCESS_WIFI_DISPLAY_CASTING);
        sendDisplayData("STATE_CHANGED=PLAYING");
    }

    private void sendDisplayData(String data) {
        Intent intent = new Intent(ACTION_DISPLAY_DATA).putExtra(EXTRA_DISPLAY_DATA, data);
        mContext.sendBroadcast(intent, ACCESS_WIFI_DISPLAY_CASTING);
    }

    private void sendStatus(int failedReason) {
        Intent intent = new Intent(DisplayManager.ACTION_WIFI_DISPLAY_STATUS_CHANGED);
        intent.putExtra(DisplayManager.EXTRA_WIFI_DISPLAY_STATUS, getStatus());
        if (failedReason != -1) {
            intent.putExtra(EXTRA_CONN_FAILED_REASON, failedReason);
        }
        mContext.sendBroadcast(intent);
    }
}
