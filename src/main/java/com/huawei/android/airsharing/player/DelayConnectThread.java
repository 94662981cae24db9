/*
 * Retries a Miracast connection to one device on its own thread. run reports a trace record, then
 * calls tryConnect until it returns true or stopped is set. Each attempt sends a connect request,
 * waits one second and checks the engine status. A connecting or connected status ends the loop;
 * any other status raises retryCount and tries again. Once retryCount exceeds 3, the next attempt
 * reports failure to the callback manager and to PlayerSourceManager's listeners. isConnecting is
 * true from the first attempt until the loop ends or setStopped is called.
 */
package com.huawei.android.airsharing.player;

import android.content.Context;

import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.device.HuaweiDevice;
import com.huawei.android.airsharing.dft.CastReporter;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.ieparse.IeInfo;
import com.huawei.android.airsharing.ieparse.IeParseTool;
import com.huawei.android.airsharing.miracast.CallbackManager;
import com.huawei.android.airsharing.miracast.HwMiracastStateCallback.EMiracastStatus;
import com.huawei.android.airsharing.miracast.MiracastEngine;

import java.util.List;
import java.util.Locale;

final class DelayConnectThread extends Thread {
    private boolean connecting = false;
    /**
     * Checked before each attempt in run. Setting it does not cut short an attempt already waiting
     * in sleep.
     */
    private boolean stopped = false;
    private MiracastEngine miracastManager;
    private int retryCount = 0;
    private int connectMode;
    private DeviceInfo2 device;
    private Context mContext = null;
    private int mProjectionScene = 1;
    private CastReporter reporter;
    private String sessionId;
    private DftManager traceManager;
    private DeviceManager2 sessionHolder;

    public final void setStopped(boolean enable) {
        this.stopped = enable;
        // Also clears connecting, so isConnecting returns false at once even if an attempt is
        // still under way.
        this.connecting = false;
    }

    public final boolean isConnecting() {
        return this.connecting;
    }

    public final void setProjectionScene(int scene) {
        this.mProjectionScene = scene;
    }

    public final void setContext(Context context) {
        this.mContext = context;
    }

    private boolean tryConnect(IeInfo ie) {
        boolean isFinish = false;
        this.connecting = true;
        // Mode 1 always uses connectSpecDevice, even when a customized device was found.
        if (this.connectMode == 1) {
            this.miracastManager.connectSpecDevice(this.miracastManager.findDeviceByAddress(this.device.getMiracastDevice()), this.sessionId,
                    this.mProjectionScene);
        } else if (ie != null) {
            // A fresh random code is stored on PlayerSourceManager on every customized attempt, so
            // each retry replaces the previous code.
            PlayerSourceManager.verificationCode = IeParseTool.generateRandomCode();
            PlayerSourceManager.miracastConfirmEnabled = true;
            this.miracastManager.connectCustomizedDevice(ie.getDeviceId(), PlayerSourceManager.verificationCode, this.sessionId);
        } else {
            this.miracastManager.connectSpecDevice(this.miracastManager.findDeviceByAddress(this.device.getMiracastDevice()), this.sessionId,
                    this.mProjectionScene);
        }
        // The request above is sent on every call, this one included. For example, calls 1 to 4
        // each wait and raise retryCount to 4. Call 5 sees 4 > 3 and reports failure without
        // waiting, so there are at most five requests and four waits.
        if (this.retryCount > 3) {
            if (this.sessionHolder != null) {
                PlayerSourceManager.sLog.i("PlayerSourceManager", "onConnectFail");
                // Failure is reported only when a sessionHolder exists. A target with a Miracast
                // device sends callback 3004, clears the target and notifies the listeners. A null
                // target only notifies the listeners. A target without a Miracast device reports
                // nothing. Listeners receive this.device, not the target.
                DeviceInfo2 tmp = this.sessionHolder.getTargetDevice();
                if (tmp != null && tmp.hasMiracastDevice()) {
                    String name = tmp.getName();
                    String uuid = tmp.getIndication();
                    int deviceType = tmp instanceof HuaweiDevice ? 2 : 0;
                    ProjectionDevice projectionDevice = new ProjectionDevice(name, uuid, tmp.getCapability(), deviceType);
                    CallbackManager.getInstance().notifyProjectionDevUpdate(3004, projectionDevice);
                    PlayerSourceManager.sInstance.clearTargetDevice(null);
                    for (PlayerSourceListener listener : (List<PlayerSourceListener>) PlayerSourceManager.sInstance.projectionListeners) {
                        listener.onDeviceConnectFailed(this.device);
                    }
                }
                if (tmp == null) {
                    for (PlayerSourceListener listener : (List<PlayerSourceListener>) PlayerSourceManager.sInstance.projectionListeners) {
                        listener.onDeviceConnectFailed(this.device);
                    }
                }
            }
            isFinish = true;
        } else {
            try {
                sleep(1000L);
            } catch (InterruptedException e) {
                PlayerSourceManager.sLog.w("PlayerSourceManager", "DelayConnectThread throws InterruptedException");
            }
            if (this.miracastManager.getMiracastStatus() != EMiracastStatus.EMIRACAST_STATUS_CONNECTING
                    && this.miracastManager.getMiracastStatus() != EMiracastStatus.EMIRACAST_STATUS_CONNECTED) {
                this.retryCount++;
            } else {
                isFinish = true;
            }
        }
        return isFinish;
    }

    public final void run() {
        if (this.device != null) {
            this.retryCount = 0;
            // A customized device from the sessionHolder switches attempts to
            // connectCustomizedDevice, unless connectMode is 1.
            IeInfo customizedDev = null;
            if (this.sessionHolder != null) {
                customizedDev = this.sessionHolder.getCustomizedDevice();
            }
            if (this.device instanceof HuaweiDevice) {
                UtilTools.setWifiMode(this.mContext, 3001);
            }
            this.traceManager.beginTrace("miracast trace");
            // Locale.ROOT keeps the JSON text the same whatever the device locale is.
            String traceInfo = String.format(Locale.ROOT, "{\"IsHwTv\":\"%s\",\"TraceId\":\"%s\"}", new Object[]{Boolean.valueOf(this.device instanceof HuaweiDevice),
                    DftManager.getTraceIdString()});
            PlayerSourceManager.sLog.w("PlayerSourceManager", "miracast dft:" + traceInfo);
            this.reporter.report(this.sessionId, 1, traceInfo);
            // All the work is in the loop condition: tryConnect runs only while stopped is false.
            while (!this.stopped && !tryConnect(customizedDev)) {
            }
            // Cleared here whether the loop ended by success, by failure or by stop.
            this.connecting = false;
        }
    }

    DelayConnectThread(MiracastEngine mpickerManager, DeviceInfo2 miracastDev, DeviceManager2 sessionHolder, String sessionId, int connectMode, CastReporter reporter) {
        this.device = miracastDev;
        this.miracastManager = mpickerManager;
        this.sessionHolder = sessionHolder;
        this.sessionId = sessionId;
        this.connectMode = connectMode;
        this.traceManager = DftManager.getInstance();
        this.reporter = reporter;
    }
}
