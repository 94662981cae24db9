/*
 * Turns network manager events into work for PlayerSourceManager, mostly by posting or cancelling
 * messages 2, 3 and 4 on its messageHandler, with 100 ms delays for state changes. onStateChanged
 * handles connect, disconnect and address-change states for the net types logged as wifi (2) and
 * p2p (4); onErrorCode handles wifi and p2p enable and disable codes and restarts a Miracast
 * connection that was waiting for p2p to go idle. The player's screenOff, switchMode and
 * connectingMiracastDevice fields are read and written directly.
 */
package com.huawei.android.airsharing.player;

import android.provider.Settings;

import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.netwrokmgr.NetworkStateCallback;
import com.huawei.android.airsharing.netwrokmgr.NetworkStateInfo;

final class NetworkStateListener extends NetworkStateCallback {
    private PlayerSourceManager player;

    NetworkStateListener(PlayerSourceManager powerSourceMgr) {
        this.player = powerSourceMgr;
    }

    @Override
    public final void onStateChanged(int state, NetworkStateInfo stateInfo) {
        // A null stateInfo passes this filter and is then handled per state with null checks; any
        // other net type is rejected with a warning.
        if (stateInfo == null || stateInfo.getNetType() == 2 || stateInfo.getNetType() == 4) {
            switch (state) {
                case 1:
                    PlayerSourceManager.sLog.d("PlayerSourceManager", "NetworkConstant.NETWORKMGR_NET_STATE_CONNECTED.");
                    // When the current info equals the previous one, pending messages 4 and 3,
                    // such as those queued by the disconnect branches below, are cancelled.
                    if (!(stateInfo == null || stateInfo.getCurInfo() == null || stateInfo.getPrevInfo() == null)) {
                        if (stateInfo.getCurInfo().equals(stateInfo.getPrevInfo())) {
                            this.player.messageHandler.removeMessages(4);
                            this.player.messageHandler.removeMessages(3);
                        }
                    }
                    // Message 2 is posted only while the screen is on.
                    if (!this.player.screenOff) {
                        this.player.messageHandler.sendEmptyMessageDelayed(2, 100);
                    }
                    // Discovery here needs both the isEmployeeWifi check and a welinkManager.
                    if (Utils.isEmployeeWifi(this.player.mContext) && this.player.welinkManager != null) {
                        this.player.welinkManager.startDiscovery();
                    }
                    return;
                case 3:
                    PlayerSourceManager.sLog.d("PlayerSourceManager", "NETWORKMGR_NET_STATE_DISCONNECTED");
                    // Cancels any pending message 2 from a connect before queuing 3.
                    this.player.messageHandler.removeMessages(2);
                    PlayerSourceManager.sLog.d("PlayerSourceManager", "wifi state:" + this.player.networkManager.isNetworkTypeActive(2) + ", p2p state:" + this.player.networkManager.isNetworkTypeActive(4));
                    // Unlike the connect branch, discovery starts here without the isEmployeeWifi
                    // check.
                    if (this.player.welinkManager != null) {
                        this.player.welinkManager.startDiscovery();
                    }
                    this.player.messageHandler.sendEmptyMessageDelayed(3, 100);
                    return;
                case 7:
                    // State 7 has three outcomes: a current value equal to the zero-address
                    // literal takes the disconnect path below; a non-null, non-zero current value
                    // takes the connected path; a null stateInfo or null current value only logs.
                    // Example: a current value equal to the previous one cancels pending 4 and 3,
                    // while a differing or missing previous value queues 3.
                    if (stateInfo == null || stateInfo.getCurInfo() == null || !stateInfo.getCurInfo().equals("0.0.0.0")) {
                        if (stateInfo != null) {
                            if (!(stateInfo.getCurInfo() == null || stateInfo.getCurInfo().equals("0.0.0.0"))) {
                                PlayerSourceManager.sLog.d("PlayerSourceManager", "mWifiListener.ipChanged connected");
                                if (stateInfo.getPrevInfo() == null || !stateInfo.getCurInfo().equals(stateInfo.getPrevInfo())) {
                                    this.player.messageHandler.sendEmptyMessageDelayed(3, 100);
                                } else {
                                    this.player.messageHandler.removeMessages(4);
                                    this.player.messageHandler.removeMessages(3);
                                }
                                if (!this.player.screenOff) {
                                    this.player.messageHandler.sendEmptyMessageDelayed(2, 100);
                                }
                                return;
                            }
                        }
                        PlayerSourceManager.sLog.d("PlayerSourceManager", "network state ip changed out of expect");
                        return;
                    }
                    PlayerSourceManager.sLog.d("PlayerSourceManager", "mWifiListener.ipChanged disconnect ");
                    this.player.messageHandler.removeMessages(2);
                    // Message 4 is queued only when a device is connected; 3 is queued either way.
                    if (this.player.hasConnectedDevice()) {
                        this.player.messageHandler.sendEmptyMessageDelayed(4, 100);
                    }
                    this.player.messageHandler.sendEmptyMessageDelayed(3, 100);
                    return;
                default:
                    return;
            }
        }
        PlayerSourceManager.sLog.w("PlayerSourceManager", "onNetworkStateChangeCallback return with err, netType is invalid");
    }

