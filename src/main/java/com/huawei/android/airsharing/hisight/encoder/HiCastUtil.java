/*
 * Static wrapper around one shared Cast instance and one background HandlerThread. initCast
 * creates the thread and its Handler when they are absent and initializes the cast. startStreaming
 * posts a StreamPollTask onto that Handler, and the task keeps fetching frames until mStopped is
 * set. closeCast sets mStopped, clears the listener under mCallbackLock, tears down the Handler
 * and thread, then closes the cast. initCast must run before startStreaming, which returns false
 * while no Handler exists.
 */
package com.huawei.android.airsharing.hisight.encoder;

import android.os.Handler;
import android.os.HandlerThread;

import com.selnelor.android.tvapi.Cast;
import com.selnelor.android.tvapi.CastAccessor;
import com.selnelor.android.tvapi.vo.cast.HiUnfDispCastAttrInfo;
import com.selnelor.android.tvapi.vo.cast.HiUnfVencChnAttrInfo;
import com.huawei.android.airsharing.looper.Logger;

final class HiCastUtil {
    /**
     * Held by StreamPollTask around each fetch and callback, and by closeCast while it clears
     * mListener, so the clearing waits for a callback that is still running.
     */
    static final Object mCallbackLock = new Object();
    private static final Object mThreadLock = new Object();
    /**
     * Volatile because closeCast writes it on the caller's thread while the poll loop reads it on
     * HiCastThread.
     */
    static volatile boolean mStopped = false;
    static StreamListener mListener;

    private static CastAccessor mTvApi = new CastAccessor();
    /**
     * May be null; every cast call, including the poll loop, first checks isCastNull and skips the
     * call when it is.
     */
    static Cast mCast = CastAccessor.getCast();
    static Logger sLog = Logger.getInstance();

    private static final String TAG = "Hisight-HiCastUtil";

    private static HandlerThread mThread = null;
    private static Handler sHandler = null;

    static boolean initCast(HiUnfVencChnAttrInfo vencChn) {
        boolean res = false;

        sLog.debug(TAG, "hiCastInit in");

        synchronized (mThreadLock) {
            // The thread and Handler are created only when absent, so repeated initCast calls
            // reuse them; after closeCast nulls both, the next call builds fresh ones.
            if (null == mThread) {
                mThread = new HandlerThread("HiCastThread");
                mThread.start();
            }
            if (null == sHandler && null != mThread) {
                sHandler = new Handler(mThread.getLooper());
            }
        }

        // Cleared here so that a poll task started after an earlier closeCast does not exit at
        // once.
        mStopped = false;
        if (!isCastNull()) {
            HiUnfDispCastAttrInfo dispAttr
                    = new HiUnfDispCastAttrInfo(vencChn.getWidth(), vencChn.getHeight());
            // A nonzero result is a failure: the method returns false but leaves the thread and
            // Handler running.
            int ret = mCast.init(dispAttr, vencChn);

            if (ret != 0) {
                sLog.error(TAG, "ERROR : hiCastInit ret = " + ret);
            } else {
                sLog.debug(TAG, "hiCastInit out");
                res = true;
            }
        }
        return res;
    }

    static boolean startStreaming() {
        boolean res = false;
        synchronized (mThreadLock) {
            if (null != sHandler) {
                // Dropping queued tasks leaves at most one new poll task pending; a task already
                // running is not stopped, and on this single-threaded looper the new one runs only
                // after it returns.
                sHandler.removeCallbacksAndMessages(null);
                sHandler.post(new StreamPollTask());
                res = true;
            }
            return res;
        }
    }

    static void setListener(StreamListener listener) {
        mListener = listener;
    }

    static boolean closeCast() {
        boolean res = false;

        // Set before taking the locks so the poll loop leaves at its next check; the lock below
        // then waits for any callback still in progress.
        mStopped = true;
        synchronized (mCallbackLock) {
            mListener = null;
        }

        synchronized (mThreadLock) {
            if (null != sHandler) {
                sHandler.removeCallbacksAndMessages(null);
                sHandler = null;
            }

            if (null != mThread) {
                // quitSafely lets already-due messages finish; the running poll task itself ends
                // through mStopped.
                mThread.quitSafely();
                mThread = null;
            }
        }

        if (!isCastNull()) {
            int ret = mCast.close();
            if (ret != 0)  {
                sLog.error(TAG, "ERROR : hiCastClose ret =" + ret);
            } else {
                res = true;
            }
        }

        return res;
    }

    /**
     * This pattern is shared with setAttr, pauseCast and resumeCast: a nonzero result is logged,
     * reported only when a listener is set, and the method returns false.
     */
    static boolean requestIdrFrame() {
        boolean res = false;
        if (!isCastNull()) {
            int ret = mCast.requestIdrFrame();
            if (ret != 0) {
                sLog.error(TAG, "ERROR : hiCastRequestIdrFrame ret= " + ret);
                if (mListener != null) {
                    mListener.onError(String.valueOf(ret));
                }
            } else {
                res = true;
            }
        }
        return res;
    }

    static boolean setAttr(HiUnfVencChnAttrInfo vencChn) {
        boolean res = false;
        if (!isCastNull()) {
            int ret = mCast.setAttr(vencChn);
            if (ret != 0) {
                sLog.error(TAG, "ERROR : hiCastSetAttr ret = " + ret);
                if (mListener != null) {
                    mListener.onError(String.valueOf(ret));
                }
            } else {
                res = true;
            }
        }
        return res;
    }

    static boolean pauseCast() {
        boolean res = false;
        if (!isCastNull()) {
            int ret = mCast.pause();
            if (ret != 0) {
                sLog.error(TAG, "ERROR : hiCastPause ret = " + ret);
                if (mListener != null) {
                    mListener.onError(String.valueOf(ret));
                }
            } else {
                res = true;
            }
        }
        return res;
    }

    static boolean resumeCast() {
        boolean res = false;
        if (!isCastNull()) {
            int ret = mCast.resume();
            if (ret != 0) {
                sLog.error(TAG, "ERROR : hiCastResume ret = " + ret);
                if (mListener != null) {
                    mListener.onError(String.valueOf(ret));
                }
            } else {
                res = true;
            }
        }
        return res;
    }


    static boolean isCastNull() {
        boolean isNull = false;
        if (null == mCast) {
            sLog.error(TAG, "ERROR : sCast is null");
            isNull = true;
        }
        return isNull;
    }
}
