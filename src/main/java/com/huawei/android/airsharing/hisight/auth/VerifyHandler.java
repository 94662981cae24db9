/*
 * Runs the device-verification steps of a VerifyManager session on the looper it is given,
 * switching on msg.what. Message 1 resolves the peer's real device id and records its PIN,
 * password and same-account trust in session.trustInfo. Message 2 asks ConnectionManager to send
 * handshake data, 3 starts a verified-device connection, 4 opens the session on a pool thread and
 * 5 binds the auth message service. Messages 2 to 4 must first pass a gate: if session.connecting
 * is false, the device is disconnected and the message is dropped.
 */
package com.huawei.android.airsharing.hisight.auth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.hisight.connection.ConnectionManager;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.widget.ThreadPoolManager;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;

/**
 * 设备认证消息处理
 *
 */
final class VerifyHandler extends Handler {
    /**
     * 日志
     */
    private Logger sLog = Logger.getInstance();

    /**
     * Session whose flags, ids, callbacks and managers most cases read or write.
     */
    private VerifyManager session;

    VerifyHandler(Looper looper, VerifyManager verifySession) {
        super(looper);
        session = verifySession;
    }

    @Override
    public final void handleMessage(Message msg) {
        sLog.info("Hisight-VerifyHandler", "VerifyHandler: message " + msg.what);
        // Only the connecting gate below clears this flag, and when it is false the second switch
        // is skipped entirely.
        boolean valuable = true;
        // 握手、连接、打开会话只在连接过程中处理
        switch (msg.what) {
            case 2:
            case 3:
            case 4:
                // A handshake, connect or open-session step that arrives outside connecting is not
                // just ignored; it also ends the device link.
                if (!session.connecting) {
                    sLog.error("Hisight-VerifyHandler", "device is not in connecting state and disconnect");
                    session.disconnectDevice();
                    valuable = false;
                }
                break;
            default:
                break;
        }
        if (!valuable) {
            return;
        }
        switch (msg.what) {
            case 1: // 查询设备信任状态
                if (!(msg.obj instanceof DeviceInfo)) {
                    sLog.error("Hisight-VerifyHandler", "msg obj is not a deviceInfo instance");
                    break;
                }
                // An empty id, from no BLE match or no usable connect address, skips the whole
                // query and leaves session.trustInfo unchanged.
                String deviceId = findRealDeviceId((DeviceInfo) msg.obj);
                if (!TextUtils.isEmpty(deviceId)) {
                    long startTime = System.currentTimeMillis();
                    // 验证类型 1:PIN 2:密码 3:同账号；结果 1:信任 2:不信任
                    boolean isPinPeerTrusted = session.isPeerTrusted(1, deviceId);
                    // Example: PIN trusted, password not trusted and same account gives code 1 for
                    // type 1, 2 for type 2 and 1 for type 3. The constructor takes type 1, and the
                    // other two are added to settings.settings.
                    PeerSettings settings = new PeerSettings(deviceId, 1, isPinPeerTrusted ? 1 : 2);

                    boolean isPwdPeerTrusted = session.isPeerTrusted(2, deviceId);
                    settings.settings.put(2, isPwdPeerTrusted ? 1 : 2);

                    boolean isSameAccount = session.isPeerValid(deviceId);
                    settings.settings.put(3, isSameAccount ? 1 : 2);

                    long endTime = System.currentTimeMillis();
                    sLog.info("Hisight-VerifyHandler",
                            "Query whether the deviceId is trusted, PinMode: " + isPinPeerTrusted + ", PwdMode:"
                            + isPwdPeerTrusted + ", isSameAccount:" + isSameAccount + ", timeCost(ms):"
                            + (endTime - startTime));

                    // Assigned only after all three results are in settings.
                    session.trustInfo = settings;
                }
                break;
            case 2: // 发送握手数据
                ConnectionManager.getInstance().notifySendHandshakeData();
                ConnectionManager.getInstance().notifyConnecting();
                break;
            case 3: // 连接已验证设备
                // A non-String obj makes this step a no-op without any log.
                if (msg.obj instanceof String) {
                    String realDeviceId = (String) msg.obj;
                    sLog.info("Hisight-VerifyHandler", "connectVerifiedDevice in handler");
                    // Stamped immediately before the connect request, so time measured from
                    // session.timings.startTime begins there.
                    session.timings.startTime = System.currentTimeMillis();
                    session.deviceManager.connectVerifiedDevice("com.huawei.android.airsharing",
                            1, realDeviceId, session.connectCallback);
                }
                break;
            case 4: // 打开会话
                sLog.info("Hisight-VerifyHandler", "openSession in handler");
                // openSession runs on a ThreadPoolManager thread, so this looper is not held while
                // it runs. A false result calls session.handleException from that pool thread, not
                // from the handler thread.
                ThreadPoolManager.execute(() -> {
                    if (!session.openSession(session.deviceInfo, session.remoteDeviceId)) {
                        session.handleException();
                    }
                });
                break;
            case 5: // 绑定认证消息服务
                sLog.info("Hisight-VerifyHandler", "bindAuthMsgService in handler");
                session.bindAuthService();
                break;
            default:
                break;
        }
    }

    /**
     * Maps a discovered DeviceInfo to the id used for trust queries. For a LAN address the device
     * id hash is used as is. For BLE, each id known to ConnectionManager is tested against that
     * hash with UtilTools.isIdMatchingSha256, and the first match wins. Any other or missing
     * connect type, or no BLE match, returns an empty string.
     */
    private String findRealDeviceId(DeviceInfo deviceInfo) {
        ConnectAddr addr = session.selectConnectAddr(deviceInfo);
        String deviceId = "";
        // selectConnectAddr may give null; type is then null and falls through to the connectType
        // error branch.
        ConnectType type = addr != null ? addr.getConnectType() : null;

        if (type == ConnectType.LAN) {
            String origId = deviceInfo.getDevIdHash();
            deviceId = origId;
        } else if (type == ConnectType.BLE) {
            for (String storedDeviceId : ConnectionManager.getInstance().getDeviceIds()) {
                if (UtilTools.isIdMatchingSha256(storedDeviceId, deviceInfo.getDevIdHash())) {
                    deviceId = storedDeviceId;
                    return deviceId;
                }
            }
            sLog.info("Hisight-VerifyHandler", "VerifyHandler: we don't find real deviceId");
        } else {
            sLog.error("Hisight-VerifyHandler", "connectType error");
        }

        return deviceId;
    }
}
