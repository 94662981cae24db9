/*
 * Sends connection, service-time, media, click and switch events to HiViewEx as JSON strings, each
 * under its own event id, and logs each message. Per-link-kind flag pairs (connected and ended),
 * guarded by stateLock, drop repeats: reportConnectEvent goes through sendConnectEvent, which sets
 * a kind's connected flag, and reportConnectionStatus later sets its ended flag. reportServiceTime
 * clears every flag and current field, but only for a HiSight device of type 7. currentType and
 * currentIndication hold the last kind and device indication, so the same device is not reported
 * twice until that reset.
 */
package com.huawei.android.airsharing.dft;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.huawei.android.airsharing.api.EHwMediaInfoType;
import com.huawei.android.airsharing.device.HuaweiDevice;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.netwrokmgr.WifiBandUtil;
import com.huawei.android.airsharing.player.DeviceInfo2;
import com.huawei.android.app.HiViewEx;

import java.util.Locale;

public final class ReporterUtil {
    private static Logger sLog = Logger.getInstance();

    private ReporterUtil() {
    }

    /**
     * 状态锁
     */
    private static final Object stateLock = new Object();

    /**
     * DLNA状态标识符
     */
    private static boolean dlnaOverP2pConnected = false;

    /**
     * Each link kind has a connected flag and an ended flag: sendConnectEvent sets connected and
     * clears ended, reportConnectionStatus clears connected and sets ended, and the type-7 path of
     * reportServiceTime clears both.
     */
    private static boolean dlnaOverP2pEnded = false;

    private static boolean dlnaOverLanConnected = false;

    private static boolean dlnaOverLanEnded = false;

    /**
     * MIRROR状态标识符
     */
    private static boolean mirrorConnected = false;

    private static boolean mirrorEnded = false;

    /**
     * MIRACAST状态标识符
     */
    private static boolean miracastConnected = false;

    private static boolean hiSightConnected = false;

    private static boolean miracastEnded = false;

    /**
     * Welink状态标识符
     */
    private static boolean welinkConnected = false;

    private static boolean welinkEnded = false;

    private static boolean hiSightEnded = false;

    /**
     * Written on each recorded status report and cleared on reset, under stateLock.
     */
    private static volatile boolean currentStatus;

    /**
     * Last link kind reported, such as "MIRACAST" or "DLNA_OVER_LAN"; reportServiceTime does
     * nothing while it is null or empty.
     */
    private static volatile String currentType;

    /**
     * Indication of the last device sent or reported; the two DLNA kinds use it to tell a repeat
     * from a different device.
     */
    private static String currentIndication;

    /**
     * Filled lazily by reportConnectionStatus with double-checked locking on the class; volatile
     * so other threads see the finished reference.
     */
    private static volatile WifiManager wifiManager;

    /**
     * Each event id below is this base plus a fixed offset, so every kind of report goes to its
     * own id.
     */
    private static int baseEventId = 991970000;

    /**
     * 事件ID
     */
    private static final int timeEventId = baseEventId + 3;

    private static final int mediaEventId = baseEventId + 4;

    private static final int connectStatusEventId = baseEventId + 2;

    private static final int connectEventId = baseEventId + 5;

    private static final int clickEventId = baseEventId + 6;

    private static final int switchEventId = baseEventId + 7;

    private static final int castPlusEventId = baseEventId + 8;

    private static final int virginEventId = baseEventId + 9;

    private static final int castStatusEventId = baseEventId + 10;

    private static DftManager statsReporter = DftManager.getInstance();

    public static void reportSinkVirginDevice(Context context, String pkgName, String mobileVersion, String osVersion) {
        // %S upper-cases its argument, so osVersion and the special-user flag go out upper-case,
        // e.g. true becomes "TRUE".
        String msg = String.format(Locale.ENGLISH, "{\"PKG\":\"%s\",\"VERS\":\"%s\",\"PROD\":\"%S\",\"BETA\":\"%S\"}",
                pkgName, mobileVersion, osVersion, Utils.isSpecialUserType());
        sLog.d("ReporterUtil", "reportSinkVirginDevice, msg =" + msg);
        HiViewEx.report(HiViewEx.byJson(virginEventId, msg).putAppInfo(context));
    }

