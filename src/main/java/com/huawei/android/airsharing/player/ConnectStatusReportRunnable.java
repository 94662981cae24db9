/*
 * Each of the four package constructors takes a DLNA renderer, a Miracast display, a
 * HiSightDevice, or an explicit id and protocol, and forwards to the private constructor that
 * stores id, protocol, status and reason. run maps the status onto process-state events on
 * manager.statusManager: 1 for CONNECTING, 2 for CASTING and for CONNECTED on protocols other than
 * CASTPLUS, 3 for DISCONNECTING, and 0 with a reason for DISCONNECTED and CONNECT_FAILED.
 * Alongside the events it updates manager.connectionStatus. The two terminal statuses also reset
 * manager.disconnecting and manager.castDeviceType. The connecting, connected and failed paths
 * register before notifying, and the terminal paths unregister only after their last event.
 */
package com.huawei.android.airsharing.player;

import android.text.TextUtils;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.connection.ConnectionState.EStatus;
import com.huawei.android.airsharing.connection.EProjectionProtocol;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.miracast.MiraCastDisplay;
import com.huawei.android.airsharing.service.ProfileService;
import com.huawei.android.multiscreen.dlna.sdk.dmc.IRemoteDmrDevice;

/**
 * Turns one connection status report into registration and state events on statusManager and
 * updates manager.connectionStatus. If mDeviceId is empty, run does nothing.
 */
final class ConnectStatusReportRunnable implements Runnable {
    /**
     * Set only by the HiSightDevice constructor. run uses it to resolve the id on CONNECTING and
     * to read type data on a CASTPLUS CONNECTED report.
     */
    private HiSightDevice hisightDevice;
    private PlayerSourceManager manager;
    private String mDeviceId;
    private EProjectionProtocol protocol;
    private String protocolName;
    /**
     * Passed through as the error code for CONNECT_FAILED and compared with 14 on a CASTPLUS
     * CONNECTED report; other statuses only log it.
     */
    private int reason;
    private EStatus status;

