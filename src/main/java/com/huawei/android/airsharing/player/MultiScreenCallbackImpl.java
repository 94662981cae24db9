/*
 * Converts projection-session callbacks from the player source manager into messages on the
 * DeviceList handler, ignoring them until the list has a manager. Connected posts 6, disconnected
 * 1, connect failure and session error both post 2, session reset posts an empty 3, stop posts 9
 * and session events post 14. Most carry the device name in a bundle.
 */
package com.huawei.android.airsharing.player;

import android.os.Bundle;
import android.os.Message;

final class MultiScreenCallbackImpl implements PlayerSourceListener {
    private DeviceList owner;

    MultiScreenCallbackImpl(DeviceList deviceList) {
        owner = deviceList;
    }

    @Override
    public final void onStoppedChanged(boolean value) {
        // Only a change to stopped is reported; false is ignored.
        if (owner.playerSourceManager != null && value) {
            Message message = owner.mHandler.obtainMessage();
            message.what = 9;
            Bundle bundle = new Bundle();
            message.setData(bundle);
            owner.mHandler.sendMessage(message);
        }
    }

    @Override
    public final void onDeviceConnected(DeviceInfo2 deviceInfo) {
        if (deviceInfo != null && owner.playerSourceManager != null) {
            Message message = owner.mHandler.obtainMessage();
            message.what = 6;
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceInfo.getName());
            message.setData(bundle);
            owner.mHandler.sendMessage(message);
        }
    }

    @Override
    public final void onDeviceDisconnected(DeviceInfo2 deviceInfo) {
        if (deviceInfo != null && owner.playerSourceManager != null) {
            // Refreshes the owner's cached Miracast status before posting, as the failure, reset
            // and error callbacks also do.
            owner.miracastStatus = owner.playerSourceManager.getMiracastManager().getMiracastStatus();
            Message message = owner.mHandler.obtainMessage();
            message.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceInfo.getName());
            message.setData(bundle);
            owner.mHandler.sendMessage(message);
        }
    }

    @Override
    public final void onDeviceConnectFailed(DeviceInfo2 deviceInfo) {
        if (deviceInfo != null && owner.playerSourceManager != null) {
            owner.miracastStatus = owner.playerSourceManager.getMiracastManager().getMiracastStatus();
            Message message = owner.mHandler.obtainMessage();
            message.what = 2;
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceInfo.getName());
            message.setData(bundle);
            owner.mHandler.sendMessage(message);
        }
    }

    @Override
    public final void onSessionReset() {
        if (owner.playerSourceManager != null) {
            owner.miracastStatus = owner.playerSourceManager.getMiracastManager().getMiracastStatus();
            owner.mHandler.sendEmptyMessage(3);
        }
    }

    @Override
    public final void onSessionError(String deviceName) {
        // A session error uses the same what as a connect failure but has only a name, not a
        // DeviceInfo2.
        if (deviceName != null && owner.playerSourceManager != null) {
            owner.miracastStatus = owner.playerSourceManager.getMiracastManager().getMiracastStatus();
            Message message = owner.mHandler.obtainMessage();
            message.what = 2;
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceName);
            message.setData(bundle);
            owner.mHandler.sendMessage(message);
        }
    }

    @Override
    public final void onSessionEvent(DeviceInfo2 deviceInfo, String code) {
        // Unlike the others this posts even with a null device, sending a null device_name along
        // with the verification code.
        if (owner.playerSourceManager != null) {
            Message message = owner.mHandler.obtainMessage();
            message.what = 14;
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceInfo != null ? deviceInfo.getName() : null);
            bundle.putString("verificationCode", code);
            message.setData(bundle);
            owner.mHandler.sendMessage(message);
        }
    }
}