    /**
     * Reports the end state of a session once per kind: paired sessions send two events (the JSON
     * with ext, and the status event), unpaired ones send only the connect-status event. Miracast
     * sessions with a nonzero end time also go to CastReporter and statsReporter. getRemoteAddress
     * supplies the kind string and getDeviceName the indication.
     */
    public static void reportConnectionStatus(Context context, SessionInfo2 sessionInfo) {
        final String type = sessionInfo.getRemoteAddress();
        final String indication = sessionInfo.getDeviceName();

        // Skips everything, including the flag update, when this kind has already ended, e.g. a
        // second MIRACAST report before a new connect event.
        if (isStatusRecorded(type, indication)) {

            if (sessionInfo.isPaired()) {
                if (wifiManager == null) {
                    synchronized (ReporterUtil.class) {
                        if (wifiManager == null) {
                            // getSystemService may give null or another type; wifiManager then
                            // stays null and the band is reported as "unknown".
                            Object wifiobj = context.getSystemService(Context.WIFI_SERVICE);
                            if (wifiobj instanceof WifiManager) {
                                wifiManager = (WifiManager) wifiobj;
                            }
                        }
                    }
                }

                // Stays "unknown" when no WifiManager exists or the frequency is in neither band
                // WifiBandUtil knows.
                String frequency = "unknown";
                if (wifiManager != null) {
                    int frequencyNumber = wifiManager.getConnectionInfo().getFrequency();
                    if (WifiBandUtil.is5G(frequencyNumber)) {
                        frequency = "5G";
                    } else if (WifiBandUtil.is2G(frequencyNumber)) {
                        frequency = "2G";
                    }
                }

                // Quotes are written as backslash-quote because this string is later put inside
                // the quoted "ext" value of the outer JSON.
                String dlnaInfo = String.format(
                        Locale.ENGLISH,
                        "{\\\"SOUR\\\":\\\"%s\\\",\\\"SINK\\\":\\\"%S\\\",\\\"SCAN\\\":\\\"%s\\\",\\\"WIFI\\\":\\\"%s\\\",\\\"REAS\\\":\\\"%s\\\",\\\"BETA\\\":\\\"%s\\\"}",
                        sessionInfo.getHost(),
                        sessionInfo.getAccessCode(), sessionInfo.getStartTime(),
                        frequency, sessionInfo.getDeviceModel(), Utils.isSpecialUserType());
                // Maps the subtype code to a label; 0 and 46 both give "TV", 152 and 178 both give
                // "PROJECTOR", and any other code gives "UNKNOW".
                String deviceType = "UNKNOW";
                switch (sessionInfo.getDeviceSubtype()) {
                    case 157:
                        deviceType = "MOBILE_PHONE";
                        break;
                    case 158:
                        deviceType = "TABLET";
                        break;
                    case 160:
                        deviceType = "LAPTOP";
                        break;
                    case 0:
                        deviceType = "TV";
                        break;
                    case 3:
                        deviceType = "SET_TOP_BOX";
                        break;
                    case 152:
                        deviceType = "PROJECTOR";
                        break;
                    case 156:
                        deviceType = "INTELLIGENT_VISION";
                        break;
                    case 131:
                        deviceType = "HW_CAR";
                        break;
                    case 174:
                        deviceType = "LOUDS_PEAKER";
                        break;
                    case 167:
                        deviceType = "SMART_SPEAKERS";
                        break;
                    case 177:
                        deviceType = "SCREEN_THROWER";
                        break;
                    case 178:
                        deviceType = "PROJECTOR";
                        break;
                    case 46:
                        deviceType = "TV";
                        break;
                    default:
                        deviceType = "UNKNOW";
                        break;
                }

                // Constant sent as the deviceId field.
                String linkType = "-1";
                int capability = sessionInfo.getCapability();
                // 拼接接收端支持的能力
                StringBuffer sinkCapability = new StringBuffer();
                // Bit 0x10 adds APP_STREAM and bit 0x20 adds MIRROR, comma-joined: 0x30 gives
                // "APP_STREAM,MIRROR", 0x20 gives "MIRROR", 0 gives an empty string.
                if ((capability & 0x10) == 0x10) {
                    sinkCapability.append("APP_STREAM");
                }

                if ((capability & 0x20) == 0x20) {
                    if (sinkCapability.length() > 0) {
                        sinkCapability.append(",");
                    }
                    sinkCapability.append("MIRROR");
                }

                String sinkns = sinkCapability.toString();

                String connectPin = sessionInfo.getPin();
                String apiName = "connectDevice";
                // Milliseconds since the session's end-time value; if that value is 0 this is the
                // full epoch time.
                long costDuration = System.currentTimeMillis() - sessionInfo.getEndTime();
                String statusCode = sessionInfo.isConnected() ? "0" : "-1";
                String extJson = dlnaInfo;

                // Sent under castPlusEventId with the escaped dlnaInfo as the ext field.
                String jsonMsg = String
                        .format(Locale.ENGLISH,
                                "{\"device\":\"%s\",\"deviceId\":\"%s\",\"service\":\"%s\",\"version\":\"%s\",\"apiName\":\"%s\",\"costTime\":\"%s\",\"result\":\"%s\",\"ext\":\"%s\"}",
                                deviceType, linkType, sinkns, connectPin, apiName, costDuration, statusCode, extJson);

                sLog.d("ReporterUtil", "reportConnectionStatusForCast, cast plus kit msg = " + jsonMsg);

                HiViewEx.report(HiViewEx.byJson(castPlusEventId, jsonMsg).putAppInfo(context));

                // Second event for the same paired session, under castStatusEventId, with the same
                // fields in flat form.
                String status = sessionInfo.isConnected() ? "SUCCESS" : "FAILED";
                String source = sessionInfo.getHost();
                String sinkDeviceCap = sessionInfo.getRemoteAddress();
                String uidbcValue = String.valueOf(sessionInfo.getStatus());
                String reason = sessionInfo.getDeviceModel();
                String sinkCode = sessionInfo.getAccessCode();
                String scanTime = String.valueOf(sessionInfo.getStartTime());
                String conntime = String.valueOf(System.currentTimeMillis() - sessionInfo.getEndTime());
                String pin = sessionInfo.getPin();
                String beta = String.valueOf(Utils.isSpecialUserType());

                String msg = String
                        .format(Locale.ENGLISH,
                                "{\"STAT\":\"%s\",\"SOUR\":\"%s\",\"CAP\":\"%s\",\"UIBC\":\"%s\",\"REAS\":\"%s\",\"SINK\":\"%s\",\"SCAN\":\"%s\",\"CONN\":\"%s\",\"VERS\":\"%s\",\"BETA\":\"%s\"}",
                                status, source, sinkDeviceCap, uidbcValue, reason, sinkCode, scanTime, conntime, pin,
                                beta);
                sLog.d("ReporterUtil", "reportConnectionStatusForCast, msg =" + msg);
                HiViewEx.report(HiViewEx.byJson(castStatusEventId, msg).putAppInfo(context));

            } else {
                // Unpaired sessions send only this event; an empty model string is reported as the
                // reason "success".
                String status = sessionInfo.isConnected() ? "SUCCESS" : "FAILED";
                String source = sessionInfo.getHost();
                String sinkDeviceCap = sessionInfo.getRemoteAddress();
                String uidbcValue = String.valueOf(sessionInfo.getStatus());
                String reason =
                        TextUtils.isEmpty(sessionInfo.getDeviceModel()) ? "success" : sessionInfo.getDeviceModel();
                String beta = String.valueOf(Utils.isSpecialUserType());

                String msg = String.format(Locale.ENGLISH,
                        "{\"STATUS\":\"%s\",\"APK_NAME\":\"%s\",\"DEVICE_CAP\":\"%s\",\"UIBC_CAP\":\"%s\",\"REASON\":\"%s\",\"BETA\":\"%s\"}",
                        status, source, sinkDeviceCap, uidbcValue, reason, beta);
                sLog.d("ReporterUtil", "doConnectionStatusReporter, msg =" + msg);
                HiViewEx.report(HiViewEx.byJson(connectStatusEventId, msg).putAppInfo(context));
            }

            // Only for the MIRACAST kind with a nonzero end time, so the elapsed time is measured
            // from a real timestamp.
            if ("MIRACAST".equals(sessionInfo.getRemoteAddress()) && sessionInfo.getEndTime() != 0) {
                sLog.d("ReporterUtil", "doConnectionStatusReporter, Status = " + sessionInfo.isConnected()
                        + "; usedTime = " + (System.currentTimeMillis() - sessionInfo.getEndTime()));
                String dlnaInfo = String.format(Locale.ENGLISH, "{\"IsHwTv\":\"%s\",\"time\":\"%s\"}",
                        sessionInfo.isSecure(), System.currentTimeMillis() - sessionInfo.getEndTime());

                // Passes 2 for a connected session and 3 otherwise.
                CastReporter.getInstance(context).report(sessionInfo.getDeviceId(),
                        sessionInfo.isConnected() ? 2 : 3, dlnaInfo);
                // The long elapsed time is narrowed to int for statsReporter.
                int duration = (int) (System.currentTimeMillis() - sessionInfo.getEndTime());
                if (!sessionInfo.isConnected()) {
                    statsReporter.reportMiracastConnStat(sessionInfo.isSecure(), duration);
                } else {
                    statsReporter.reportMiracastConnectResult(sessionInfo.isSecure(), duration);
                }
            }

            // Runs after the reports, so the same kind is blocked from this method until
            // sendConnectEvent or a reset clears its ended flag.
            synchronized (stateLock) {
                synchronized (stateLock) {
                    if ("DLNA_OVER_LAN".equals(type)) {
                        dlnaOverLanConnected = false;
                        dlnaOverLanEnded = true;
                    } else if ("DLNA_OVER_P2P".equals(type)) {
                        dlnaOverP2pConnected = false;
                        dlnaOverP2pEnded = true;
                    } else if ("MIRACAST".equals(type)) {
                        miracastConnected = false;
                        miracastEnded = true;
                    } else if ("MIRROR".equals(type)) {
                        mirrorConnected = false;
                        mirrorEnded = true;
                    } else if ("WELINK".equals(type)) {
                        welinkConnected = false;
                        welinkEnded = true;
                    } else if ("HISIGHT".equals(type)) {
                        hiSightConnected = false;
                        hiSightEnded = true;
                    }
                }

                // Recorded for every reported kind, including ones that match no flag pair.
                currentType = sessionInfo.getRemoteAddress();
                currentStatus = sessionInfo.isConnected();
                currentIndication = sessionInfo.getDeviceName();
            }
        }
    }

