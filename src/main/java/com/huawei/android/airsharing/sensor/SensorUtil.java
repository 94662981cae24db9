/*
 * Turns accelerometer and orientation readings into pause and resume gestures for one
 * IOnSensorListener. Holding the device in the cover pose schedules a pause 500 ms later. Strong
 * shaking along X or Y counts direction reversals, and the first reversal schedules a resume check
 * 1200 ms later that fires only if enough reversals arrived by then. The sensor listener and the
 * delayed-message handler share the shake count, the last readings and the cover flag, and the
 * handler delivers the gestures. init must run before deinit.
 */
package com.huawei.android.airsharing.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Message;

import com.huawei.android.airsharing.util.IICLOG;
import com.huawei.android.airsharing.util.ThreadCommonHandler;

@SuppressLint("HandlerLeak")
public class SensorUtil {
    private static final String TAG = SensorUtil.class.getSimpleName();

    // pause and resume deal timer
    private static final int MSG_PAUSE = 0;
    private static final int MSG_RESUME = MSG_PAUSE + 1;

    private static final int PAUSE_DEAL_TIME = 500;
    /**
     * Resume needs the count to exceed this, so at least three reversals.
     */
    private static final int PAUSE_SHAKE_TIMES = 2;
    /**
     * Accelerometer magnitude in m/s² above which a reading counts as shaking.
     */
    private static final int SHAKE_MEDUM_VALUE = 11;

    /**
     * Delay in ms from the first counted reversal to the resume check.
     */
    private static final int SHAKE_TIMEOUT = 1200;
    // Orientation extent that counts as a cover gesture:
    // -20 < z < 20 && -180 < y < -160
    private static final int COVER_YZ_MIN = -20;
    private static final int COVER_YZ_MAX = -COVER_YZ_MIN;
    private static final int COVER_Y_MIN = -180;
    /**
     * Evaluates to -160, so cover pitch lies strictly between -180 and -160.
     */
    private static final int COVER_Y_MAX = -150 - 10;

    private IICLOG mLog = IICLOG.getInstance();

    private Context mContext;
    /**
     * Counts sign reversals; reset to 0 only when a resume check runs.
     */
    private int mIShakeTimes = 0;
    private float mFLastY = 0.0f;
    private float mFLastX = 0.0f;
    private boolean mBIsPausing = false;

    private Looper mLooper;

    private float mFLastOrientY = 0.0f;
    private float mFLastOrientZ = 0.0f;
    private float mAccelerationX;
    private float mAccelerationY;
    private float mAccelerationZ;
    private SensorManager mSensorMgr;
    private Sensor mSensorAccess;
    private Sensor mSensorOrient;
    private IOnSensorListener mIOnSensorListener;

    // Deal pause or resume gestures
    private boolean mBDealingPauseOrResume = false;
    private SensorEventListener mSensorEventListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            // These fields take every event's values, so for orientation events they hold azimuth,
            // pitch and roll in degrees, not acceleration.
            mAccelerationX = event.values[SensorManager.DATA_X];
            mAccelerationY = event.values[SensorManager.DATA_Y];
            mAccelerationZ = event.values[SensorManager.DATA_Z];

