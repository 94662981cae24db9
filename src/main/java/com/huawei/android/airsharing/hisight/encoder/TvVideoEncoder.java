/*
 * EncoderControl implementation that drives the hardware cast encoder through HiCastUtil and turns
 * its output into RTP packets. Size, bitrate, frame rate, I-frame interval and codec are kept in
 * fields; prepare passes them to HiCastUtil.initCast, registers mStreamListener and starts
 * polling. Once mEncoderReady is set, setters that change a setting push a new channel attribute
 * through HiCastUtil.setAttr; before that they only store values for the next prepare. Each polled
 * frame runs through mStreamListener on the cast thread: optional dump to a file, encryption by
 * mEncryptor, PES and RTP header building, then mEncryptor.packetize. release clears readiness,
 * closes the cast and closes the dump streams.
 */
package com.huawei.android.airsharing.hisight.encoder;

import android.content.Context;
import android.os.SystemClock;

import com.selnelor.android.tvapi.vo.cast.HiUnfVcodecCapLevel;
import com.selnelor.android.tvapi.vo.cast.HiUnfVcodecType;
import com.selnelor.android.tvapi.vo.cast.HiUnfVencChnAttrInfo;
import com.selnelor.android.tvapi.vo.cast.HiUnfVencStreamInfo;
import com.huawei.android.airsharing.hisight.bitrate.RtpExpandHeadInfo;
import com.huawei.android.airsharing.hisight.bitrate.RtpPacketizer;
import com.huawei.android.airsharing.hisight.media.CastMediaFormats;
import com.huawei.android.airsharing.hisight.media.MediaEventListener;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.reflect.SystemPropUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class TvVideoEncoder implements EncoderControl {
    private static final String TAG = "HiSight-M-EncoderVideoTv";
    /**
     * Read once when the class loads; when true the constructor opens a dump file that receives
     * every raw frame.
     */
    private static final boolean DEBUG_DUMP = SystemPropUtil.getBoolean("debug.hisight.media.dump", false);
    static Logger sLog = Logger.getInstance();

    private int mVideoWidth;
    private int mVideoHeight;
    private int mCurrBitrate;
    private int mVideoFps = 30;
    /**
     * Counted in frames; setFpsScale sets it as the frame rate times a scale.
     */
    private int mIframeInterval = 30;

    private final int mDeviceType;
    private final Context mContext;
    /**
     * Created in prepare and reused for every frame's RTP extension header.
     */
    RtpExpandHeadInfo mRtpExpandHead = null;

    /**
     * False until prepare gets past initCast, and false again after release; it decides whether
     * setters reach the encoder.
     */
    private boolean mEncoderReady = false;

    BufferedOutputStream mDumpStream = null;
    private FileOutputStream mDumpFileStream = null;
    /**
     * Advanced only while verbose logging is on, wrapping back to 1 at Integer.MAX_VALUE.
     */
    int mDumpFrameNum = 1;
    /**
     * Stream PTS that opens the current one-second counting window; -1 until the first frame
     * arrives.
     */
    long mWindowStartPts = -1;
    int mFrameCount = 0;

    private int mVcodecType;
    private int mVcodecCapLevel;

    final MediaEventListener mEncoderCallback;
    final RtpPacketizer mEncryptor;
    final int mStreamId;

    private int mMinBitrate;
    private int mMaxBitrate;
    private int mDefaultBitrate;
    /**
     * Max bitrate kept aside while setHighTemperature caps mMaxBitrate, restored when the cap is
     * lifted.
     */
    private int mSavedMaxBitrate;

    public TvVideoEncoder(Context context, int deviceType, int deviceSubType,
                          MediaEventListener callback, RtpPacketizer encryptor, int index) {
        mVideoWidth = 1920;
        mVideoHeight = 1080;

        sLog.debug(TAG, "TvVideoEncoder Constructor in, deviceType is " + deviceType
                + "deviceSubType is " + deviceSubType);
        mContext = context;

        // The file is deleted and recreated in the app files directory so each encoder starts an
        // empty dump; if this throws, the streams stay null and no frames are dumped.
        if (DEBUG_DUMP) {
            try {
                File file = new File(mContext.getFilesDir(), "HiSight_Media_Video.es");
                if (file.exists()) {
                    boolean isDel = file.delete();
                    sLog.debug(TAG, "File is delete : "  + isDel);
                }

                boolean isCreate = file.createNewFile();
                sLog.debug(TAG, "New file is create : "  + isCreate);

                mDumpFileStream = new FileOutputStream(file);
                mDumpStream = new BufferedOutputStream(mDumpFileStream);
            } catch (IOException | SecurityException e) {
                sLog.error(TAG, "ERROR : HiSight VideoDump Exception : " + e.toString());
            }
        }

        mDeviceType = deviceType;
        mEncryptor = encryptor;
        mEncoderCallback = callback;

        // Only this device type sets the bitrate limits, codec and capability level; for other
        // types all of them stay zero, and only setBitrateRange and setCodecType can set limits
        // and codec later.
        if (mDeviceType == 9) {
            mMaxBitrate = 8388608;
            mMinBitrate = 3145728;
            mDefaultBitrate = 4194304;
            mCurrBitrate = 4194304;
            mSavedMaxBitrate = mMaxBitrate;
            mVcodecType = HiUnfVcodecType.HI_UNF_VCODEC_TYPE_H264.getUnfVcodecType();
            mVcodecCapLevel = HiUnfVcodecCapLevel.HI_UNF_VCODEC_CAP_LEVEL_FULLHD.getUnfVcodecCapLevel();
        }

        // Video stream ids range from 224 to 239; out-of-range ids fall back to 224.
        int streamId = 224 + index;
        if (streamId > 239) {
            sLog.error(TAG, "ERROR : Video StreamId is : " + streamId + ", so we use 224");
            streamId = 224;
        }

        mStreamId = streamId;
        sLog.debug(TAG, "TvVideoEncoder Constructor out");
    }

    @Override
    public boolean setDpi(int width) {
        return true;
    }

    /**
     * Adds the signed delta in height to the current bitrate, rounds and clamps it, then applies
     * it; e.g. 4194304 + 500000 = 4694304, which rounds down to 4500000.
     */
    @Override
    public boolean setDeltaBitrate(int height) {
        sLog.debug(TAG, "setVideoEncoderDeltaBitrate in, deltaBitrate is " + height
                + ", CurrVideoBitrate is " + this.mCurrBitrate + ", minVideoBitrate is : "
                + this.mMinBitrate + ", maxVideoBitrate is : " + this.mMaxBitrate);
        int roundBitrate =this.roundBitrate(this.mCurrBitrate + height);
        return this.applyBitrate(roundBitrate);
    }

    /**
     * The value is ignored and false is returned.
     */
    @Override
    public boolean setSliceNum(int roundBitrate) {
        sLog.debug(TAG, "setSliceNum in, sliceNum is " + roundBitrate);
        return false;
    }

    /**
     * Invalid ranges are ignored without any result; a valid range does not move the current
     * bitrate, which roundBitrate and applyBitrate check against later.
     */
    @Override
    public void setBitrateRange(int minBitrate, int maxBitrate) {
        sLog.debug("HiSight-M-EncoderVideoTv", "setMinMaxVideoBitrate = " + minBitrate + " " + maxBitrate);
        if (minBitrate <= 0 || maxBitrate <= 0 || minBitrate > maxBitrate) {
            return;
        }
        this.mMinBitrate = minBitrate;
        this.mMaxBitrate = maxBitrate;
    }

    /**
     * Only "video/avc" and "video/hevc" are accepted; the codec reaches the encoder only through
     * the attribute built in prepare, since the setAttr calls use a constructor without it.
     */
    @Override
    public boolean setCodecType(String paramValue) {
        sLog.debug(TAG, "setVideoEncoderType = " + paramValue);
        boolean ret = true;
        if (paramValue == null) {
            ret = false;
        } else if (!"video/avc".equals(paramValue) && !"video/hevc".equals(paramValue)) {
            ret = false;
        } else {
            if ("video/avc".equals(paramValue)) {
                mVcodecType = HiUnfVcodecType.HI_UNF_VCODEC_TYPE_H264.getUnfVcodecType();
            } else {
                mVcodecType = HiUnfVcodecType.HI_UNF_VCODEC_TYPE_HEVC.getUnfVcodecType();
            }
        }
        return ret;
    }

    /**
     * The listener and RTP header are set up before startStreaming posts the poll task, since the
     * task skips delivery while no listener is set; startStreaming's result becomes the return
     * value, while mEncoderReady stays true either way.
     */
    @Override
    public boolean prepare(CastMediaFormats androidCast) {
        sLog.debug(TAG, " prepareVideoEncoder in,mVideoWidth = " + mVideoWidth + "mVideoHeight = "
                + mVideoHeight + "mCurrVideoBitrate = " + mCurrBitrate + "mVideoFps = " + mVideoFps
                + "mVideoIframeInterval = " + mIframeInterval);

        boolean ret = true;
        // Multiplying by a long widens the int bitrate to long before it is passed.
        HiUnfVencChnAttrInfo vencChn = new HiUnfVencChnAttrInfo(mVcodecType, mVcodecCapLevel, 0, mVideoWidth, mVideoHeight,
                1920 * 2160, false, mCurrBitrate * ((long) 1), mVideoFps, mVideoFps,
                mIframeInterval, 38, 23, 30720);

        if (!HiCastUtil.initCast(vencChn)) {
            sLog.error(TAG, "ERROR : prepareVideoEncoder hiCastInit failed");
            ret = false;
        } else {
            HiCastUtil.setListener(mStreamListener);
            mRtpExpandHead = new RtpExpandHeadInfo();
            mEncoderReady = true;
            ret = HiCastUtil.startStreaming();
        }

        return ret;
    }

    /**
     * Runs on HiCastThread while StreamPollTask holds mCallbackLock, so release waits inside
     * closeCast for a frame in progress.
     */
    private final StreamListener mStreamListener = new StreamListener() {
        @Override
        public final void onStreamInfo(HiUnfVencStreamInfo streamInfo) {
            if (streamInfo == null) {
                sLog.error("HiSight-M-EncoderVideoTv", "streamInfo is null");
                return;
            }

            byte[] frame = streamInfo.getVencStreamBuf();

            try {
                try {
                    // Dump writes are flushed per frame; an IOException is logged and the frame
                    // still goes on to be sent.
                    if (null != mDumpStream) {
                        mDumpStream.write(frame);
                        mDumpStream.flush();
                    }

                    if (Logger.sVerbose) {
                        sLog.verbose("HiSight-M-EncoderVideoTv", "doVideoDump, num = "
                                + mDumpFrameNum + ", byte length is " + frame.length);

                        if (mDumpFrameNum < Integer.MAX_VALUE) {
                            mDumpFrameNum++;
                        } else {
                            sLog.verbose("HiSight-M-EncoderVideoTv",
                                    "doVideoDump reaches the maximum value");
                            mDumpFrameNum = 1;
                        }
                    }
                } catch (IOException e) {
                    sLog.error("HiSight-M-EncoderVideoTv", "ERROR : HiSight Media Dump IOException : "
                            + e.toString());
                }

                int result = frame.length;
                // Encoded data type 5 is treated as a key frame and passed to packetize as such.
                boolean isKeyFrame = streamInfo.getEncDataType() == 5;
                if (isKeyFrame) {
                    sLog.debug("HiSight-M-EncoderVideoTv", "frame is KeyFrame");
                }
                long sendingStartTimeMs = SystemClock.uptimeMillis();
                byte[] encryptFrame = mEncryptor.encrypt(frame);
                int encryptLength = 0;

                // An empty encrypted result drops the frame: nothing is sent and the frame-rate
                // counters are not updated.
                if (encryptFrame.length == 0) {
                    sLog.error("HiSight-M-EncoderVideoTv", "ERROR : encrypt es frame error");
                } else {
                    encryptLength = encryptFrame.length;

                    long presentationTimeUs = streamInfo.getPtsMs();

                    long encryptTime = SystemClock.uptimeMillis() - sendingStartTimeMs;
                    sLog.verbose("HiSight-M-EncoderVideoTv", "encryption cost " + encryptTime + " ms"
                            + ", frame length is " + result + ", after encryption frame length is "
                            + encryptLength + ", frame presentationTimeUs is " + presentationTimeUs);

                    // Encryption taking more than 5 ms is logged as a notice, but the frame is
                    // still sent.
                    if (encryptTime > 5) {
                        sLog.error("HiSight-M-EncoderVideoTv", "NOTICE : encryption cost "
                                + encryptTime + " ms, length is " + encryptLength);
                    }

                    // The stream PTS is replaced by the uptime taken before encryption, in
                    // microseconds: 12345 ms becomes 12345000; the stream PTS is used only for
                    // logging and the rate window.
                    presentationTimeUs = sendingStartTimeMs * 1000;
                    byte[] pesPacket = RtpPacketizer.buildPesPacket(mStreamId, null,
                            presentationTimeUs, encryptFrame);

                    RtpExpandHeadInfo hwRtpExpandHead;

                    if (mRtpExpandHead == null) {
                        sLog.error("HiSight-M-EncoderVideoTv","mHwRtpExpandHead is null!");
                        hwRtpExpandHead = mRtpExpandHead;
                    } else {
                        // The extension header is refreshed each frame with fixed profile,
                        // rotation, mirror and display values plus the current size, so a
                        // setResolution change shows up on the next frame.
                        mRtpExpandHead.setProfileId(257);
                        mRtpExpandHead.setRotation(0);
                        mRtpExpandHead.setMirror(false);
                        mRtpExpandHead.setDisplayMode(0);
                        mRtpExpandHead.setWidth(mVideoWidth);
                        mRtpExpandHead.setHeight(mVideoHeight);
                        hwRtpExpandHead = mRtpExpandHead;
                    }

                    byte[] expandHead = RtpPacketizer.buildExpandHead(hwRtpExpandHead);
                    // The same microsecond timestamp goes into the RTP packet and packetize as
                    // into the PES packet.
                    byte[] rtpPacket = RtpPacketizer.buildRtpPacket(27, presentationTimeUs,
                            null, expandHead);
                    mEncryptor.packetize(rtpPacket, true, pesPacket, isKeyFrame, true,
                            presentationTimeUs);
                    long currentPresentationTimeUs = streamInfo.getPtsMs();
                    // Counts frames per window of at least 1000 PTS ms and logs the count when the
                    // window closes: with the window opened at 5000, a frame at 6000 logs the
                    // total and starts a new window counting 1.
                    if (mWindowStartPts == -1)
                        mWindowStartPts = currentPresentationTimeUs;
                    if (currentPresentationTimeUs - mWindowStartPts >= 1000) {
                        sLog.debug(TAG, "We have got " + mFrameCount
                                + " frames from Encoder, current presentationTimeUs is "
                                + currentPresentationTimeUs);
                        mFrameCount = 1;
                        mWindowStartPts = currentPresentationTimeUs;
                    } else {
                        mFrameCount++;
                    }
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException
                    | ArrayStoreException e) {
                // Runtime errors from building or sending a packet are logged and only that frame
                // is lost; the poll loop keeps going.
                sLog.error("HiSight-M-EncoderVideoTv", "ERROR : encodeToVideoTrack, Exception : "
                        + e.toString());
            }
        }

        @Override
        public final void onError(String errorcode) {
            // Each cast error, whether from the poll loop or from a failed control call, is
            // forwarded as an encoder error.
            if (mEncoderCallback != null) {
                mEncoderCallback.onEncoderError();
            }
            sLog.error("HiSight-M-EncoderVideoTv", "HiCast error code is " + errorcode);
        }
    };

    /**
     * mEncoderReady is cleared first so setters stop calling the cast; closeCast then stops
     * polling and clears the listener before the dump streams are closed, so no callback writes to
     * a closed stream.
     */
    @Override
    public void release() {
        sLog.debug(TAG, "releaseVideoEncoder in");
        mEncoderReady = false;
        if (!HiCastUtil.closeCast()) {
            sLog.error(TAG, "ERROR : releaseVideoEncoder hiCastClose failed");
        }

        try {
            if (mDumpStream != null) {
                mDumpStream.close();
            }
        } catch (IOException e) {
            sLog.error(TAG, "ERROR : releaseVideoEncoder HiSightVideoDumpStream IOException : "
                    + e.toString());
        }

        try {
            if (mDumpFileStream != null) {
                mDumpFileStream.close();
            }
        } catch (IOException e) {
            sLog.error(TAG, "ERROR : releaseVideoEncoder OutputStream IOException : "
                    + e.toString());
        }

        sLog.debug(TAG, "releaseVideoEncoder out");
    }

    @Override
    public void flush() {
    }

    /**
     * Unlike requestIdrFrame, pause and play call the cast whether or not prepare succeeded.
     */
    @Override
    public boolean pause() {
        sLog.debug(TAG, "suspendVideoEncoder in");
        return HiCastUtil.pauseCast();
    }

    @Override
    public boolean play() {
        sLog.debug(TAG, "resumeVideoEncoder in");
        // The resume notice goes out before the cast call and regardless of its result.
        mEncoderCallback.onVideoResumed();
        return HiCastUtil.resumeCast();
    }

    /**
     * mode is only logged. Sizes are stored even when the encoder is not ready, and the next
     * prepare uses them.
     */
    @Override
    public boolean setResolution(int newVideoWidth, int newVideoHeight, int mode) {
        sLog.debug(TAG, "setVideoEncoderWidthHeight in, width is " + newVideoWidth + ", height is "
                + newVideoHeight + ", multiWindowMode is " + mode);
        boolean ret;
        if (newVideoWidth <= 0 || newVideoHeight <= 0) {
            ret = false;
        } else {
            mVideoWidth = newVideoWidth;
            mVideoHeight = newVideoHeight;

            if (mEncoderReady) {
                ret = HiCastUtil.setAttr(new HiUnfVencChnAttrInfo(mVideoWidth, mVideoHeight,
                                mCurrBitrate * ((long) 1), mVideoFps, mVideoFps, mIframeInterval));
            } else {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean setResolutionRate(double rate) {
        sLog.debug(TAG, "setVideoEncoderWidthHeightByRate in, rate is " + rate);
        boolean ret;
        // Each side is scaled, truncated, then floored to a multiple of 16: 1920x1080 at rate 0.5
        // gives 960 and 540, which becomes 528.
        int newVideoWidth = (int) (mVideoWidth * rate) / 16 * 16;
        int newVideoHeight = (int) (mVideoHeight * rate) / 16 * 16;
        // Results that floor to 0, such as those from a rate of 0.005, are rejected and the size
        // is left unchanged.
        if (newVideoWidth <= 0 || newVideoHeight <= 0) {
            ret = false;
        } else {
            mVideoWidth = newVideoWidth;
            mVideoHeight = newVideoHeight;

            if (mEncoderReady) {
                ret = HiCastUtil.setAttr(new HiUnfVencChnAttrInfo(mVideoWidth, mVideoHeight,
                        mCurrBitrate * ((long) 1), mVideoFps, mVideoFps, mIframeInterval));
            } else {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean setVideoBitrate(int bitrate) {
        sLog.debug(TAG, "setVideoEncoderBitrate in, bitrate is " + bitrate
                + ", CurrVideoBitrate is " + this.mCurrBitrate + ", minVideoBitrate is "
                + this.mMinBitrate + ", maxVideoBitrate is " + this.mMaxBitrate);
        boolean ret;
        if (bitrate <= 0) {
            sLog.error(TAG, "ERROR : setVideoEncoderBitrate with illegal bitrate : " + bitrate);
            ret = false;
        } else {
            // A positive request is floored to a 500000 step and clamped to the current range
            // before applyBitrate.
            int roundBitrate = roundBitrate(bitrate);
            ret = applyBitrate(roundBitrate);
        }
        return ret;
    }

    @Override
    public boolean setFrameRate(int fps) {
        sLog.debug(TAG, "updateVideoFps in, currentFps : " + mVideoFps + ", newFps : " + fps);
        // Accepts 1 to 60 fps; an unchanged value returns true without touching the encoder, and a
        // new value is kept even if setAttr fails. mIframeInterval keeps the same frame count.
        if (fps > 0 && fps <= 60) {
            if (mVideoFps != fps) {
                mVideoFps = fps;
                if (mEncoderReady) {
                    return HiCastUtil.setAttr(new HiUnfVencChnAttrInfo(mVideoWidth, mVideoHeight,
                            mCurrBitrate * ((long) 1), mVideoFps, mVideoFps, mIframeInterval));
                }
            }
            return true;
        } else {
            sLog.error(TAG, "ERROR : updateVideoFps with illegal fps : " + fps);
            return false;
        }
    }

    @Override
    public boolean requestIdrFrame() {
        sLog.debug(TAG, "requestIdrFrame in");
        // Returns false without calling the cast API until prepare has succeeded.
        return !this.mEncoderReady ? false : HiCastUtil.requestIdrFrame();
    }

    @Override
    public void setHighTemperature(boolean enable) {
        sLog.debug(TAG, "setVideoBitrateByTemperature = " + enable);
        // While enabled, max is capped at the default bitrate and the current bitrate is lowered
        // if it is above the cap. Disabling restores the saved max but does not raise the current
        // bitrate. An enable while capped keeps the saved max.
        if (enable) {
            if (mMaxBitrate != mDefaultBitrate) {
                mSavedMaxBitrate = mMaxBitrate;
            }
            mMaxBitrate = mDefaultBitrate;
            if (mCurrBitrate > mDefaultBitrate) {
                applyBitrate(mDefaultBitrate);
            }
        } else {
            mMaxBitrate = mSavedMaxBitrate;
        }
    }

    @Override
    public boolean setFpsScale(float iframeInterval) {
        sLog.debug(TAG, "setVideoIframeInterval = " + iframeInterval);
        boolean ret;
        // The scale multiplies the frame rate: at 30 fps a scale of 2.0 gives an interval of 60
        // frames. Non-positive scales are refused unless EncoderControl.isUnset accepts them.
        if (iframeInterval <= 0.0F && !EncoderControl.isUnset(iframeInterval)) {
            sLog.error(TAG, "ERROR : setVideoVideoIframeInterval with illegal iframeInterval : "
                    + iframeInterval);
            ret = false;
        } else {
            if (mIframeInterval != (int) (mVideoFps * iframeInterval)) {
                mIframeInterval = (int) (mVideoFps * iframeInterval);
                if (mEncoderReady) {
                    return HiCastUtil.setAttr(new HiUnfVencChnAttrInfo(mVideoWidth, mVideoHeight,
                            mCurrBitrate * ((long) 1), mVideoFps, mVideoFps, mIframeInterval));
                }
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean setDisplayName(String key) {
        return true;
    }

    @Override
    public int getMinBitrate() {
        return this.mMinBitrate;
    }

    @Override
    public int getMaxBitrate() {
        return this.mMaxBitrate;
    }

    @Override
    public int getCurrentBitrate() {
        return this.mCurrBitrate;
    }

    @Override
    public void setMode(int param) {
        sLog.debug(TAG, "setDefaultVideoBitrate = " + param);
        // A new default must lie inside the current min and max and be positive; otherwise the
        // call does nothing.
        if (param >= this.mMinBitrate && param <= this.mMaxBitrate && param > 0) {
            this.mDefaultBitrate = param;
            this.mCurrBitrate = param;
            this.applyBitrate(param);
        }
    }

    /**
     * Shared by every bitrate path. An unchanged bitrate succeeds at once; an in-range one is
     * stored and pushed if the encoder is ready; an out-of-range one returns false and leaves
     * mCurrBitrate as it was.
     */
    private boolean applyBitrate(int bitrate) {
        boolean encSetRet;
        if (this.mCurrBitrate == bitrate) {
            encSetRet = true;
        } else if (bitrate <= this.mMaxBitrate && bitrate >= this.mMinBitrate) {
            this.mCurrBitrate = bitrate;
            if (this.mEncoderReady) {
                encSetRet = HiCastUtil.setAttr(new HiUnfVencChnAttrInfo(this.mVideoWidth,
                                this.mVideoHeight, this.mCurrBitrate * ((long) 1), this.mVideoFps,
                                this.mVideoFps, this.mIframeInterval));
            } else {
                encSetRet = true;
            }
        } else {
            encSetRet = false;
        }
        return encSetRet;
    }

    private int roundBitrate(int bitrate) {
        // Integer division floors to a multiple of 500000 before clamping to the range: 4750000
        // gives 4500000, and with min 3145728 an input of 3100000 gives 3000000, then clamps up to
        // 3145728.
        int roundBitrate = (int) ((double) (bitrate / 500000) * 500000);
        sLog.debug("HiSight-M-EncoderVideoTv", "roundBitrate in, roundBitrate is "
                + roundBitrate);
        if (roundBitrate < this.mMinBitrate) {
            roundBitrate = this.mMinBitrate;
        } else if (roundBitrate > this.mMaxBitrate) {
            roundBitrate = this.mMaxBitrate;
        }

        return roundBitrate;
    }

    @Override
    public boolean setDisplayFlags(int errorCode) {
        return true;
    }
}