    /**
     * Sends the service-time event and then clears all state, but only when a connect or media
     * report has set currentType and the device carries a HiSight device of type 7; any other
     * device leaves the state as it is.
     */
    public static void reportServiceTime(Context context, DeviceInfo2 serviceDevice, long serviceTime) {
        synchronized (stateLock) {
            // The log shows the device when it is non-null, i.e. when currentType is what stopped
            // the report.
            if (serviceDevice == null || currentType == null || currentType.isEmpty()) {
                sLog.d("ReporterUtil", "doTimeReporter, "
                        + (serviceDevice == null ? "device == null" : serviceDevice));
                return;
            }

            if (serviceDevice.getHisightDevice() != null) {
                if (serviceDevice.getHisightDevice().getDeviceType() == 7) {
                    long registerTime = 0;
                    // A start time of 0 is reported as a duration of 0 rather than the full epoch
                    // time.
                    if (serviceDevice.getHisightDevice().getStartTime() != 0) {
                        registerTime = System.currentTimeMillis()
                                - serviceDevice.getHisightDevice().getStartTime();
                    }

                    String msg = String
                            .format(Locale.ENGLISH,
                                    "{\"SERVICE_TIME\":\"%s\",\"IS_DISCONN_NORMALLY\":\"%s\",\"DISCONN_DURATION\":\"%s\",\"BETA\":\"%s\"}",
                                    serviceTime, serviceDevice.getHisightDevice().isRegistered(), registerTime,
                                    Utils.isSpecialUserType());
                    sLog.d("ReporterUtil", "doTimeReporter, msg =" + msg);
                    HiViewEx.report(HiViewEx.byJson(timeEventId, msg).putAppInfo(context));

                    // Clears every flag and current field, so the next connect and status reports
                    // for any kind are sent again.
                    dlnaOverLanConnected = false;
                    dlnaOverP2pConnected = false;
                    miracastConnected = false;
                    mirrorConnected = false;
                    welinkConnected = false;
                    hiSightConnected = false;
                    dlnaOverLanEnded = false;
                    dlnaOverP2pEnded = false;
                    miracastEnded = false;
                    mirrorEnded = false;
                    welinkEnded = false;
                    hiSightEnded = false;
                    currentIndication = null;
                    currentStatus = false;
                    currentType = null;
                }
            }
        }
    }