    public final void run() {
        // A null or empty id makes run a no-op: no event is sent and no manager field changes.
        if (!TextUtils.isEmpty(this.mDeviceId)) {
            PlayerSourceManager.sLog.i("PlayerSourceManager",
                    "execute report runnable, protocol: " + this.protocolName + ", EStatus: " + this.status + ", mGlobalEStatus: "
                            + String.valueOf(this.manager.connectionStatus) + ", cast source: " + this.manager.castDeviceType);
            switch (this.status) {
                case CONNECTING:
                    // Repeated CONNECTING reports while already connecting or connected are logged
                    // and ignored, so a second CONNECTING event is never sent.
                    if (this.manager.connectionStatus == EStatus.CONNECTING
                            || this.manager.connectionStatus == EStatus.CONNECTED) {
                        PlayerSourceManager.sLog.i("PlayerSourceManager", "this current device is already in connected or connecting status.");
                    } else {
                        // On the first attempt the id is the display name (see the HiSightDevice
                        // constructor) and is replaced by a resolved id. If no id can be resolved
                        // yet, the report is dropped and connectionStatus stays as it was.
                        if (this.hisightDevice != null && this.hisightDevice.getRetryCount() == 0) {
                            this.mDeviceId = this.manager.getRealDeviceId(this.hisightDevice);
                            if (TextUtils.isEmpty(this.mDeviceId)) {
                                PlayerSourceManager.sLog.i("PlayerSourceManager", "hisight connecting status, waiting for setting second id.");
                                return;
                            }
                        }
                        // Registration comes before the notification for the reason given in the
                        // DISCONNECTED case.
                        this.manager.statusManager.registerDeviceConnectManager(this.mDeviceId, this.protocolName);
                        this.manager.statusManager.notifyStateChanged(this.mDeviceId, this.protocolName, 1, this.manager.castDeviceType);
                        this.manager.connectionStatus = EStatus.CONNECTING;
                    }
                    return;
                case CONNECTED:
                    // Only protocols other than CASTPLUS become CONNECTED here. For CASTPLUS,
                    // connectionStatus is left as it was and only reason 14 leads to further work,
                    // so such a session is marked connected by a CASTING report.
                    if (this.protocol != EProjectionProtocol.CASTPLUS) {
                        setConnectedStatus();
                        return;
                    } else if (this.reason != 14) {
                        PlayerSourceManager.sLog.i("PlayerSourceManager", "cast plus connect reason: " + this.reason);
                        return;
                    } else if (this.hisightDevice == null) {
                        PlayerSourceManager.sLog.w("PlayerSourceManager", "handleConnectedStatus return because device is null");
                        return;
                    } else {
                        int deviceType = this.hisightDevice.getDeviceType();
                        int deviceSubtype = this.hisightDevice.getDeviceSubtype();
                        PlayerSourceManager.sLog.i("PlayerSourceManager", "handleConnectedStatus, device type is: " + deviceType
                                + ", device sub type is: " + deviceSubtype + ", device name is: " + ApiUtil.anonymize(this.hisightDevice.getDeviceName()));
                        // Only device type 7 with subtype 156, 2562 or 131 has its profile stored,
                        // reported and subscribed. For example, type 7 with subtype 131 passes,
                        // while type 7 with subtype 132 is logged and skipped.
                        if (deviceType == 7
                                && (deviceSubtype == 156 || deviceSubtype == 2562 || deviceSubtype == 131)) {
                            this.manager.putDeviceProfileLocal(this.hisightDevice);
                            this.manager.reportDeviceToEngine(this.hisightDevice);
                            this.manager.subscribeProfile(this.hisightDevice, new ProfileService());
                            return;
                        }
                        PlayerSourceManager.sLog.i("PlayerSourceManager", "sub type: " + deviceSubtype + " not satisfied with hwtv.");
                        return;
                    }
                case DISCONNECTING:
                    // DISCONNECTING keeps the registration, so a following DISCONNECTED report can
                    // still send its events.
                    this.manager.statusManager.notifyStateChanged(this.mDeviceId, this.protocolName, 3, this.manager.castDeviceType);
                    this.manager.connectionStatus = EStatus.DISCONNECTING;
                    return;
                case DISCONNECTED:
                    // The two DLNA protocols get an extra state-3 event before the final state-0
                    // event; every other protocol gets only the state-0 event.
                    if (this.protocol == EProjectionProtocol.DLNA_OVER_P2P
                            || this.protocol == EProjectionProtocol.DLNA_OVER_LAN) {
                        this.manager.statusManager.notifyStateChanged(this.mDeviceId, this.protocolName, 3, this.manager.castDeviceType);
                    }
                    // Reason is 0 when disconnecting is set, otherwise 7309. This must be sent
                    // before unregistering, since an unregistered id would have its event dropped.
                    this.manager.statusManager.notifyStateChangedWithReason(this.mDeviceId, this.protocolName,
                            0, this.manager.castDeviceType, this.manager.disconnecting ? 0 : 7309);
                    this.manager.statusManager.unRegisterDeviceConnectManager(this.mDeviceId, this.protocolName);
                    // The fields are reset only after the events, so those events still carry this
                    // session's castDeviceType.
                    this.manager.disconnecting = false;
                    this.manager.castDeviceType = 0;
                    this.manager.connectionStatus = EStatus.DISCONNECTED;
                    return;
                case CONNECT_FAILED:
                    // A failure can arrive for an id that was never registered. The case therefore
                    // registers it, sends the raw reason as the error code, and then unregisters
                    // it.
                    this.manager.statusManager.registerDeviceConnectManager(this.mDeviceId, this.protocolName);
                    this.manager.statusManager.notifyStateChangedWithReason(this.mDeviceId, this.protocolName,
                            0, this.manager.castDeviceType, this.reason);
                    this.manager.statusManager.unRegisterDeviceConnectManager(this.mDeviceId, this.protocolName);
                    this.manager.disconnecting = false;
                    this.manager.castDeviceType = 0;
                    this.manager.connectionStatus = EStatus.DISCONNECTED;
                    return;
                case CASTING:
                    // CASTING uses the same connected handling: it registers if needed and sends
                    // state 2.
                    setConnectedStatus();
                    return;
                default:
                    PlayerSourceManager.sLog.i("PlayerSourceManager", "the current " + this.status + " should not executed. " + this.reason);
                    return;
            }
        }
    }

