/*
 * Turns an authentication result, with an optional JSON payload, into updates on the shared
 * HiSightSession and then into one state-machine message or device status notification. When a
 * JSON object is present, its non-empty string fields overwrite three session fields. The active
 * device may get a user id and a product name, and the session flags are recomputed. After that,
 * only the integer result picks the action from a fixed switch. Fields are written directly into
 * the session before the switch, so the virgin-sink report in case 12 reads the values set earlier
 * in the same call.
 */
package com.huawei.android.airsharing.hisight;

import android.text.TextUtils;

import com.huawei.android.airsharing.dft.ReporterUtil;
import com.huawei.android.airsharing.hisight.connection.JsonCallback;

import org.json.JSONObject;

/**
 * Keeps no state of its own beyond the session reference; every effect of a callback lands on that
 * session.
 */
final class AuthResultHandler implements JsonCallback {
    private HiSightSession session;

    private AuthResultHandler(HiSightSession hiSightSession) {
        this.session = hiSightSession;
    }

    /**
     * The byte argument is never read; it only gives this package-visible constructor a signature
     * distinct from the private one it delegates to.
     */
    AuthResultHandler(HiSightSession hiSightSession, byte ignored) {
        this(hiSightSession);
    }

    @Override
    public final void onResult(int result, JSONObject jsonObject) {
        if (jsonObject != null) {
            // Each of these three session fields keeps its previous value when TextUtils.isEmpty
            // reports no text for the key. The value for packageName goes into localDeviceName,
            // and castpluskitVersionName goes into localDeviceId. Example: a payload with only
            // productName set changes remoteDeviceName and leaves the other two as they were.
            session.localDeviceName = TextUtils.isEmpty(jsonObject.optString("packageName")) ?
                session.localDeviceName : jsonObject.optString("packageName");
            session.localDeviceId = TextUtils.isEmpty(jsonObject.optString("castpluskitVersionName")) ?
                session.localDeviceId : jsonObject.optString("castpluskitVersionName");
            session.remoteDeviceName = TextUtils.isEmpty(jsonObject.optString("productName")) ?
                session.remoteDeviceName : jsonObject.optString("productName");
            // productId stays null unless the key has text, so setUserId below is skipped for an
            // absent or empty value.
            String productId = null;
            if (!TextUtils.isEmpty(jsonObject.optString("productId"))) {
                productId = jsonObject.optString("productId");
            }
            if (session.activeDevice != null) {
                if (productId != null) {
                    session.activeDevice.setUserId(productId);
                    HiSightSession.sLog.d("HiSight-HiSightSession", "productId: " + session.activeDevice.getUserId());
                }
                // The product name is copied to the device only when it is non-null and at most
                // 100 characters long. A 101-character name is not copied, although
                // remoteDeviceName above still holds it.
                if (!(session.remoteDeviceName == null || session.remoteDeviceName.length() > 100)) {
                    session.activeDevice.setProductName(session.remoteDeviceName);
                    HiSightSession.sLog.d("HiSight-HiSightSession", "productName: " + session.activeDevice.getProductName());
                }
            }
            // allowedAlways defaults to true, so a payload without the key gives 14 and an
            // explicit false gives 13. With a null payload, sessionFlags keeps its previous value.
            session.sessionFlags = jsonObject.optBoolean("allowedAlways", true) ? 14 : 13;
        }
        HiSightSession.sLog.d("HiSight-HiSightSession", "result: " + result + ", packageName: " + session.localDeviceName
            + ", versionName: " + session.localDeviceId + ", allowance: " + session.sessionFlags);
        // Results not listed here (for example 3, 5, 13, 14 and anything above 22) fall to the
        // default branch and cause no action.
        switch (result) {
            case 0:
                session.sendMessage(22);
                return;
            case 1:
                session.notifyDeviceStatus(session.activeDevice,
                    HiSightManager.EhiSightDevStatus.CONNECTFAILED, 3);
                return;
            case 2:
                session.notifyDeviceStatus(session.activeDevice,
                    HiSightManager.EhiSightDevStatus.CONNECTFAILED, 2);
                return;
            // These six codes both report the connect failure and post message 23 with the code as
            // its argument. They are the same codes that ConnectingState's MSG_AUTH_FAILED handler
            // maps to device statuses.
            case 4:
            case 9:
            case 10:
            case 11:
            case 18:
            case 19:
                session.onConnectFailed(result, session.activeDevice);
                session.sendMessage(23, result);
                return;
            case 6:
                session.notifyDeviceStatus(session.activeDevice,
                    HiSightManager.EhiSightDevStatus.CONNECTING, 1);
                return;
            case 7:
                session.notifyDeviceStatus(session.activeDevice,
                    HiSightManager.EhiSightDevStatus.CONNECTING_PIN_REQ, 2);
                return;
            case 8:
                session.notifyDeviceStatus(session.activeDevice,
                    HiSightManager.EhiSightDevStatus.CONNECTING_PIN_REQ, 1);
                return;
            case 12:
                // The virgin-sink report needs both a payload and isVirginSink set to true;
                // otherwise case 12 does nothing.
                if (jsonObject != null && jsonObject.optBoolean("isVirginSink", false)) {
                    ReporterUtil.reportSinkVirginDevice(session.mContext, session.localDeviceName,
                        session.localDeviceId, session.remoteDeviceName);
                    return;
                }

                return;
            case 15:
                HiSightSession.sLog.d("HiSight-HiSightSession", "KIT_AUTH_ALTER in");
                session.notifyDeviceStatus(session.activeDevice,
                    HiSightManager.EhiSightDevStatus.CONNECTING_KIT_NOT_CERTIFIED, 11);
                return;
            case 16:
                HiSightSession.sLog.d("HiSight-HiSightSession", "KIT_AUTH_DENY in");
                session.notifyDeviceStatus(session.activeDevice,
                    HiSightManager.EhiSightDevStatus.CONNECTING_KIT_NOT_CERTIFIED, 12);
                // A denial notifies the status, tells the common manager to drop the device and
                // then posts message 14, which ConnectingState handles as its disconnect message.
                session.mCommonManager.notifyDisconnectDevice();
                session.sendMessage(14);
                return;
            case 17:
            case 20:
                // For 17 and 20 the result itself is passed on as the detail code of the failure
                // status.
                session.notifyDeviceStatus(session.activeDevice,
                    HiSightManager.EhiSightDevStatus.CONNECTFAILED, result);
                return;
            case 21:
                session.sendMessage(65);
                return;
            case 22:
                session.notifyDeviceStatus(session.activeDevice,
                    HiSightManager.EhiSightDevStatus.CONNECTING_AGREE_CONNECTION_REQ, 2);
                return;
            default:
                return;
        }

    }
}