    /**
     * Reports a media play result with the path's suffix; paths without a dot, null or empty paths
     * send nothing. It also sets currentType to the resolved kind, which lets reportServiceTime
     * run.
     */
    public static void reportMediaType(Context context, DeviceInfo2 serviceDevice, EHwMediaInfoType type, String fullPath, boolean isSuccess) {
        if (serviceDevice == null) {
            sLog.w("ReporterUtil", "doMediaTypeReporter failed because device is null");
            return;
        }

        String suffix = null;
        if (fullPath != null && !fullPath.isEmpty()) {
            // "/sdcard/a.mp4" gives ".mp4", dot included.
            int index = fullPath.lastIndexOf(".");
            if (index == -1) {
                sLog.w("ReporterUtil", "not find path suffix");
            } else {
                suffix = fullPath.substring(index, fullPath.length());
            }
        }

        if (suffix == null) {
            return;
        }

        // For HuaweiDevice the kind is replaced by the P2P or LAN DLNA kind from
        // isDlnaOverP2pDevice; the same instanceof test gives the HW_TV device type.
        String deviceCap = getDeviceCap(serviceDevice);
        if (serviceDevice instanceof HuaweiDevice) {
            if (isDlnaOverP2pDevice(serviceDevice)) {
                deviceCap = "DLNA_OVER_P2P";
            } else {
                deviceCap = "DLNA_OVER_LAN";
            }
        }

        String msg = String.format(Locale.ENGLISH,
                "{\"MEDIA_TYPE\":\"%s\",\"MEDIA_SUFFIX\":\"%s\",\"STATUS\":\"%s\",\"DEVICE_TYPE\":\"%s\",\"DEVICE_CAP\":\"%s\",\"BETA\":\"%s\"}",
                type.toString(), suffix, isSuccess ? "SUCCESS" : "FAILED", (serviceDevice instanceof HuaweiDevice)
                        ? "HW_TV" : "OTHERS", deviceCap, Utils.isSpecialUserType());
        sLog.d("ReporterUtil", "doMediaTypeReporter  msg =" + msg);
        HiViewEx.report(HiViewEx.byJson(mediaEventId, msg).putAppInfo(context));

        synchronized (stateLock) {
            currentType = deviceCap;
        }
    }

