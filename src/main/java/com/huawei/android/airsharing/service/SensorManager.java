/*
 * Turns gesture-sensor callbacks and phone-call or SMS callbacks into pause (20) and resume (21)
 * events for one registered listener, vibrating briefly on each change. Two flags form the state:
 * mBPausing makes pause and resume alternate so repeats are ignored, and mBDealingPhone blocks
 * gestures from a ring until idle. open creates the requested utilities from flag bits, and close
 * tears them down and resets both flags.
 */
package com.huawei.android.airsharing.service;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.huawei.android.airsharing.api.IEventListener;
import com.huawei.android.airsharing.api.ISenserManager;
import com.huawei.android.airsharing.sensor.IOnSensorListener;
import com.huawei.android.airsharing.sensor.IOnTelandsmsListener;
import com.huawei.android.airsharing.sensor.SensorUtil;
import com.huawei.android.airsharing.sensor.TelAndSmsUtil;

public class SensorManager implements ISenserManager {
    private IEventListener mIHwListener;
    private Context mContext;
    private SensorUtil mSensorUtil;
    private TelAndSmsUtil mTelAndSmsUtil;
    /**
     * Set on ring and cleared on idle; while set, gestures can neither pause nor resume.
     */
    private boolean mBDealingPhone;
    private boolean mBPausing;
    private Vibrator mVibrator;
    
    /**
     * Vibration length passed to Vibrator.vibrate, in milliseconds.
     */
    private static final int PAUSE_DEAL_VIBRATE = 200;

    private IOnSensorListener mSensorListener = new IOnSensorListener() {
        
        public void onPauseGesture() {
            if (!mBDealingPhone) {
                if (!mBPausing) {
                    mIHwListener.onEvent(20, "EVENT_TYPE_SENSOR_PAUSE");
                    vibrate();
                    mBPausing = true;
                }
            }
        }

        
        public void onResumeGesture() {
            if (!mBDealingPhone) {
                if (mBPausing) {
                    mIHwListener.onEvent(21, "EVENT_TYPE_SENSOR_RESUME");
                    vibrate();
                    mBPausing = false;
                }
            }
        }
    };

    private IOnTelandsmsListener mTelandsmsListener = new IOnTelandsmsListener() {

        
        public void onTelRing() {
            mBDealingPhone = true;
            if (!mBPausing) {
                mIHwListener.onEvent(20, null);
                vibrate();
                mBPausing = true;
            }

        }

        
        // Idle only lifts the gesture block and does not resume, so a resume gesture is still
        // needed after the call ends.
        public void onTelIdle() {
            mBDealingPhone = false;
        }

        
        // An SMS pauses like a ring but does not block gestures, so a resume gesture works right
        // away.
        public void onSmsReceived() {
            if (!mBPausing) {
                mIHwListener.onEvent(20, null);
                vibrate();
                mBPausing = true;
            }
        }
    };

    public SensorManager(Context ctx) {
        mContext = ctx;
    }

    @Override
    public boolean open(int flag) {
        Log.d("TAG", "SenserManager open");
        // Bit 0x1 enables gesture sensing, bit 0x10 enables call/SMS monitoring.
        if ((flag & 0x1) != 0x0) {
            // The null check makes repeated open calls reuse the existing utility; for example
            // open(0x11) then open(0x1) creates each utility only once.
            if (mSensorUtil == null) {
                mSensorUtil = new SensorUtil(mContext);
                mSensorUtil.addSensorListener(mSensorListener);
                mSensorUtil.init();
            }
        }

        if ((flag & 0x10) != 0x0) {
            if (mTelAndSmsUtil == null) {
                mTelAndSmsUtil = new TelAndSmsUtil(mContext);
                mTelAndSmsUtil.addTelandsmsListener(mTelandsmsListener);
                mTelAndSmsUtil.init();
            }
        }

        // Fetched on every open, even when neither bit is set, so vibrate works after any open.
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        return true;
    }

    @Override
    public boolean close() {
        Log.d("TAG", "SenserManager close");
        if (mSensorUtil != null) {
            mSensorUtil.removeSensorListener(mSensorListener);
            mSensorUtil.deinit();
            mSensorUtil = null;
        }

        if (mTelAndSmsUtil != null) {
            mTelAndSmsUtil.removeTelandsmsListener(mTelandsmsListener);
            mTelAndSmsUtil.deinit();
            mTelAndSmsUtil = null;
        }

        // Resetting the flags means the next open starts unpaused with gestures allowed.
        mVibrator = null;
        mBDealingPhone = false;
        mBPausing = false;

        return true;
    }

    @Override
    public void setHwSharingListener(IEventListener mHwSharingListener) {
        Log.d("TAG", "SenserManager setHwSharingListener");
        mIHwListener = mHwSharingListener;
    }

    @Override
    public void clsHwSharingListener(IEventListener mHwSharingListener) {
        // Clears the listener whichever instance is passed.
        mIHwListener = null;
    }

    private void vibrate() {
        if (mVibrator != null) {
            mVibrator.vibrate(PAUSE_DEAL_VIBRATE);
        }
    }
}