            // pause when the device is covered with Y extent in (COVER_Y_MIN,COVER_Y_MAX) and Z extent in (COVER_YZ_MIN,COVER_YZ_MAX)
            if (event.sensor == mSensorAccess) {
                if ((Math.abs(mAccelerationX) > SHAKE_MEDUM_VALUE) || (Math.abs(mAccelerationY) > SHAKE_MEDUM_VALUE)) {
                    // A negative product means the sign flipped since the last reading; for
                    // example, X of 12 after -13 gives -156 and counts one reversal.
                    if (mAccelerationX * mFLastX < 0 || mAccelerationY * mFLastY < 0) {
                        mIShakeTimes++;
                    }
                    mLog.d(TAG, "mDealPauseAndResumeHandler mIShakeTimes = " + mIShakeTimes);
                    // MSG_RESUME is 1, so only the first reversal of a round schedules the check;
                    // later reversals just raise the count it reads.
                    if (MSG_RESUME == mIShakeTimes) {
                        mLog.d(TAG, "mDealPauseAndResumeHandler resume");
                        mDealPauseAndResumeHandler.sendEmptyMessageDelayed(MSG_RESUME, SHAKE_TIMEOUT);
                    }
                    // Any strong shake cancels a pending cover pause.
                    mDealPauseAndResumeHandler.removeMessages(MSG_PAUSE);
                }
                // Updated on every accelerometer event, weak or strong, so each reversal is judged
                // against the immediately preceding reading.
                mFLastX = mAccelerationX;
                mFLastY = mAccelerationY;
            } else if (event.sensor == mSensorOrient) {
                mFLastOrientY = mAccelerationY;
                mFLastOrientZ = mAccelerationZ;
               
                // Example: pitch -170 and roll 5 match. The flag stops later events in this pose
                // from pushing the pause back, so it fires 500 ms after the pose is first entered
                // unless cancelled.
                if (!mBDealingPauseOrResume && (mFLastOrientY > COVER_Y_MIN) && (mFLastOrientY < COVER_Y_MAX) && (mFLastOrientZ > COVER_YZ_MIN)
                    && (mFLastOrientZ < COVER_YZ_MAX)) {
                    mBDealingPauseOrResume = true;
                    mDealPauseAndResumeHandler.removeMessages(MSG_PAUSE);
                    mDealPauseAndResumeHandler.sendEmptyMessageDelayed(MSG_PAUSE, PAUSE_DEAL_TIME);
                } else if ((mFLastOrientY > COVER_YZ_MIN) && (mFLastOrientY < COVER_YZ_MAX)) {
                    mBDealingPauseOrResume = false;
                    mDealPauseAndResumeHandler.removeMessages(MSG_PAUSE);
                }
            }
        }
    };
    private ThreadCommonHandler mDealPauseAndResumeHandler = new ThreadCommonHandler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_PAUSE:
                mLog.d(TAG, "mDealPauseAndRecoverHandler MSG_PAUSE mBIsPausing =" + mBIsPausing);
                // Reads the field once so the null check and the call use the same listener.
                IOnSensorListener pauseListener = mIOnSensorListener;
                if (pauseListener != null) {
                    pauseListener.onPauseGesture();
                }
                break;

            case MSG_RESUME:
                mLog.d(TAG, "mDealPauseAndRecoverHandler MSG_RESUME");
                IOnSensorListener resumeListener = mIOnSensorListener;
                // Example: three reversals within 1200 ms give 3 > 2 and resume; with only two
                // nothing fires. Either way the count restarts at 0.
                if ((mIShakeTimes > PAUSE_SHAKE_TIMES) && (resumeListener != null)) {
                    resumeListener.onResumeGesture();
                }
                // Drops any pause still pending when the resume check runs.
                mDealPauseAndResumeHandler.removeMessages(MSG_PAUSE);
                mIShakeTimes = 0;
                break;

            default:
                break;
            }
        }
    };

    public SensorUtil(Context context) {
        mContext = context;
    }

    /**
     * One listener object serves both sensors at game rate, so onSensorChanged tells them apart by
     * event.sensor.
     */
    public void init() {
        mLog.d(TAG, "SensorUtil init()");
        mSensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensorAccess = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorOrient = mSensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        mSensorMgr.registerListener(mSensorEventListener, mSensorAccess, SensorManager.SENSOR_DELAY_GAME);
        mSensorMgr.registerListener(mSensorEventListener, mSensorOrient, SensorManager.SENSOR_DELAY_GAME);

    }

    public void deinit() {
        mLog.d(TAG, "SensorUtil deinit()");
        // Pending pause and resume messages are dropped before the sensors are released.
        mDealPauseAndResumeHandler.removeMessages(MSG_PAUSE);
        mDealPauseAndResumeHandler.removeMessages(MSG_RESUME);
        mDealPauseAndResumeHandler.destroy();

        mSensorMgr.unregisterListener(mSensorEventListener, mSensorAccess);
        mSensorMgr.unregisterListener(mSensorEventListener, mSensorOrient);

        mSensorMgr.registerListener(mSensorEventListener, mSensorAccess, SensorManager.SENSOR_DELAY_GAME);
        mSensorMgr.registerListener(mSensorEventListener, mSensorOrient, SensorManager.SENSOR_DELAY_GAME);

        mSensorMgr.unregisterListener(mSensorEventListener, mSensorAccess);
        mSensorMgr.unregisterListener(mSensorEventListener, mSensorOrient);

        // With the manager nulled, init must run again before another deinit.
        mSensorAccess = null;
        mSensorOrient = null;
        mSensorMgr = null;
        if (null != mLooper) {
            mLooper.quit();
            mLooper = null;
        }
    }

    public void addSensorListener(IOnSensorListener listener) {
        mIOnSensorListener = listener;
    }

    /**
     * Clears the listener whatever argument is passed.
     */
    public void removeSensorListener(IOnSensorListener listener) {
        mIOnSensorListener = null;
    }

}