    /**
     * Sends a connect event unless canSendConnect sees it as a repeat, then marks the kind
     * connected and stores it and the indication as current.
     */
    private static void sendConnectEvent(Context context, String deviceString, String indication, String deviceType,
            String operationRes) {
        String deviceCap = deviceString;
        if (canSendConnect(deviceCap, indication)) {
            String msg = String.format(Locale.ENGLISH,
                    "{\"DEVICE_CAP\":\"%s\",\"DEVICE_TYPE\":\"%s\",\"LINK_TYPE\":\"%s\",\"BETA\":\"%s\"}", deviceCap,
                    deviceType, operationRes, Utils.isSpecialUserType());
            sLog.d("ReporterUtil", "doConnectEventReporter, msg =" + msg);
            HiViewEx.report(HiViewEx.byJson(connectEventId, msg).putAppInfo(context));

            // Only runs when the event was sent, so a suppressed repeat leaves the current
            // indication unchanged.
            synchronized (stateLock) {
                synchronized (stateLock) {
                    if ("DLNA_OVER_LAN".equals(deviceCap)) {
                        dlnaOverLanConnected = true;
                        dlnaOverLanEnded = false;
                    } else if ("DLNA_OVER_P2P".equals(deviceCap)) {
                        dlnaOverP2pConnected = true;
                        dlnaOverP2pEnded = false;
                    } else if ("MIRACAST".equals(deviceCap)) {
                        miracastConnected = true;
                        miracastEnded = false;
                    } else if ("MIRROR".equals(deviceCap)) {
                        mirrorConnected = true;
                        mirrorEnded = false;
                    } else if ("WELINK".equals(deviceCap)) {
                        welinkConnected = true;
                        welinkEnded = false;
                    } else if ("HISIGHT".equals(deviceCap)) {
                        hiSightConnected = true;
                        hiSightEnded = false;
                    }
                }
                // Stored for any kind, including "UNKNOW" and other strings that match no flag
                // pair.
                currentType = deviceCap;
                currentIndication = indication;
            }
        }
    }

