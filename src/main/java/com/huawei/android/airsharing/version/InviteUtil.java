/*
 * Turns Bluetooth on when needed and sends a file through the Bluetooth app's share screen. One
 * lazily created instance keeps the context and callback from the first getInstance call.
 * initSwitchBluetoothSetting registers a receiver for adapter state changes and reports the
 * current state. If the adapter is off, it asks the adapter to enable itself and marks the next
 * STATE_ON as the result of that request. The receiver forwards every OFF, and an ON only while
 * that mark is set. deinitSwitchBluetoothSetting removes the receiver, so init and deinit are
 * meant to be called in pairs.
 */
package com.huawei.android.airsharing.version;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.huawei.android.airsharing.util.IICLOG;

import java.io.File;
import java.util.List;

public class InviteUtil {
    /**
     * Created by the first getInstance call and never replaced, so the context and callback given
     * to later calls are not used.
     */
    private static InviteUtil mInviteUtil = null;

    private static final String TAG = InviteUtil.class.getSimpleName();

    private IICLOG mLog = IICLOG.getInstance();

    /**
     * Non-null only while registered; both register and unregister test it, so repeated calls
     * neither register twice nor unregister twice.
     */
    private BluetoothBroadcastReceiver mBluetoothBroadcastReceiver;

    private BluetoothAdapter mBluetoothAdapter;

    private IOnSwitchBlueToothCallback mIOnSwitchBlueToothCallback;

    private Context mContext;

    /**
     * Set just before this class calls enable(), so that the STATE_ON broadcast caused by that
     * call is forwarded once and then cleared.
     */
    private boolean mBStartBToothByUser;

    private static final String BT_PKG_NAME = "com.android.bluetooth";

    private static final String INTENT_TYPE = "*/*";

    private InviteUtil(Context context, IOnSwitchBlueToothCallback onSwitchBlueToothCallback) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mContext = context;
        mIOnSwitchBlueToothCallback = onSwitchBlueToothCallback;
    }

    /**
     * Returns the single instance, building it from these arguments only when none exists yet.
     */
    public static InviteUtil getInstance(Context context,
            IOnSwitchBlueToothCallback onSwitchBlueToothCallback) {
        if (mInviteUtil == null) {
            mInviteUtil = new InviteUtil(context, onSwitchBlueToothCallback);
        }

        return mInviteUtil;
    }

    private class BluetoothBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            mLog.d(TAG, "InviteUtil BluetoothBroadcastReceiver action = " + action);

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Reads the adapter's live state instead of the state extra carried by the
                // broadcast.
                final int newState = mBluetoothAdapter.getState();
                mLog.d(TAG, "BluetoothBroadcastReceiver ACTION_STATE_CHANGED and newState = "
                        + newState);
                // OFF is always forwarded. ON is forwarded only after a request from
                // initSwitchBluetoothSetting, so Bluetooth turned on elsewhere produces no
                // callback.
                if (newState == BluetoothAdapter.STATE_OFF) {
                    mIOnSwitchBlueToothCallback.onSwitchBlueToothOff();
                }
                else if (newState == BluetoothAdapter.STATE_ON && mBStartBToothByUser) {
                    mBStartBToothByUser = false;
                    mIOnSwitchBlueToothCallback.onSwitchBlueToothOn();
                }
            }
        }
    }

    public void initSwitchBluetoothSetting() {
        mLog.d(TAG, "InviteUtil initSwitchBluetoothSetting enter");

        // The receiver is registered before the state is read, so a change that happens right
        // after the check still reaches the callback.
        registerBluetoothBroadcastReceiver();

        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            mLog.d(TAG, "onStartCommand BluetoothAdapter.STATE_ON");
            mIOnSwitchBlueToothCallback.onSwitchBlueToothOn();
        } else {
            mIOnSwitchBlueToothCallback.onSwitchBlueToothOff();
            // The flag is set before enable() so it is already true when the resulting STATE_ON
            // broadcast arrives.
            mBStartBToothByUser = true;

            boolean result = mBluetoothAdapter.enable();
            mLog.d(TAG, "onStartCommand mBluetoothAdapter.enable() = " + result);
        }

        mLog.d(TAG, "InviteUtil initSwitchBluetoothSetting exit");
    }

    public void sendFileByBlueTooth(String filePath) {
        mLog.d(TAG, "InviteUtil sendFileByBlueTooth enter");
        mLog.d(TAG, "InviteUtil sendFileByBlueTooth filePath = " + filePath);

        // A null path returns without launching anything.
        if (filePath == null) {
            return;
        }
        File file = new File(filePath);

        Uri fileUri = Uri.fromFile(file);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(INTENT_TYPE);

        PackageManager pm = mContext.getPackageManager();
        // Lists every activity that accepts ACTION_SEND for any MIME type, so the Bluetooth sender
        // can be picked out by its package name.
        List<ResolveInfo> mApps = pm.queryIntentActivities(intent, 0);

        String activityName = null;
        String pkgName = null;

        // Stops at the first activity from the Bluetooth package. If none matches, activityName
        // stays null and nothing is started, even though pkgName then holds the last package
        // checked.
        for (int j = 0; j < mApps.size(); j++) {
            pkgName = mApps.get(j).activityInfo.packageName;
            if (pkgName.equalsIgnoreCase(BT_PKG_NAME)) {
                String appLabel = ((String) mApps.get(j).loadLabel(pm)).trim();
                activityName = mApps.get(j).activityInfo.name;

                mLog.d(TAG, "name = " + appLabel + " pkgName = " + pkgName + " activityName = "
                        + activityName);
                break;
            }
        }

        // Setting the class explicitly skips the chooser. NEW_TASK is required because
        // startActivity is called on a plain Context.
        if (activityName != null && pkgName != null) {
            intent.setClassName(pkgName, activityName);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

        mLog.d(TAG, "InviteUtil sendFileByBlueTooth exit");
    }

    /**
     * After this call, adapter state broadcasts no longer reach the callback until
     * initSwitchBluetoothSetting runs again.
     */
    public void deinitSwitchBluetoothSetting() {
        unregisterBluetoothBroadcastReceiver();
    }

    private void registerBluetoothBroadcastReceiver() {
        mLog.d(TAG, "InviteUtil registerBluetoothBroadcastReceiver enter");

        if (mBluetoothBroadcastReceiver == null) {
            mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();

            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            mContext.registerReceiver(mBluetoothBroadcastReceiver, intentFilter);
        }

        mLog.d(TAG, "InviteUtil registerBluetoothBroadcastReceiver exit");
    }

    private void unregisterBluetoothBroadcastReceiver() {
        mLog.d(TAG, "InviteUtil unregisterBluetoothBroadcastReceiver enter");

        if (mBluetoothBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBluetoothBroadcastReceiver);
            mBluetoothBroadcastReceiver = null;
        }

        mLog.d(TAG, "InviteUtil unregisterBluetoothBroadcastReceiver exit");
    }
}
