/*
 * Runs PlayerSourceManager's work on a looper thread, choosing the work by message.what. Start and
 * stop requests each create an AsyncTask stored in manager.startTask or manager.stopTask. Neither
 * is created while the other is unfinished; the request is re-posted every 100 ms until it can
 * run. Disconnect requests end by sending message 2 to manager.serviceHandler. Connect requests
 * reach manager.handleConnectDevice inside a trace, and event ids 2000 to 2010 are posted to
 * manager.eventHandler.
 */
package com.huawei.android.airsharing.player;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.connection.EProjectionProtocol;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.dft.ReporterUtil;
import com.huawei.android.airsharing.looper.LooperHandler;

final class ManagerHandler extends LooperHandler {
    final PlayerSourceManager manager;

    private ManagerHandler(PlayerSourceManager playerSourceManager) {
        this.manager = playerSourceManager;
    }

    ManagerHandler(PlayerSourceManager playerSourceManager, byte unused) {
        this(playerSourceManager);
    }

    public final void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 2:
                PlayerSourceManager.sLog.d("PlayerSourceManager", "Start Task in");
                // Removing queued start messages first folds repeated requests into one run.
                this.manager.messageHandler.removeMessages(2);
                // A stopTask that exists and is not FINISHED, whether pending or running,
                // postpones the start; the message is re-sent after 100 ms and checked again. Once
                // stopping is done, a new PlayTask is made unless startTask is still RUNNING, in
                // which case the request is dropped.
                if (this.manager.stopTask == null || this.manager.stopTask.getStatus() == AsyncTask.Status.FINISHED) {
                    if (this.manager.startTask == null || this.manager.startTask.getStatus() != AsyncTask.Status.RUNNING) {
                        PlayerSourceManager.sLog.d("PlayerSourceManager", "Start Task begin execute");
                        this.manager.startTask = new PlayTask(this.manager, (byte) 0).execute(new Void[0]);
                        return;
                    }
                    PlayerSourceManager.sLog.d("PlayerSourceManager", "Start Task out of expect");
                    return;
                }
                PlayerSourceManager.sLog.d("PlayerSourceManager", "Start Task during stopTask delay start");
                this.manager.messageHandler.sendEmptyMessageDelayed(2, 100);
                return;
            case 3:
                PlayerSourceManager.sLog.d("PlayerSourceManager", "MSG_STOP_TASK in");
                this.manager.messageHandler.removeMessages(3);
                // Mirrors case 2: the stop waits for startTask to finish and is dropped while an
                // earlier stopTask is RUNNING.
                if (this.manager.startTask == null || this.manager.startTask.getStatus() == AsyncTask.Status.FINISHED) {
                    if (this.manager.stopTask == null || this.manager.stopTask.getStatus() != AsyncTask.Status.RUNNING) {
                        PlayerSourceManager.sLog.d("PlayerSourceManager", "send stop tack ");
                        this.manager.stopTask = new BackgroundTask(this.manager).execute(new Void[0]);
                        return;
                    }
                    PlayerSourceManager.sLog.d("PlayerSourceManager", "send stop task out of expect");
                    return;
                }
                PlayerSourceManager.sLog.d("PlayerSourceManager", "send stop tack msg delay ");
                this.manager.messageHandler.sendEmptyMessageDelayed(3, 100);
                return;
            case 4:
                PlayerSourceManager.sLog.d("PlayerSourceManager",
                        "MSG_DISCONNECT in mServiceHandler = " + String.valueOf(this.manager.serviceHandler));
                this.manager.messageHandler.removeMessages(4);
                // If serviceHandler is set, it gets message 2 after the disconnect call returns.
                this.manager.disconnectAsyWithoutStop();
                if (this.manager.serviceHandler != null) {
                    this.manager.serviceHandler.sendEmptyMessage(2);
                    return;
                }
                return;
            case 6:
                PlayerSourceManager.sLog.d("PlayerSourceManager", "MSG_NETWORK_POOL in");
                if (this.manager.mContext != null) {
                    // The theme is looked up by name at run time; getIdentifier returns 0 when no
                    // such resource exists.
                    int themeId = this.manager.mContext.getResources().getIdentifier("androidhwext:style/Theme.Emui.Toast", null, null);
                    this.manager.mContext.setTheme(themeId);
                    PlayerSourceManager.sLog.d("PlayerSourceManager", "network is pool");
                    return;
                }
                return;
            case 10:
                // Gives the same follow-up as case 4, after disconnectSelf instead.
                this.manager.disconnectSelf();
                if (this.manager.serviceHandler != null) {
                    this.manager.serviceHandler.sendEmptyMessage(2);
                    return;
                }
                return;
            case 11:
                Bundle bundle;
                bundle = message.getData();
                if (bundle != null) {
                    // getInt yields 0 when the key is absent, so a bundle without exit_engine_type
                    // passes index 0.
                    int index = bundle.getInt("exit_engine_type");
                    this.manager.handleExitEngine(index);
                }
                return;
            case 16:
                PlayerSourceManager.sLog.i("PlayerSourceManager", "handle connect device");
                bundle = message.getData();
                // The bundle is required for the projection mode; the device comes from obj and
                // the calling pid from arg1. A failed handleConnectDevice is only logged.
                if (bundle == null) {
                    PlayerSourceManager.sLog.e("PlayerSourceManager", "message is null");
                    return;
                }
                DeviceInfo2 deviceInfo2 = (DeviceInfo2) message.obj;
                int callingPid = message.arg1;
                EProjectionMode eProjectionMode = (EProjectionMode) bundle.getParcelable("PROJECTION_MODE");
                // The connect event and the trace details are recorded before the connect call, so
                // the trace spans it. Unlike case 17, a null projection mode is passed on
                // unchecked.
                ReporterUtil.reportConnectEvent(this.manager.mContext, deviceInfo2, false);
                this.manager.dfxReporter.beginTrace("castplus connect");
                this.manager.dfxReporter.setProjectionInfo(callingPid, deviceInfo2, eProjectionMode);
                this.manager.dfxReporter.recordProjectionAction(6);
                this.manager.dfxReporter.recordProjectionMode(3, 0);
                if (!this.manager.handleConnectDevice(callingPid, deviceInfo2, this.manager.callerPackage, eProjectionMode)) {
                    PlayerSourceManager.sLog.i("PlayerSourceManager", "handleConnectDevice failed");
                }
                // Reached whether or not handleConnectDevice succeeded, so the trace begun above is
                // always ended.
                DftManager.endTrace();
                return;
            case 17:
                PlayerSourceManager.sLog.i("PlayerSourceManager", "handle timeout of hwDevice connecting Cast+");
                bundle = message.getData();
                if (bundle == null) {
                    PlayerSourceManager.sLog.e("PlayerSourceManager", "message is null");
                    return;
                }
                DeviceInfo2 deviceInfo = (DeviceInfo2) message.obj;
                EProjectionMode projectionMode = (EProjectionMode) bundle.getParcelable("PROJECTION_MODE");
                // The pending device is cleared before the mode check, so it is cleared even when
                // the fallback is skipped.
                this.manager.deviceManager.setNeedConnectDevice(null);
                if (projectionMode == null) {
                    PlayerSourceManager.sLog.e("PlayerSourceManager", "projectionMode is null");
                    return;
                } else {
                    // Tries the same device and mode again over MIRACAST after the earlier attempt
                    // timed out.
                    this.manager.connectByProtocol(deviceInfo, this.manager.callerPackage, projectionMode, EProjectionProtocol.MIRACAST);
                    return;
                }
            default:
                // Ids 2000 through 2010 inclusive are events. A missing bundle gives pid 0 and a
                // null event type, and the message id itself is passed as the event parameter.
                if (message.what >= 2000 && message.what <= 2010) {
                    int pid;
                    PlayerSourceManager.sLog.d("PlayerSourceManager", "handleMessage notify event id = " + message.what);
                    bundle = message.getData();
                    int param = message.what;
                    String eventType;
                    if (bundle == null) {
                        pid = 0;
                    } else {
                        pid = bundle.getInt("EVENT_CURR_PID");
                    }
                    if (bundle == null) {
                        eventType = null;
                    } else {
                        eventType = bundle.getString("EVENT_TYPE");
                    }
                    // Delivery happens later on eventHandler, not inside this handleMessage.
                    this.manager.eventHandler.post(new PlayerCallRunnable(this, pid, param, eventType));
                    return;
                }
                // Any other id, such as 5 or 12, is only logged.
                PlayerSourceManager.sLog.w("PlayerSourceManager", "unknow message id");
                return;
        }
    }
}