    /**
     * The parameter currentType shadows the static field, so this method neither reads nor changes
     * the tracked state.
     */
    public static void reportSwitchConnect(Context context, String currentType, String toType) {
        String preCap = currentType;
        String curCap = toType;
        String beta = String.valueOf(Utils.isSpecialUserType());

        String msg = String.format(Locale.ENGLISH,
                "{\"PRE_DEVICE_CAP\":\"%s\",\"CUR_DEVICE_CAP\":\"%s\",\"BETA\":\"%s\"}", preCap, curCap, beta);
        sLog.d("ReporterUtil", "doSwitchConnectEventReporter, msg =" + msg);
        HiViewEx.report(HiViewEx.byJson(switchEventId, msg).putAppInfo(context));
    }

    /**
     * As with reportSwitchConnect, the parameter hides the static currentType field.
     */
    public static void reportClick(Context context, String currentType) {
        String deal = currentType;
        String beta = String.valueOf(Utils.isSpecialUserType());
        String msg = String.format(Locale.ENGLISH, "{\"CLICK_TYPE\":\"%s\",\"BETA\":\"%s\"}", deal, beta);
        sLog.d("ReporterUtil", "doClickEventReporter, msg =" + msg);
        HiViewEx.report(HiViewEx.byJson(clickEventId, msg).putAppInfo(context));
    }

    /**
     * Chooses the kind and device type for a connect event and hands them to sendConnectEvent; a
     * null context or device only logs.
     */
    public static void reportConnectEvent(Context context, DeviceInfo2 deviceService,
            boolean isResetServiceDiscovery) {
        if (context == null || deviceService == null) {
            sLog.d("ReporterUtil", "doReportConnectEvent, context:" + (context == null ? "null" : context)
                    + ", device:" + (deviceService == null ? "null" : deviceService));
            return;
        }

        // Marked devices send "QRCODE_CONN_DEVICE" as the link type; all others send "OTHERS".
        String operationRes = "OTHERS";
        if (deviceService.isMarked()) {
            operationRes = "QRCODE_CONN_DEVICE";
        }

        // For HuaweiDevice, the reset-discovery flag picks between the two DLNA kinds; without it,
        // a Miracast device or a DLNA device not over P2P is sent as MIRACAST, and anything else
        // as UNKNOW.
        if (deviceService instanceof HuaweiDevice) {
            if (isResetServiceDiscovery) {
                if (isDlnaOverP2pDevice(deviceService)) {
                    sendConnectEvent(context, "DLNA_OVER_P2P", deviceService.getIndication(), "HW_TV", operationRes);
                } else {
                    sendConnectEvent(context, "DLNA_OVER_LAN", deviceService.getIndication(), "HW_TV", operationRes);
                }
            } else if (deviceService.hasMiracastDevice()
                    || (deviceService.hasDlnaDevice() && !deviceService.isDlnaOverP2p())) {
                sendConnectEvent(context, "MIRACAST", deviceService.getIndication(), "HW_TV", operationRes);
            } else {
                sendConnectEvent(context, "UNKNOW", deviceService.getIndication(), "HW_TV", operationRes);
            }
        } else {
            // Other devices use getDeviceCap; a HiSight device sends only for device types 4 (car)
            // and 5 (matebook), and any other HiSight type sends nothing.
            if (deviceService.hasHisightDevice()) {
                HiSightDevice hisightDevice = deviceService.getHisightDevice();
                if (hisightDevice.getDeviceType() == 4) {
                    sendConnectEvent(context, getDeviceCap(deviceService), deviceService.getIndication(),
                            "HISIGHT_CAR", operationRes);
                } else if (hisightDevice.getDeviceType() == 5) {
                    sendConnectEvent(context, getDeviceCap(deviceService), deviceService.getIndication(),
                            "HISIGHT_MATEBOOK", operationRes);
                }
            } else {
                sendConnectEvent(context, getDeviceCap(deviceService), deviceService.getIndication(), "OTHERS",
                        operationRes);
            }
        }
    }

