package com.huawei.android.airsharing.player;

import com.huawei.android.airsharing.connection.ConnectionState.EStatus;
import com.huawei.android.airsharing.connection.EProjectionProtocol;
import com.huawei.android.airsharing.device.HuaweiDevice;
import com.huawei.android.airsharing.hisight.connection.ConnectionManager;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.miracast.P2pEventListener;
import com.huawei.hwddmp.discover.ConnectType;

import java.util.Objects;

final class PlayerSourceManager$11 implements P2pEventListener {
    private PlayerSourceManager owner;

    PlayerSourceManager$11(PlayerSourceManager manager) {
        super();
        this.owner = manager;
    }

    /**
     * Connect failure marks the device disconnected and reports the reason. The failure is
     * notified even for a null device.
     */
    @Override
    public final void onDeviceStatusChanged(DeviceInfo2 device, int reason) {
        PlayerSourceManager.sLog.d("PlayerSourceManager", "onConnectFail , reason: " + reason);
        if(device != null) {
            PlayerSourceManager.updateDeviceStatus(this.owner, device.getIndication(), EStatus.DISCONNECTED);
            this.owner.reportHiSightStatus(device.getHisightDevice(), EStatus.CONNECT_FAILED, reason);
        }
        PlayerSourceManager.notifyConnectFailure(this.owner, device, reason);
    }

    /**
     * Disconnect runs in this order: status, HiSight cleanup, DLNA fallback, state reset,
     * reconnect wait, then DFX report.
     */
    @Override
    public final void onDeviceAdded(DeviceInfo2 device) {
        PlayerSourceManager.sLog.d("PlayerSourceManager", "onDisconnected in");
        if(device != null) {
            PlayerSourceManager.updateDeviceStatus(this.owner, device.getIndication(), EStatus.DISCONNECTED);
            this.owner.reportHiSightStatus(device.getHisightDevice(), EStatus.DISCONNECTED, 0);
        }
        DeviceInfo2 peerDevice = this.owner.deviceManager.getTargetDevice();
        if(peerDevice != null && peerDevice.hasHisightDevice()) {
            PlayerSourceManager.sLog.d("PlayerSourceManager", "onDisconnected in, is hisight device");
            // HiSight state is cleared only when the target has HiSight and the disconnected
            // device's type is 7.
            if(device != null && (device.getHisightDevice() != null && device.getHisightDevice().getDeviceType() == 7)) {
                PlayerSourceManager.clearHiSightDevice(this.owner, null);
            }
        }
        // DLNA over P2P loses its link here, so playback moves to LAN.
        if(this.owner.dlnaPlayer.isDlnaOverP2pStarted()) {
            this.owner.startDlnaOverLan();
        }
        PlayerSourceManager.resetState(this.owner, -1);
        this.owner.postDelayedToWorker(this.owner.connectWaitingTask);
        // Only unexpected disconnects are reported. A local disconnect or a received teardown
        // counts as expected.
        if(!this.owner.dfxReporter.isCastPlusReady()) {
            PlayerSourceManager.sLog.d("PlayerSourceManager", "onDisconnected hisight disconnect unexpected");
            PlayerSourceManager.reportDfxTask(this.owner, this.owner.dfxReportTask);
        }
        else {
            PlayerSourceManager.sLog.d("PlayerSourceManager", "onDisconnected hisight disconnect as expected(local disconnect is called or teardown msg is recv");
        }
    }