    /**
     * Each package constructor ignores its byte argument and forwards to the private constructor
     * for the same source type.
     */
    ConnectStatusReportRunnable(PlayerSourceManager playerSourceManager, HiSightDevice hiSightDevice, EStatus status, int reason, byte unused) {
        this(playerSourceManager, hiSightDevice, status, reason);
    }

    ConnectStatusReportRunnable(PlayerSourceManager playerSourceManager, MiraCastDisplay miraCastDisplay, EStatus status, int reason, byte unused) {
        this(playerSourceManager, miraCastDisplay, status, reason);
    }

    ConnectStatusReportRunnable(PlayerSourceManager playerSourceManager, IRemoteDmrDevice iRemoteDmrDevice, EStatus status, int reason, byte unused) {
        this(playerSourceManager, iRemoteDmrDevice, status, reason);
    }

    ConnectStatusReportRunnable(PlayerSourceManager playerSourceManager, String deviceId, EProjectionProtocol protocol, EStatus status,
                                int reason, byte unused) {
        this(playerSourceManager, deviceId, protocol, status, reason);
    }

    private ConnectStatusReportRunnable(PlayerSourceManager manager, IRemoteDmrDevice ird, EStatus status, int reason) {
        // A DLNA renderer is reported by its indication. isDlnaOverP2p chooses between
        // DLNA_OVER_P2P and DLNA_OVER_LAN.
        this(manager, ird.getIndication(),
                ird.isDlnaOverP2p() ? EProjectionProtocol.DLNA_OVER_P2P : EProjectionProtocol.DLNA_OVER_LAN,
                status, reason);
    }

    private ConnectStatusReportRunnable(PlayerSourceManager manager, MiraCastDisplay miraCastDisplay, EStatus status, int reason) {
        this(manager, miraCastDisplay.getIndication(), EProjectionProtocol.MIRACAST, status, reason);
    }

    private ConnectStatusReportRunnable(PlayerSourceManager manager, HiSightDevice hiSightDevice, EStatus status, int reason) {
        // Retries after the first carry the device's indication as the id.
        this(manager, hiSightDevice.getRetryCount() == 0 ? hiSightDevice.getDisplayName() : hiSightDevice.getIndication(),
                EProjectionProtocol.CASTPLUS, status, reason);
        this.hisightDevice = hiSightDevice;
    }

    private ConnectStatusReportRunnable(PlayerSourceManager manager, String deviceId, EProjectionProtocol protocol, EStatus status, int reason) {
        this.manager = manager;
        this.mDeviceId = deviceId;
        this.protocol = protocol;
        // protocolName is the enum constant's name, for example CASTPLUS. It is the protocol
        // string given to statusManager and written to the log.
        this.protocolName = protocol.name();
        this.reason = reason;
        this.status = status;
    }

    /**
     * Shared by CASTING and by CONNECTED on protocols other than CASTPLUS. It registers first,
     * then sends state 2 with error code 0, then marks the manager CONNECTED.
     */
    private void setConnectedStatus() {
        this.manager.statusManager.registerDeviceConnectManager(this.mDeviceId, this.protocolName);
        this.manager.statusManager.notifyStateChangedWithReason(this.mDeviceId, this.protocolName, 2, this.manager.castDeviceType, 0);
        this.manager.connectionStatus = EStatus.CONNECTED;
    }
}