    @Override
    public final void onErrorCode(int errorCode) {
        switch (errorCode) {
            case 101:
                PlayerSourceManager.sLog.d("PlayerSourceManager", "NETWORKMGR_NET_WIFI_STATE_ENABLED, mSwitchMode=" + this.player.switchMode);
                // switchMode 1 is the value saved by code 102 below. Example: the setting is 1
                // when wifi is disabled, so switchMode becomes 1; on re-enable
                // notifyWirelessProjection gets true and switchMode resets to 0, so it fires once.
                if (this.player.switchMode == 1) {
                    UtilTools.notifyWirelessProjection(this.player.mContext, true);
                    this.player.switchMode = 0;
                    return;
                }
                return;
            case 102:
                // Unlike the state changes, these messages are sent at once without delay.
                if (this.player.hasConnectedDevice()) {
                    this.player.messageHandler.sendEmptyMessage(4);
                }
                this.player.messageHandler.sendEmptyMessage(3);
                int value = Settings.Global.getInt(this.player.mContext.getContentResolver(), "wireless_projection_state", 0);
                // A setting of 0 leaves the previous switchMode in place; any nonzero value is
                // saved for code 101.
                if (value != 0) {
                    this.player.switchMode = value;
                }
                PlayerSourceManager.sLog.d("PlayerSourceManager", "NETWORKMGR_NET_WIFI_STATE_DISABLED, switchMode=" + value);
                UtilTools.notifyWirelessProjection(this.player.mContext, false);
                return;
            case 401:
                PlayerSourceManager.sLog.d("PlayerSourceManager", "NETWORKMGR_NET_WIFIP2P_ENABLED");
                this.player.miracastManager.setP2pEnabled(true);
                return;
            case 402:
                PlayerSourceManager.sLog.d("PlayerSourceManager", "NETWORKMGR_NET_WIFIP2P_DISABLED");
                this.player.miracastManager.setP2pEnabled(false);
                return;
            case 403:
                // Acts only when a Miracast connection was deferred: the old timeout is cancelled,
                // a ProjectionDevice is built from the waiting device's name, indication and
                // priority, a new 30000 ms (30 s) timeout is posted, the scan starts, and the
                // field is cleared so a later 403 does nothing.
                if (this.player.connectingMiracastDevice != null) {
                    PlayerSourceManager.sLog.i("PlayerSourceManager", "Wifip2p changed to idle, connect Miracast waiting device.");
                    PlayerSourceManager.removeCallbacksSafe(this.player.uiHandler, this.player.miracastTimeoutTask);
                    ProjectionDevice device = new ProjectionDevice(this.player.connectingMiracastDevice.getName(), this.player.connectingMiracastDevice.getIndication(), this.player.connectingMiracastDevice.getPriority(), 1, 2);
                    this.player.deviceManager.setNeedConnectDevice(device);
                    this.player.postConnectTimeout(this.player.miracastTimeoutTask, 30000);
                    this.player.miracastManager.startScan();
                    this.player.connectingMiracastDevice = null;
                    return;
                }
                return;
            default:
                return;
        }
    }
}
