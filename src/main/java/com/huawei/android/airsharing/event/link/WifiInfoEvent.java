/*
 * Gathers station and P2P Wi-Fi link figures plus the last abnormal P2P disconnect code. It
 * reports them as one HiEventEx and answers whether a weak or failed link was to be expected.
 * refreshWifiInfo parses the error code, reads the WifiManager switch state, and passes the
 * station and P2P WifiInfo to recordWifiInfo, which fills one column of signalValues each.
 * isWifiInfoExpected and toHiEvent only read this state, so they reflect the latest refresh.
 */
package com.huawei.android.airsharing.event.link;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;
import com.huawei.android.net.wifi.p2p.WifiP2pManagerCommonEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiInfoEvent extends ReportEvent {
    private static final Logger logger = Logger.getInstance();
    private static WifiInfoEvent instance = null;

    /**
     * Rows hold frequency, RSSI, link speed, receive link speed, SNR and channel load. Column 0 is
     * the station link and column 1 the P2P link, and -1 marks a value never read.
     */
    private int[][] signalValues = {{-1, -1}, {-1, -1}, {-1, -1},
                                  {-1, -1}, {-1, -1}, {-1, -1}};
    // p2pErrorCode allow : 3
    private int p2pErrorCode = 0;
    private boolean wifiEnabled = false;

    private WifiInfoEvent() {
    }

    public static synchronized WifiInfoEvent getInstance() {
        if (instance == null) {
            instance = new WifiInfoEvent();
        }
        return instance;
    }

    public void refreshWifiInfo(Context context, String abnormalDiscInfo) {
        if (context == null) {
            return;
        }
        // An empty or missing string only logs, and the rest of the refresh still runs. The error
        // code keeps its old value here, and also when the JSON lacks the key, because getInt then
        // throws JSONException.
        if (TextUtils.isEmpty(abnormalDiscInfo)) {
            logger.e ("WifiInfoEvent", "get info is invalid");
        } else {
            try {
                JSONObject jsonObj = new JSONObject(abnormalDiscInfo);
                p2pErrorCode = jsonObj.getInt("ABNORMAL_DISCONNECT_ERROR_CODE");
                logger.d("WifiInfoEvent", "refreshWifiP2pErrorCode ERRCODE=" + p2pErrorCode);
            } catch (JSONException e) {
                logger.e("WifiInfoEvent", "refreshWifiP2pErrorCode failed, json error");
            }
        }

        // A missing or unexpected service ends the refresh before wifiEnabled or any signal value
        // changes.
        Object systemService = context.getSystemService("wifi");
        if (!(systemService instanceof WifiManager)) {
            logger.e("WifiInfoEvent", "get wifiManager fail");
            return;
        }
        WifiManager manager = (WifiManager)systemService;
        wifiEnabled = manager.isWifiEnabled();
        WifiInfo wifiInfo = manager.getConnectionInfo();
        // Station values are written first, then P2P values. A null WifiInfo for either link
        // leaves that column with its previous values.
        recordWifiInfo(wifiInfo, 0);

        WifiInfo p2pWifiInfo = WifiP2pManagerCommonEx.getP2pLinkedInfo();
        recordWifiInfo(p2pWifiInfo, 1);
    }

    private void recordWifiInfo(WifiInfo wifiInfo, int type) {
        if (wifiInfo == null) {
            logger.d("WifiInfoEvent", "wifiInfo is null");
            return;
        }
        if (type != 0 && type != 1) {
            logger.d("WifiInfoEvent", "type is invalid");
            return;
        }
        signalValues[0][type] = wifiInfo.getFrequency();
        signalValues[1][type] = wifiInfo.getRssi();
        signalValues[2][type] = wifiInfo.getLinkSpeed();
        signalValues[3][type] = wifiInfo.getRxLinkSpeedMbps();

        // Both methods are looked up before either is invoked, so a missing method leaves rows 4
        // and 5 unchanged while rows 0 to 3 are already updated.
        try {
            Class<?> clazz = Class.forName("android.net.wifi.WifiInfo");
            Method getSnrMethod = clazz.getDeclaredMethod("getSnr");
            Method getChloadMethod = clazz.getDeclaredMethod("getChload");
            signalValues[4][type] = (Integer) getSnrMethod.invoke(wifiInfo);
            signalValues[5][type] = (Integer) getChloadMethod.invoke(wifiInfo);
        } catch (IllegalArgumentException e) {
            logger.e("WifiInfoEvent", " IllegalArgumentException");
        } catch (InvocationTargetException e) {
            logger.e("WifiInfoEvent", " InvocationTargetException");
        } catch (NoSuchMethodException e) {
            logger.e("WifiInfoEvent", " NoSuchMethodException");
        } catch (IllegalAccessException e) {
            logger.e("WifiInfoEvent", " IllegalAccessException");
        } catch (SecurityException e) {
            logger.e("WifiInfoEvent", " SecurityException");
        } catch (ClassNotFoundException e) {
            logger.e("WifiInfoEvent", " ClassNotFoundException");
        }
    }

    /**
     * Returns true when a poor link has an outside cause: for P2P, an error code of 0 or 3; for
     * either link, an RSSI below -70 or Wi-Fi switched off. For example, a station RSSI of -75
     * with Wi-Fi on gives true, while -65 gives false.
     */
    public boolean isWifiInfoExpected(boolean isWifiP2p) {
        // WifiP2P Connection
        boolean isExpected = false;
        int wifiRssi = 0;
        if (isWifiP2p) {
            // wifiP2pErrorCode is expected
            if (p2pErrorCode == 0 || p2pErrorCode == 3) {
                isExpected = true;
            }
            wifiRssi = signalValues[1][1];
        } else {
            wifiRssi = signalValues[1][0];
        }

        logger.d("WifiInfoEvent", "isWifiInfoExpected isWifiP2p=" + isWifiP2p + " p2pErrCode="
                + p2pErrorCode + " wifiRssi=" + wifiRssi + " wifiEnabled=" + wifiEnabled);
        // the IS signal performence limit :  -70
        if (wifiRssi < -70 || !wifiEnabled) {
            isExpected = true;
        }

        return isExpected;
    }

    @Override
    public void reset() {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 2; j++) {
                signalValues[i][j] = -1;
            }
        }
        // After reset the code is -1, which matches neither expected code, so P2P then counts as
        // expected only through the RSSI or Wi-Fi switch rule.
        p2pErrorCode = -1;
    }

    @Override
    public HiEventEx toHiEvent() {
        // Station values go under the plain keys and P2P values under the _P2P keys, taken from
        // column 0 or 1 of the same row.
        return new HiEventEx(950005007)
            .putInt("FREQ", signalValues[0][0])
            .putInt("RSSI", signalValues[1][0])
            .putInt("LINKSPEED", signalValues[2][0])
            .putInt("RXLINKSPEED", signalValues[3][0])
            .putInt("SNR", signalValues[4][0])
            .putInt("CHLOAD", signalValues[5][0])
            .putInt("FREQ_P2P", signalValues[0][1])
            .putInt("RSSI_P2P", signalValues[1][1])
            .putInt("LINKSPEED_P2P", signalValues[2][1])
            .putInt("RXLINKSPEED_P2P", signalValues[3][1])
            .putInt("SNR_P2P", signalValues[4][1])
            .putInt("CHLOAD_P2P", signalValues[5][1]);
    }
}
