/*
 * Turns Miracast P2P connection events into messages on the DeviceList handler. A callback is
 * dropped when the device is null or the list has no player source manager; otherwise it posts a
 * bundle with the device name and device_type 7, plus an event-specific extra. The what codes are
 * 1 for connecting, 13 for an auth code, 2 for failure, 3 for success and 16 for an uncertified
 * kit.
 */
package com.huawei.android.airsharing.player;

import android.os.Bundle;
import android.os.Message;

import com.huawei.android.airsharing.miracast.P2pEventListener;

final class MiracastConnectListener implements P2pEventListener {
    private DeviceList owner;

    MiracastConnectListener(DeviceList deviceList) {
        owner = deviceList;
    }

    @Override
    public final void onConnecting(DeviceInfo2 deviceInfo, int connectingType) {
        if (deviceInfo != null && owner.playerSourceManager != null) {
            DeviceList.logger.d("DeviceListBussness", "onConnecting in");
            Message message = owner.mHandler.obtainMessage();
            message.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceInfo.getName());
            // connectingType is passed through unchanged for the handler.
            bundle.putInt("hisight_connecting_type", connectingType);
            bundle.putInt("device_type", 7);
            message.setData(bundle);
            owner.mHandler.sendMessage(message);
        }
    }

    @Override
    public final void onConnectStartWithAuthCode(DeviceInfo2 deviceInfo, int authResp) {
        if (deviceInfo != null && owner.playerSourceManager != null) {
            DeviceList.logger.d("DeviceListBussness", "onConnectStartWithAuthCode in");
            Message message = owner.mHandler.obtainMessage();
            message.what = 13;
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceInfo.getName());
            bundle.putInt("device_type", 7);
            // authResp is forwarded unchanged under input_auth_code.
            bundle.putInt("input_auth_code", authResp);
            message.setData(bundle);
            owner.mHandler.sendMessage(message);
        }
    }

    @Override
    public final void onConnectFail(DeviceInfo2 deviceInfo, int reason) {
        if (deviceInfo != null && owner.playerSourceManager != null) {
            DeviceList.logger.d("DeviceListBussness", "onConnectFail in, reason = " + reason);
            Message message = owner.mHandler.obtainMessage();
            // MultiScreenCallbackImpl posts what values 1, 2 and 3 to the same handler; the
            // bundles from this class are the ones carrying device_type 7.
            message.what = 2;
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceInfo.getName());
            bundle.putInt("device_type", 7);
            bundle.putInt("connect_fail_reason", reason);
            message.setData(bundle);
            owner.mHandler.sendMessage(message);
        }
    }

    @Override
    public final void onConnectSuccess(DeviceInfo2 deviceInfo, int status) {
        if (owner.playerSourceManager != null && deviceInfo != null) {
            DeviceList.logger.d("DeviceListBussness", "onConnectSuccess in");
            Message message = owner.mHandler.obtainMessage();
            message.what = 3;
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceInfo.getName());
            // Success adds no extra beyond the name and device type.
            bundle.putInt("device_type", 7);
            message.setData(bundle);
            owner.mHandler.sendMessage(message);
        }
    }

    @Override
    public final void onConnectStartWithKitNotCertified(DeviceInfo2 deviceInfo, int authResp) {
        if (deviceInfo != null && owner.playerSourceManager != null) {
            DeviceList.logger.d("DeviceListBussness", "onConnectStartWithKitNotCertified in");
            Message message = owner.mHandler.obtainMessage();
            message.what = 16;
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceInfo.getName());
            bundle.putInt("device_type", 7);
            // authResp goes under input_kit_auth here, not input_auth_code, which keeps this
            // prompt's bundle distinct from the auth-code one.
            bundle.putInt("input_kit_auth", authResp);
            message.setData(bundle);
            owner.mHandler.sendMessage(message);
        }
    }
}
