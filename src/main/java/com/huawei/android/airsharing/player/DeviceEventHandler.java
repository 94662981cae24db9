package com.huawei.android.airsharing.player;

import android.os.Message;

import com.huawei.android.airsharing.device.HuaweiDevice;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.looper.LooperHandler;
import com.huawei.android.airsharing.miracast.MiracastDevice;
import com.huawei.android.airsharing.welink.HwWelinkManager;
import com.huawei.android.multiscreen.dlna.sdk.dmc.IRemoteDmrDevice;
import com.huawei.android.multiscreen.dlna.sdk.jni.DLNAProtocolInfo;

/**
 * Runs device discovery events on the manager's looper. Any message that leaves the switch by
 * break, not return, is then passed to the device listeners with its what code.
 */
final class DeviceEventHandler extends LooperHandler {
    private DeviceManager2 deviceManager;

    private DeviceEventHandler(DeviceManager2 deviceManager) {
        super();
        this.deviceManager = deviceManager;
    }

    // Constructor used by the owning device manager.
    DeviceEventHandler(DeviceManager2 deviceManager, byte marker) {
        this(deviceManager);
    }

    @Override
    public final void handleMessage(Message msg) {
        // A case that breaks still notifies listeners, even when msg.obj has the wrong type. A
        // case that returns skips the notification.
        switch (msg.what) {
            case 3:
                if (msg.obj instanceof IRemoteDmrDevice) {
                    DeviceManager2.sLog.d("DeviceManager", "MSG_DLNA_DEVICE_UP in");
                    IRemoteDmrDevice device = (IRemoteDmrDevice) msg.obj;
                    // Without protocol info the sink capability falls back to 7.
                    DLNAProtocolInfo info = deviceManager.deviceSearcher.getProtocolInfo(device);
                    if (info != null) {
                        device.setSinkCapability(deviceManager.deviceSearcher.convertSinkCapability(info.getSink()));
                    } else {
                        device.setSinkCapability(7);
                    }
                    DeviceManager2.sLog.i("DeviceManager", "sink capability :" + device.getSinkCapability());
                    // Every add-side drop check in this switch gets 18 and every remove-side check
                    // gets 19. A dropped device returns here, so listeners are not told.
                    if (!DeviceManager2.shouldDropDlnaDevice(deviceManager, device, 18)) {
                        DeviceManager2.addDlnaDevice(deviceManager, device);
                        break;
                    } else {
                        return;
                    }
                }
                break;
            case 4:
                if (msg.obj instanceof IRemoteDmrDevice) {
                    DeviceManager2.sLog.d("DeviceManager", "MSG_DLNA_DEVICE_DOWN in");
                    IRemoteDmrDevice dlnaDevice = (IRemoteDmrDevice) msg.obj;
                    // The searcher is reset only when the device going down has the same id as the
                    // current target's DLNA device. Its removal then still goes through the drop
                    // check.
                    if (!(deviceManager.getTargetDevice() == null
                            || deviceManager.getTargetDevice().getDlnaDevice() == null
                            || deviceManager.getTargetDevice().getDlnaDevice().getDeviceId() != dlnaDevice.getDeviceId())) {
                        deviceManager.deviceSearcher.reset();
                    }
                    if (!DeviceManager2.shouldDropDlnaDevice(deviceManager, dlnaDevice, 19)) {
                        deviceManager.removeDlnaDevice(dlnaDevice);
                        break;
                    } else {
                        return;
                    }
                }
                break;
            case 9:
                if (msg.obj instanceof MiracastDevice) {
                    MiracastDevice miracastDevice = (MiracastDevice) msg.obj;
                    // This case returns whether or not the device was dropped, so message 9 never
                    // reaches the listener notification.
                    if (!DeviceManager2.shouldDropMiracastDevice(deviceManager, miracastDevice, 18)) {
                        DeviceManager2.sLog.d("DeviceManager", "MSG_MIRACAST_DEVICE_UP in");
                        deviceManager.handleMiracastDevice(miracastDevice);
                    }
                    return;
                }
                break;
            case 10:
                if (msg.obj instanceof MiracastDevice) {
                    DeviceManager2.sLog.d("DeviceManager", "MSG_MIRACAST_DEVICE_DOWN in");
                    MiracastDevice device2 = (MiracastDevice) msg.obj;
                    if (!DeviceManager2.shouldDropMiracastDevice(deviceManager, device2, 19)) {
                        DeviceManager2.removeMiracastDevice(deviceManager, device2);
                        break;
                    } else {
                        return;
                    }
                }
                break;
            case 14:
                DeviceManager2.sLog.d("DeviceManager", "MSG_CLEAR_DEVICE_EXCLUDE_DLNA in");
                // Reads the targetDevice field directly, not through getTargetDevice.
                DeviceManager2.clearExcludeDlnaDevice(deviceManager, deviceManager.targetDevice);
                break;
            case 15:
                DeviceManager2.handleTargetDisconnect(deviceManager, deviceManager.targetDevice);
                break;
            case 17:
                if ((msg.obj instanceof HwWelinkManager.EWeLinkDevStatus)) {
                    HwWelinkManager.EWeLinkDevStatus status = (HwWelinkManager.EWeLinkDevStatus) msg.obj;
                    DeviceManager2.sLog.d("DeviceManager", "MSG_WELINK_STATUS_CHANGED status=" + status);
                    if (status != HwWelinkManager.EWeLinkDevStatus.INVALID) {
                        // The target is cleared only when it has a WeLink device and the status is
                        // DISCONNECTED. This happens before handleWelinkStatusChange runs.
                        if (!(deviceManager.targetDevice == null || !deviceManager.targetDevice.hasWelinkDevice() || status != HwWelinkManager.EWeLinkDevStatus.DISCONNECTED)) {
                            deviceManager.setTargetDevice(null);
                        }
                        DeviceManager2.handleWelinkStatusChange(deviceManager, status);
                        break;
                    }
                    // An INVALID status removes the WeLink device instead of reporting a status
                    // change.
                    deviceManager.removeWelinkDevice();
                    break;
                }
                break;
            case 18:
                if (msg.obj instanceof HuaweiDevice) {
                    HuaweiDevice device3 = (HuaweiDevice) msg.obj;
                    DeviceManager2.addHuaweiDevice(deviceManager, device3);
                    break;
                }
                break;
            case 19:
                if (msg.obj instanceof HuaweiDevice) {
                    HuaweiDevice dev = (HuaweiDevice) msg.obj;
                    DeviceManager2.removeHuaweiDevice(deviceManager, dev);
                    break;
                }
                break;
            // Messages 21, 22 and 23 return, so device listeners are not notified for them.
            case 21:
                DeviceManager2.restartSearch(deviceManager);
                return;
            case 22:
                DeviceManager2.stopSearch(deviceManager);
                return;
            case 23:
                DeviceManager2.sLog.d("DeviceManager", "scan finish, send event");
                // Reports event 3006 with an empty reason string.
                deviceManager.projectionReporter.reportEvent(3006, "");
                return;
            case 24:
                if (msg.obj instanceof HiSightDevice) {
                    HiSightDevice hisightDevice = (HiSightDevice) msg.obj;
                    if (!DeviceManager2.shouldDropHiSightDevice(deviceManager, hisightDevice, 18)) {
                        DeviceManager2.addHiSightDevice(deviceManager, hisightDevice);
                        break;
                    } else {
                        return;
                    }
                }
                break;
            case 25:
                if (msg.obj instanceof HiSightDevice) {
                    HiSightDevice hisightDevice2 = (HiSightDevice) msg.obj;
                    if (!DeviceManager2.shouldDropHiSightDevice(deviceManager, hisightDevice2, 19)) {
                        deviceManager.removeHiSightDevice(hisightDevice2);
                        break;
                    } else {
                        return;
                    }
                }
                break;
            default:
                break;
        }
        deviceManager.notifyDeviceListeners(msg.what);
    }
}
