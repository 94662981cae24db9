/*
 * Polling loop posted by HiCastUtil.startStreaming that fetches encoded frames from the cast until
 * mStopped is set, handing successes and error codes to HiCastUtil.mListener under mCallbackLock.
 */
package com.huawei.android.airsharing.hisight.encoder;

import com.selnelor.android.tvapi.vo.cast.HiUnfVencStreamInfo;

import java.util.Locale;

final class StreamPollTask implements Runnable {
    /**
     * True after a frame was delivered, so the next poll happens at once; otherwise the loop
     * sleeps 10 ms first.
     */
    private boolean mGotFrame = false;

    StreamPollTask() {
        HiCastUtil.sLog.debug("Hisight-HiCastUtil", "GetStream");
    }

    @Override
    public final void run() {
        while (!HiCastUtil.mStopped) {
            synchronized (HiCastUtil.mCallbackLock) {
                if (!HiCastUtil.isCastNull()) {
                    HiUnfVencStreamInfo streamInfo = HiCastUtil.mCast.getStreamInfo();

                    // With no listener set or a null result, nothing is delivered and mGotFrame
                    // keeps its last value.
                    if (null != streamInfo && null != HiCastUtil.mListener) {
                        if (0 == streamInfo.getResultCode()) {
                            HiCastUtil.sLog.verbose("Hisight-HiCastUtil", "tmpStreamInfo pts = "
                                    + streamInfo.getPtsMs());
                            HiCastUtil.mListener.onStreamInfo(streamInfo);
                            mGotFrame = true;
                        } else if (-2145583091 == streamInfo.getResultCode()) {
                            // This result code is not reported as an error; poll again after a short sleep.
                            mGotFrame = false;
                        } else {
                            // The code is sent as uppercase hex, e.g. -1 becomes "0xFFFFFFFF".
                            HiCastUtil.mListener.onError("0x"
                                    + Integer.toHexString(streamInfo.getResultCode()).toUpperCase(Locale.ENGLISH));
                            mGotFrame = false;
                        }
                    }
                }
            }

            // An interrupt is only logged; the loop still ends solely through mStopped.
            try {
                if (!mGotFrame) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException ex) {
                HiCastUtil.sLog.error("Hisight-HiCastUtil", "ERROR : hiCastAcquireStream Exception");
            }
        }
    }
}
