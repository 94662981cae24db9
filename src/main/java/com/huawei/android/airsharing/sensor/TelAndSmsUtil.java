/*
 * Watches SMS-received and phone-state broadcasts through one receiver and reports them to a
 * single IOnTelandsmsListener. init registers the receiver and deinit unregisters it. Both check
 * the receiver field first, so repeated calls do nothing extra. Setting, clearing and dispatching
 * to the listener all synchronize on this object, so the listener cannot change during a dispatch.
 */
package com.huawei.android.airsharing.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.huawei.android.airsharing.util.IICLOG;

public class TelAndSmsUtil {
    private static final String TAG = TelAndSmsUtil.class.getSimpleName();
    /**
     * Raw action string for incoming SMS broadcasts, matched with equals in the receiver.
     */
    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    private MSGAndPhoneBroadcastReceiver mMSGAndPhoneBroadcastReceiver;
    private IICLOG mLog = IICLOG.getInstance();
    private Context mContext;
    private IOnTelandsmsListener mITelandsmsListener;

    public TelAndSmsUtil(Context context) {
        mContext = context;
    }

    public void init() {
        registerMSGAndPhoneBroadcastReceiver();
    }

    public void deinit() {
        unregisterMSGAndPhoneBroadcastReceiver();
    }

    private void registerMSGAndPhoneBroadcastReceiver() {
        // The null check stops a second init from registering a second receiver.
        if (null == mMSGAndPhoneBroadcastReceiver) {
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(SMS_RECEIVED_ACTION);
            mIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            mMSGAndPhoneBroadcastReceiver = new MSGAndPhoneBroadcastReceiver();
            mContext.registerReceiver(mMSGAndPhoneBroadcastReceiver, mIntentFilter);
        }
    }

    private void unregisterMSGAndPhoneBroadcastReceiver() {
        if (null != mMSGAndPhoneBroadcastReceiver) {
            // Nulling after unregistering lets init register again, and a repeated deinit skips
            // the unregister call.
            mContext.unregisterReceiver(mMSGAndPhoneBroadcastReceiver);
            mMSGAndPhoneBroadcastReceiver = null;
        }
    }

    public synchronized void addTelandsmsListener(IOnTelandsmsListener listener) {
        mITelandsmsListener = listener;
    }

    /**
     * Clears the listener whatever argument is passed.
     */
    public synchronized void removeTelandsmsListener(IOnTelandsmsListener listener) {
        mITelandsmsListener = null;
    }

    private class MSGAndPhoneBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLog.d(TAG, "MSGAndPhoneBroadcastReceiver receive msg ");
            // Each action is checked on its own; an intent carries only one action, so at most one
            // handler runs.
            if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                onTelephonyEvent(context);
            }
            if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
                onSmsEvent();
            }
        }
    }

    /**
     * Reads the current call state rather than the broadcast extras. Ringing maps to onTelRing and
     * idle maps to onTelIdle, while an off-hook state reports nothing. Without a listener the
     * telephony service is never queried.
     */
    private synchronized void onTelephonyEvent(Context context) {
        if (null != mITelandsmsListener) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (TelephonyManager.CALL_STATE_RINGING == tm.getCallState()) {
                mITelandsmsListener.onTelRing();
            } else if (TelephonyManager.CALL_STATE_IDLE == tm.getCallState()) {
                mITelandsmsListener.onTelIdle();
            }
        }
    }

    /**
     * Runs for every SMS broadcast; with no listener set, the SMS is ignored.
     */
    private synchronized void onSmsEvent() {
        if (null != mITelandsmsListener) {
            mITelandsmsListener.onSmsReceived();
        }
    }
}