    /**
     * Returns false when the kind is already marked connected; for the two DLNA kinds the event
     * still goes out for a different device, e.g. LAN connected with indication "A" and a new call
     * with "B" returns true. Unlisted kinds always return true.
     */
    private static boolean canSendConnect(String deviceCap, String indication) {
        boolean canSend = true;

        synchronized (stateLock) {
            if ("DLNA_OVER_LAN".equals(deviceCap)) {
                if (dlnaOverLanConnected) {
                    // A null current indication counts as the same device, so the repeat is
                    // blocked.
                    if (currentIndication == null || currentIndication.equals(indication)) {
                        canSend = false;
                    }
                }
            } else if ("DLNA_OVER_P2P".equals(deviceCap)) {
                if (dlnaOverP2pConnected) {
                    if (currentIndication == null || currentIndication.equals(indication)) {
                        canSend = false;
                    }
                }
            } else if ("MIRACAST".equals(deviceCap)) {
                if (miracastConnected) {
                    canSend = false;
                }
            } else if ("MIRROR".equals(deviceCap)) {
                if (mirrorConnected) {
                    canSend = false;
                }
            } else if ("WELINK".equals(deviceCap)) {
                if (welinkConnected) {
                    canSend = false;
                }
            } else if ("HISIGHT".equals(deviceCap)) {
                if (hiSightConnected) {
                    canSend = false;
                }
            }
        }

        return canSend;
    }

    /**
     * Mirror of canSendConnect using the ended flags: false when this kind has already ended, and
     * for the DLNA kinds only when the indication matches or none is stored.
     */
    private static boolean isStatusRecorded(String remoteAddress, String indication) {
        boolean record = true;
        synchronized (stateLock) {
            if ("DLNA_OVER_LAN".equals(remoteAddress)) {
                if (dlnaOverLanEnded) {
                    if (currentIndication == null || currentIndication.equals(indication)) {
                        record = false;
                    }
                }
            } else if ("DLNA_OVER_P2P".equals(remoteAddress)) {
                if (dlnaOverP2pEnded) {
                    if (currentIndication == null || currentIndication.equals(indication)) {
                        record = false;
                    }
                }
            } else if ("MIRACAST".equals(remoteAddress)) {
                if (miracastEnded) {
                    record = false;

                }
            } else if ("MIRROR".equals(remoteAddress)) {
                if (mirrorEnded) {
                    record = false;

                }
            } else if ("WELINK".equals(remoteAddress)) {
                if (welinkEnded) {
                    record = false;
                }
            } else if ("HISIGHT".equals(remoteAddress)) {
                if (hiSightEnded) {
                    record = false;
                }
            }
        }

        return record;
    }

    /**
     * For HuaweiDevice, having no DLNA device at all counts as P2P; other devices need both a DLNA
     * device and the P2P flag. Null returns false.
     */
    private static boolean isDlnaOverP2pDevice(DeviceInfo2 deviceService) {
        boolean result = false;
        if (deviceService == null) {
            sLog.w("ReporterUtil", "isDlnaOverP2P return false because device is null");
        } else if (deviceService instanceof HuaweiDevice) {
            if (!deviceService.hasDlnaDevice() || deviceService.isDlnaOverP2p()) {
                result = true;
            }
        } else if (deviceService.hasDlnaDevice() && deviceService.isDlnaOverP2p()) {
            result = true;
        }

        return result;
    }

    /**
     * Checks in fixed priority, WELINK, then MIRACAST, then DLNA (P2P or LAN), then HISIGHT, so a
     * device with several returns the first that matches; null or none gives "UNKNOW".
     */
    private static String getDeviceCap(DeviceInfo2 deviceService) {
        if (deviceService == null) {
            sLog.w("ReporterUtil", "getDeviceCap return UNKNOW because device is null");
            return "UNKNOW";
        } else if (deviceService.hasWelinkDevice()) {
            return "WELINK";
        } else if (deviceService.hasMiracastDevice()) {
            return "MIRACAST";
        } else if (deviceService.hasDlnaDevice()) {
            if (deviceService.isDlnaOverP2p()) {
                return "DLNA_OVER_P2P";
            } else {
                return "DLNA_OVER_LAN";
            }
        } else if (deviceService.hasHisightDevice()) {
            return "HISIGHT";
        } else {
            return "UNKNOW";
        }
    }

}
