/*
 * Asks the system updater whether a newer version of one package exists and reports it through an
 * UpdateInfoCallback. checkUpdate registers this object as a receiver for the response broadcast,
 * starts the updater service, broadcasts the request and posts a 5-second CheckTimeoutTask on a
 * TaskHandler bound to the given looper. notifyCheckResult runs from one of two places: from
 * onReceive when cancelTask returns true for that task, or from the timeout task. It invokes the
 * callback and unregisters the receiver. The fields filled by the last response stay set
 * afterwards and feed showUpdateDialog.
 */
package com.huawei.hwkitassistant.compatibility;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BadParcelableException;
import android.os.Looper;

import com.huawei.hwkitassistant.handler.TaskHandler;
import com.huawei.hwkitassistant.log.HwLog;

/**
 * 主动更新
 *
 */
public class ActiveUpdateController extends BroadcastReceiver implements UpdateController {
    private static final String TAG = "ActiveUpdateController";
    private static final String ACTION_CHECK_RESP = "com.huawei.systemserver.updater.action.RESPONSE_CHECK_UPDATE";
    private static final String ACTION_CHECK_REQ = "com.huawei.systemserver.updater.action.REQUEST_CHECK_UPDATE";
    private static final String ACTION_SHOW_UPDATE_DIALOG = "com.huawei.systemserver.action.SHOW_UPDATE_DIALOG";
    private static final String PERMISSION_UPDATER_SERVICE = "com.huawei.permission.UPDATER_SERVICE";
    private static final String PKG_UPDATER_SERVICE = "com.huawei.systemserver";
    private static final String CLS_UPDATE_SERVICE = "com.huawei.systemserver.updater.UpdaterService";
    private static final String CLS_UPDATER_DIALOG_ACTIVITY = "com.huawei.systemserver.updater.ui.UpdateDialogActivity";
    private static final String EXTRA_HAS_NEW_VERSION = "has_new_version";
    private static final String EXTRA_VERSION = "version";
    private static final String EXTRA_SIZE = "size";
    private static final String EXTRA_DETAILS = "details";
    private static final String EXTRA_PACKAGE = "package";
    private static final String EXTRA_USE_CACHE = "use_cache";
    private static final String EXTRA_FORCE = "forceUpdate";
    /**
     * Task id that checkUpdate posts under and onReceive cancels; the two must match for a
     * response to cancel the timeout.
     */
    private static final int MSG_CHECK_TIMEOUT = 1020;
    private static final long WAIT_CHECK_TIME = 5000L;

    private Context context;

    private TaskHandler handler;

    private String packageName;
    /**
     * Response fields stay set after notifyCheckResult so that showUpdateDialog can reuse them. A
     * later check that gets no response keeps the previous values.
     */
    private boolean hasNewVersion = false;
    private String version;
    private int size;
    private String details;

    private UpdateInfoCallback callback;
    /**
     * Guards both registration calls, because unregistering a receiver that is not registered
     * throws IllegalArgumentException, and checkUpdate may run more than once.
     */
    private boolean registered = false;

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param packageName 包名
     * @param looper 专用线程的运行环境looper
     */
    public ActiveUpdateController(Context context, String packageName, Looper looper) {
        this.context = context;
        this.handler = new TaskHandler(looper);
        this.packageName = packageName;
    }

    private void registerReceiver() {
        if (!registered) {
            IntentFilter filter = new IntentFilter(ACTION_CHECK_RESP);
            // Only broadcasts from holders of the updater permission reach onReceive. The null
            // scheduler makes onReceive run on the main thread.
            context.registerReceiver(this, filter, PERMISSION_UPDATER_SERVICE, null);
            registered = true;
        }
    }

    private void unregisterReceiver() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context con, Intent intent) {
        if (intent != null && ACTION_CHECK_RESP.equals(intent.getAction())) {
            HwLog.info(TAG, "onReceive ACTION_CHECK_RESP");
            try {
                // If reading the extras throws BadParcelableException, fields read before the
                // failure have new values and the rest keep old ones. The result is still reported
                // below.
                hasNewVersion = intent.getBooleanExtra(EXTRA_HAS_NEW_VERSION, false);
                version = intent.getStringExtra(EXTRA_VERSION);
                size = intent.getIntExtra(EXTRA_SIZE, 0);
                details = intent.getStringExtra(EXTRA_DETAILS);
            } catch (BadParcelableException e) {
                HwLog.error(TAG, "onReceive BadParcelableException");
            }
            HwLog.info(TAG, "onReceiveCheckResp hasNew ", hasNewVersion
                    , ", version ", version, ", size ", size, ", details ", details);

            // Calls notifyCheckResult only when cancelTask returns true for the timeout task;
            // otherwise the fields above are updated but nothing is reported here.
            if (handler.cancelTask(MSG_CHECK_TIMEOUT)) {
                notifyCheckResult();
            }
        }
    }

    @Override
    public void checkUpdate(UpdateInfoCallback callback) {
        registerReceiver();

        this.callback = callback;

        Intent startIntent = new Intent();
        startIntent.setComponent(
                new ComponentName(PKG_UPDATER_SERVICE, CLS_UPDATE_SERVICE));
        context.startService(startIntent);
        HwLog.info(TAG, "startService called");
        // Blocks the calling thread for 500 ms between starting the service and sending the
        // request. An interrupt is only logged, and the broadcast still goes out.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            HwLog.error(TAG, "thread sleep failed after startService!");
        }

        Intent reqIntent = new Intent(ACTION_CHECK_REQ);
        reqIntent.setPackage(PKG_UPDATER_SERVICE);
        reqIntent.putExtra(EXTRA_PACKAGE, packageName);
        reqIntent.putExtra(EXTRA_USE_CACHE, false);
        context.sendBroadcast(reqIntent, PERMISSION_UPDATER_SERVICE);
        HwLog.info(TAG, "send checkUpdate broadcast called");

        // Without a cancelling response within 5000 ms, CheckTimeoutTask reports whatever response
        // fields are stored at that moment.
        handler.postTask(MSG_CHECK_TIMEOUT, WAIT_CHECK_TIME,
                new CheckTimeoutTask(this));
    }

    /**
     * Invokes the callback only when a new version was reported and its string parses as a valid
     * Version, such as "10.1.2"; a null or malformed version is skipped. The receiver is
     * unregistered in every case, so later responses are not received.
     */
    void notifyCheckResult() {
        if (callback != null && hasNewVersion) {
            Version version = new Version(this.version);
            if (version.isValid()) {
                callback.onVersionAvailable(version);
            }
        }

        unregisterReceiver();
    }

    @Override
    public boolean showUpdateDialog(boolean forceUpdate) {
        if (hasNewVersion) {
            Intent reqIntent = new Intent(ACTION_SHOW_UPDATE_DIALOG);
            reqIntent.setComponent(new ComponentName(PKG_UPDATER_SERVICE
                    , CLS_UPDATER_DIALOG_ACTIVITY));
            reqIntent.putExtra(EXTRA_PACKAGE, packageName);
            reqIntent.putExtra(EXTRA_VERSION, version);
            reqIntent.putExtra(EXTRA_SIZE, size);
            reqIntent.putExtra(EXTRA_DETAILS, details);
            reqIntent.putExtra(EXTRA_FORCE, forceUpdate);

            try {
                context.startActivity(reqIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                HwLog.error(TAG, "Activity not found");
            }
        }
        return false;
    }
}