    /**
     * On connect, the target's indication is aligned with the event device before capabilities are
     * checked.
     */
    @Override
    public final void onDeviceSelected(DeviceInfo2 device, int reason) {
        PlayerSourceManager.sLog.d("PlayerSourceManager", "CAST+ connected, currentTimeMillis :" + System.currentTimeMillis());
        if(device != null) {
            PlayerSourceManager.updateDeviceStatus(this.owner, device.getIndication(), EStatus.CONNECTED);
            this.owner.reportHiSightStatus(device.getHisightDevice(), EStatus.CONNECTED, reason);
            DeviceInfo2 peerDevice = this.owner.deviceManager.getTargetDevice();
            if(peerDevice instanceof HuaweiDevice) {
                if(!Objects.equals(peerDevice.getIndication(), device.getIndication())) {
                    ((HuaweiDevice)peerDevice).setIndication(device.getIndication());
                }
                // If connect info exists but there is no P2P connect type, capability 8 is removed
                // and listeners get event 3008.
                if(ConnectionManager.getInstance().getConnectInfo() != null && !PlayerSourceManager.hasConnectType(this.owner, ConnectType.P2P)) {
                    PlayerSourceManager.sLog.i("PlayerSourceManager", "remove dlna over p2p capability of hwtv");
                    ((HuaweiDevice)peerDevice).removeCapability(8);
                    this.owner.eventNotifier.notifyEvent(3008, peerDevice);
                }
            }
            this.owner.dfxReporter.setDftInfoEnabled(PlayerSourceManager.hasConnectType(this.owner, ConnectType.P2P));
        }
        // Runs even for a null device, so the connect attempt always finishes.
        PlayerSourceManager.finishConnect(this.owner);
    }

    /**
     * Connecting sets the status and wifi mode; subtypes 156 and 131 both select 3003.
     */
    @Override
    public final void onDeviceError(DeviceInfo2 device, int reason) {
        PlayerSourceManager.sLog.d("PlayerSourceManager", "CAST+ onConnecting.");
        if(device != null) {
            PlayerSourceManager.updateDeviceStatus(this.owner, device.getIndication(), EStatus.CONNECTING);
            if(device.getHisightDevice() != null) {
                UtilTools.notifyWirelessProjection(this.owner.mContext, true);
                this.owner.reportHiSightStatus(device.getHisightDevice(), EStatus.CONNECTING, reason);
                if(device.getHisightDevice().getDeviceSubtype() == 156) {
                    UtilTools.setWifiMode(this.owner.mContext, 3003);
                }
                else if(device.getHisightDevice().getDeviceSubtype() == 131) {
                    UtilTools.setWifiMode(this.owner.mContext, 3003);
                }
            }
        }
    }

    /**
     * Casting: device must not be null. Only devices with HiSight are handled.
     */
    @Override
    public final void onDeviceRemoved(DeviceInfo2 device) {
        if(device.getHisightDevice() != null) {
            PlayerSourceManager.sLog.i("PlayerSourceManager", "CAST+ onPlaying, currentTimeMillis :" + System.currentTimeMillis());
            this.owner.reportHiSightStatus(device.getHisightDevice(), EStatus.CASTING, 0);
            UtilTools.refreshPhoneView(this.owner.mContext, "CastPlusDisplay");
            if(device.getHisightDevice().getDeviceSubtype() == 156) {
                UtilTools.setWifiMode(this.owner.mContext, 3003);
            }
            else if(device.getHisightDevice().getDeviceSubtype() == 131) {
                UtilTools.setWifiMode(this.owner.mContext, 3003);
            }
            EProjectionProtocol protocol = this.owner.protocolStore.getProtocol(device.getIndication());
            // Once casting starts, a stored DLNA protocol for this indication is cleared.
            if(protocol == EProjectionProtocol.DLNA_OVER_LAN || protocol == EProjectionProtocol.DLNA_OVER_P2P) {
                this.owner.protocolStore.clearProtocol(device.getIndication());
            }
        }
    }

    /**
     * Pause switches subtypes 156 and 131 to wifi mode 3004; connecting and casting set it back to
     * 3003.
     */
    @Override
    public final void onDeviceUpdated(DeviceInfo2 device) {
        if(device.getHisightDevice() != null) {
            PlayerSourceManager.sLog.i("PlayerSourceManager", "CAST+ onPause.");
            if(device.getHisightDevice().getDeviceSubtype() == 156) {
                UtilTools.setWifiMode(this.owner.mContext, 3004);
            }
            else if(device.getHisightDevice().getDeviceSubtype() == 131) {
                UtilTools.setWifiMode(this.owner.mContext, 3004);
            }
        }
    }
}
