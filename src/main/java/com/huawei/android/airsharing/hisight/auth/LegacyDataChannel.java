/*
 * Implements DataChannel over EmcomManagerEx one-hop calls under a fixed module name and type 1.
 * The peer is identified in every call by a JSON object whose UDID field comes from the device
 * given to connectDevice. A call counts as successful only when it returns 0.
 */
package com.huawei.android.airsharing.hisight.auth;

import android.emcom.OnehopSendDataPara;

import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.connection.ConnectionManager;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.emcom.EmcomManagerEx;

import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyDataChannel implements DataChannel {
    private static final String LEGACY_MODULE_NAME = "CastPlusDiscoveryModule";
    private static Logger sLog = Logger.getInstance();
    /**
     * Null until connectDevice receives a device. buildDeviceIdJson dereferences it, so sending or
     * disconnecting first requires a prior connectDevice.
     */
    private HiSightDevice peerIdentity = null;

    /**
     * Produces text such as {"UDID":"<indication>"}. If building the JSON fails, it falls back to
     * the bare string "UDID".
     */
    private String buildDeviceIdJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UDID", peerIdentity.getIndication());
        } catch (JSONException e) {
            sLog.e("Hisight-LegacyDataChannel", " get deviceId exception");
            return "UDID";
        }
        return jsonObject.toString();
    }

    /**
     * Produces {"encrypt":0} for every one-hop call, or an empty string if building the JSON
     * fails.
     */
    private static String getOnehopExtInfo() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("encrypt", 0);
            return jsonObject.toString();
        } catch (JSONException e) {
            sLog.e("Hisight-LegacyDataChannel", "getOnehopExtInfo, construct jsonData failed");
            return "";
        }
    }

    @Override
    public final boolean connectDevice(HiSightDevice peerIdentity) {
        boolean isSuccess = false;
        if (peerIdentity != null) {
            sLog.d("Hisight-LegacyDataChannel", "connectDevice");
            this.peerIdentity = peerIdentity;
            if (EmcomManagerEx.getInstance().onehopConnectDevice(buildDeviceIdJson(), LEGACY_MODULE_NAME,
                    1, getOnehopExtInfo()) == 0) {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    @Override
    public final boolean disconnectDevice() {
        sLog.d("Hisight-LegacyDataChannel", "disconnect device");
        ConnectionManager.getInstance().notifyReportDisconnectCompleted();
        return disconnect();
    }

    @Override
    public final boolean sendData(byte[] data) {
        if (data == null) {
            sLog.w("Hisight-LegacyDataChannel", "sendData is called with null data");
            return false;
        }
        EmcomManagerEx instance = EmcomManagerEx.getInstance();
        OnehopSendDataPara para = new OnehopSendDataPara();
        para.data = data;
        para.len = data.length;
        para.deviceId = buildDeviceIdJson();
        para.type = 1;
        para.moduleName = LEGACY_MODULE_NAME;
        boolean isSuccess = instance.onehopSendData(para) == 0;
        return isSuccess;
    }

    @Override
    public final boolean closeChannel() {
        return disconnect();
    }

    private boolean disconnect() {
        boolean isSuccess = true;
        sLog.i("Hisight-LegacyDataChannel", "disconnect method in");
        if (EmcomManagerEx.getInstance().onehopDisconnectDevice(buildDeviceIdJson(), LEGACY_MODULE_NAME,
                1, getOnehopExtInfo()) != 0) {
            sLog.w("Hisight-LegacyDataChannel", "disconnect socket failed");
            isSuccess = false;
        }
        return isSuccess;
    }
}
