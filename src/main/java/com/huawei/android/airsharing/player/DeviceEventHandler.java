/*
 * Message handler that applies device discovery events to a DeviceManager2 on the handler's
 * looper. For each message code, msg.obj is expected to hold a device of a matching type. DLNA,
 * Miracast and HiSight up and down events are first offered to the matching sendHuawei method with
 * code 18 (the Huawei add code) or 19 (the Huawei remove code). Those events are handled in the
 * manager's own lists only when that call returns false. After any case that breaks,
 * notifyDeviceListeners receives the message code. Cases that return skip that notification.
 */
package com.huawei.android.airsharing.player;

import android.os.Message;

import com.huawei.android.airsharing.device.HuaweiDevice;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.looper.LooperHandler;
import com.huawei.android.airsharing.miracast.MiraCastDisplay;
import com.huawei.android.airsharing.welink.HwWelinkManager;
import com.huawei.android.multiscreen.dlna.sdk.dmc.IRemoteDmrDevice;
import com.huawei.android.multiscreen.dlna.sdk.jni.DLNAProtocolInfo;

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
        // If msg.obj is not of the expected type, the device case does nothing and falls to the
        // break, so listeners are still notified with the code.
        switch (msg.what) {
            case 3:
                if (msg.obj instanceof IRemoteDmrDevice) {
                    DeviceManager2.sLog.d("DeviceManager", "MSG_DLNA_DEVICE_UP in");
                    IRemoteDmrDevice device = (IRemoteDmrDevice) msg.obj;
                    // If the device has no protocol info, its sink capability falls back to 7.
                    // Otherwise the capability is built from the media types the sink reports.
                    DLNAProtocolInfo info = DlnaControllerManager.getProtocolInfo(device);
                    if (info != null) {
                        device.setSinkCapability(DlnaControllerManager.getMediaTypeFlags(info.getSink()));
                    } else {
                        device.setSinkCapability(7);
                    }
                    DeviceManager2.sLog.i("DeviceManager", "sink capability :" + device.getSinkCapability());
                    // A true result means the device was forwarded as a Huawei device. The method
                    // then returns, so the device is not added to the DLNA list and no
                    // notification is sent for code 3.
                    if (!deviceManager.sendHuaweiDlnaDevice(device, 18)) {
                        deviceManager.addDlnaDevice(device);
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
                    // Rendering info is cleared only when a target, its DLNA device and a matching
                    // device id all exist. If any of those is null, this step is skipped.
                    if (!(deviceManager.getTargetDevice() == null
                            || deviceManager.getTargetDevice().getDlnaDevice() == null
                            || deviceManager.getTargetDevice().getDlnaDevice().getDeviceId() != dlnaDevice.getDeviceId())) {
                        deviceManager.mDeviceSearcher.clearRenderingInfo();
                    }
                    // The removal follows the same forwarding rule as the add: if
                    // sendHuaweiDlnaDevice returns true, the DLNA list is left unchanged and the
                    // method returns.
                    if (!deviceManager.sendHuaweiDlnaDevice(dlnaDevice, 19)) {
                        deviceManager.removeDlnaDevice(dlnaDevice);
                        break;
                    } else {
                        return;
                    }
                }
                break;
            case 9:
                if (msg.obj instanceof MiraCastDisplay) {
                    MiraCastDisplay miracastDevice = (MiraCastDisplay) msg.obj;
                    // This case always returns once obj is a MiraCastDisplay, so code 9 never
                    // reaches notifyDeviceListeners. handleMiracastDevice runs only when the
                    // display was not forwarded.
                    if (!deviceManager.sendHuaweiMiracastDevice(miracastDevice, 18)) {
                        DeviceManager2.sLog.d("DeviceManager", "MSG_MIRACAST_DEVICE_UP in");
                        deviceManager.handleMiracastDevice(miracastDevice);
                    }
                    return;
                }
                break;
            case 10:
                if (msg.obj instanceof MiraCastDisplay) {
                    DeviceManager2.sLog.d("DeviceManager", "MSG_MIRACAST_DEVICE_DOWN in");
                    MiraCastDisplay miracastDevice = (MiraCastDisplay) msg.obj;
                    // Same rule as the Miracast add, except that the break after a local removal
                    // lets listeners be notified with code 10.
                    if (!deviceManager.sendHuaweiMiracastDevice(miracastDevice, 19)) {
                        deviceManager.removeMiracastDevice(miracastDevice);
                        break;
                    } else {
                        return;
                    }
                }
                break;
            case 14:
                DeviceManager2.sLog.d("DeviceManager", "MSG_CLEAR_DEVICE_EXCLUDE_DLNA in");
                // Reads the mTargetDevice field directly, not through getTargetDevice.
                deviceManager.clearDeviceExcludeDlna(deviceManager.mTargetDevice);
                break;
            case 15:
                // As in case 14, the mTargetDevice field is passed directly.
                deviceManager.clearDlnaDeviceInner(deviceManager.mTargetDevice);
                break;
            case 17:
                if ((msg.obj instanceof HwWelinkManager.EWeLinkDevStatus)) {
                    HwWelinkManager.EWeLinkDevStatus status = (HwWelinkManager.EWeLinkDevStatus) msg.obj;
                    DeviceManager2.sLog.d("DeviceManager", "MSG_WELINK_STATUS_CHANGED status=" + status);
                    // An INVALID status removes the WeLink device. Any other status adds or
                    // updates it, and both paths then notify listeners with code 17.
                    if (status != HwWelinkManager.EWeLinkDevStatus.INVALID) {
                        // The target is cleared only when it has a WeLink device and the status is
                        // DISCONNECTED. This happens before addWelinkDevice runs.
                        if (!(deviceManager.mTargetDevice == null || !deviceManager.mTargetDevice.hasWelinkDevice() || status != HwWelinkManager.EWeLinkDevStatus.DISCONNECTED)) {
                            deviceManager.setTargetDevice(null);
                        }
                        deviceManager.addWelinkDevice(status);
                        break;
                    }
                    deviceManager.removeWelinkDevice();
                    break;
                }
                break;
            case 18:
                if (msg.obj instanceof HuaweiDevice) {
                    HuaweiDevice huaweiDevice = (HuaweiDevice) msg.obj;
                    // Codes 18 and 19 are also the codes passed to the sendHuawei methods above,
                    // so devices forwarded there are expected to come back through these two
                    // cases.
                    deviceManager.addHuaweiDevice(huaweiDevice);
                    break;
                }
                break;
            case 19:
                if (msg.obj instanceof HuaweiDevice) {
                    HuaweiDevice dev = (HuaweiDevice) msg.obj;
                    deviceManager.removeHuaweiDevice(dev);
                    break;
                }
                break;
            // Messages 21 and 23 return, so device listeners are not notified for them.
            case 21:
                deviceManager.restartSearch();
                return;
            case 23:
                DeviceManager2.sLog.d("DeviceManager", "scan finish, send event");
                // The event is reported with an empty reason string.
                deviceManager.mProjectionReporter.notifyEventUpdate(3006, "");
                return;
            case 24:
                if (msg.obj instanceof HiSightDevice) {
                    HiSightDevice hisightDevice = (HiSightDevice) msg.obj;
                    // HiSight up and down follow the DLNA pattern: a forwarded device returns
                    // early, while a local add or remove breaks so that listeners are notified.
                    if (!deviceManager.sendHuaweiHiSightDevice(hisightDevice, 18)) {
                        deviceManager.addHiSightDevice(hisightDevice);
                        break;
                    } else {
                        return;
                    }
                }
                break;
            case 25:
                if (msg.obj instanceof HiSightDevice) {
                    HiSightDevice hisightDevice = (HiSightDevice) msg.obj;
                    if (!deviceManager.sendHuaweiHiSightDevice(hisightDevice, 19)) {
                        deviceManager.removeHiSightDevice(hisightDevice);
                        break;
                    } else {
                        return;
                    }
                }
                break;
            default:
                break;
        }
        // This line is reached by every case that breaks, including the default case for unknown
        // codes, and it passes the code through unchanged.
        deviceManager.notifyDeviceListeners(msg.what);
    }
}
