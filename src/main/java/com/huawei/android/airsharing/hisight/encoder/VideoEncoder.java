/*
 * Mirrors the device screen into a virtual display, encodes that display with a hardware video
 * encoder, and turns each encoded frame into encrypted PES and RTP packets for the receiver.
 * prepare creates the codec, its input surface and the virtual display, and starts two handler
 * threads: one receives MediaCodec output callbacks, and the other runs numbered control messages
 * for rotation, fold mode, frame rate, resolution, resume and suspend, one at a time. Each codec
 * reset holds mLock and rebuilds the format from the shared size, bitrate, rotation and
 * display-mode fields, so those fields must be current before the reset. Setters that change the
 * format only take effect before encoding starts, that is while mediaCodec or virtualDisplay is
 * still null; bitrate changes are also pushed into a running codec through setParameters. release
 * unregisters the listeners and frees the display, surface, codec and threads.
 */
package com.huawei.android.airsharing.hisight.encoder;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.media.CastMediaFormats;
import com.huawei.android.airsharing.hisight.media.MediaEventListener;
import com.huawei.android.airsharing.hisight.media.MediaManager;
import com.huawei.android.airsharing.hisight.bitrate.RtpExpandHeadInfo;
import com.huawei.android.airsharing.hisight.bitrate.RtpPacketizer;
import com.huawei.android.airsharing.hisight.ping.TraceHelper;
import com.huawei.android.airsharing.hisight.remotecontrol.RemoteControlParams;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.reflect.ReflectDisplayManager;
import com.huawei.android.airsharing.reflect.ReflectTools;
import com.huawei.android.airsharing.reflect.SystemPropUtil;
import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.android.os.UserHandleEx;
import com.huawei.android.view.IRotationWatcherEx;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most public methods only check their arguments and post a message to callbackHandler, so codec
 * resets run on callbackThread and output handling runs on msgThread; fields read by both threads
 * are not volatile, and codec rebuilds rely on mLock.
 */
public final class VideoEncoder implements EncoderControl {
    static Logger sLog = Logger.getInstance();

    /**
     * rotationReceiver listens for this action only on tablet device types, and only senders that
     * hold ROTATION_BROADCAST_PERMISSION can reach it.
     */
    private static final String ROTATION_BROADCAST_ACTION = "huawei.intent.action.APS_RESOLUTION_CHANGE_ACTION";
    private static final String ROTATION_BROADCAST_PERMISSION = "huawei.intent.permissions.APS_RESOLUTION_CHANGE_ACTION";

    /**
     * setFrameRate accepts 1 to 60, so this default of 30 is only replaced by a value inside that
     * range.
     */
    private static final int DEFAULT_FRAME_RATE = 30;

    /**
     * requestIdrFrame sends this key with the value 0 through setParameters, which asks the
     * running codec for a sync frame.
     */
    private static final String KEY_REQUEST_SYNC = "request-sync";
    private static final int RESET_REQ_SYNC_PARA = 0;
    /**
     * Read once when the class loads; when true, the constructor recreates a dump file and
     * encodeToVideoTrack appends every frame to it before encryption.
     */
    private static final boolean debugDump = SystemPropUtil.getBoolean(
            "debug.hisight.media.dump", false);
    /**
     * The prefix of this board name decides which set of vendor format keys getVideoMediaFormat
     * adds; "unknown" falls into the last branch.
     */
    private static final String platform = SystemPropUtil.getString(
            "ro.board.platform", "unknown");

    /**
     * These four keys name the Bundle fields of message 3, which setResolution and
     * setResolutionRate fill and processResolutionChange reads back.
     */
    private static final String KEY_NEW_WIDTH = "newWidth";
    private static final String KEY_NEW_HEIGHT = "newHeight";
    private static final String KEY_RESOLUTION_CHANGE_TYPE = "resolutionChangeType";
    private static final String KEY_MULTIWINDOW_MODE = "multiWindowMode";

    private final ReflectTools reflectTools = new ReflectTools();

    /**
     * Held while the codec is reset, configured and started, and while it is released, so a
     * rotation, resolution or suspend message never rebuilds the codec while release is freeing
     * it.
     */
    final Object mLock = new Object();

    final Context mContext;

    /**
     * Comes from the first comma-separated field of ro.config.hw_fold_disp; it stays 0 on devices
     * where that property is empty.
     */
    private int secondaryScreenWidth;
    /**
     * Used both as the virtual display name and as the app id in RemoteControlParams, and passed
     * to refreshPhoneView on resume; it can only be changed before encoding.
     */
    String virtualDisplayName;
    private FileOutputStream dumpFileStream;

    // VideoEncoder Type
    final int mDeviceType;
    private final int mDeviceSubType;

    /**
     * currBitrate starts at defaultBitrate in prepare and is then moved only by updateBitrate;
     * every change is kept inside minBitrate to maxBitrate.
     */
    private int currBitrate;
    private int defaultBitrate;
    private int minBitrate;
    private int maxBitrate;
    /**
     * Holds the normal maximum while setHighTemperature has lowered maxBitrate to defaultBitrate,
     * so that leaving high temperature restores it.
     */
    private int savedMaxBitrate;

    /**
     * Frames per second written to the format; a change while encoding needs a codec reset through
     * message 2.
     */
    private int fps;

    /**
     * Key-frame interval in seconds. When EncoderControl.isUnset is true for it, the format uses
     * CBR on the last platform branch, and device type 4 skips the IDR request on resume.
     */
    float iFrameInterval;

    /**
     * initialWidth and initialHeight hold the size for rotations 0 and 2;
     * updateStandardScreenResolution swaps them for rotations 1 and 3.
     */
    private int initialWidth;
    private int initialHeight;
    /**
     * mVideoWidth and mVideoHeight are the encoded frame size written to the format. They can
     * differ from the virtual display size in fold mode 3 and in scaled multi-window mode.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * currWidth and currHeight are the virtual display size used for createVirtualDisplay and
     * resize, and they are reported as the screen size in RemoteControlParams.
     */
    private int currWidth;
    private int currHeight;

    /**
     * Density used for the virtual display. setDpi replaces it before encoding, and
     * setVirtualDisplaySurfaceSize replaces it with the density of display 0.
     */
    private int dpi;

    /**
     * Only advances when verbose logging is on; it goes back to 1 at Integer.MAX_VALUE and on
     * release.
     */
    private int dumpNum;
    /**
     * The first resume after construction skips the IDR request, because the codec's first output
     * already begins with a key frame.
     */
    boolean firstResume;
    /**
     * Lets the first suspend on device type 4 only drop input frames; every later suspend on that
     * type rebuilds the codec instead.
     */
    boolean freshEncoder;

    /**
     * Flags passed to createVirtualDisplay; setDisplayFlags may replace them only before encoding.
     */
    private int virtualDisplayType;

    /**
     * AVC by default; setCodecType may switch it to HEVC before encoding, which also halves the
     * default bitrate range unless the bitrate was set by the caller.
     */
    private String mimeType;

    // Encoder Media
    MediaCodec mediaCodec;
    /**
     * Replaced by a new surface on every codec reset. The old one is released only after the
     * virtual display has been pointed at the new one.
     */
    Surface inputSurface;
    /**
     * Created once in prepare and kept across codec resets; resets only swap its surface and, when
     * needed, resize it.
     */
    VirtualDisplay virtualDisplay;

    // Utils
    KeyguardManager keyguardManager;

    /**
     * Stored by prepare before the first getVideoMediaFormat call, because the mt platform branch
     * of that method reads it.
     */
    private CastMediaFormats frameCallback;

    /**
     * SPS and PPS are the whole backing arrays of csd-0 and csd-1 from the last output format;
     * they are copied in front of the first slice of each key frame.
     */
    byte[] spsData;
    byte[] ppsData;
    int spsLength;
    int ppsLength;
    /**
     * Rotation 0 to 3 of the default display, set by rotationWatcher and getCurrentRotation.
     * gestureObserver only acts while the value is even, and the value is sent in the RTP
     * extension header.
     */
    int currRotation;

    final MediaEventListener callback;
    private final RtpPacketizer encryptor;
    private final int streamId;

    /**
     * True for device types 5 to 8. It gates the rotation watcher, the fold listener, both content
     * observers, the rotation receiver and the recomputing of sizes in judgeDeviceRotated.
     */
    final boolean isTablet;

    /**
     * Sent as the mirror flag of the RTP extension header. Value 1 of the checked setting means no
     * bar, so this becomes false.
     */
    private boolean hasNavigationBar;

    private BufferedOutputStream dumpBufferedStream;

    /**
     * msgThread's looper receives the MediaCodec callbacks; mHandler is recreated on that same
     * looper at every reset.
     */
    HandlerThread msgThread;
    Handler mHandler;

    // Callback Handler
    Handler callbackHandler;
    /**
     * callbackThread runs the control messages posted by the public methods and the rotation
     * watcher, so two codec resets never run at once.
     */
    private HandlerThread callbackThread;

    /**
     * Set at the end of a resume and cleared by a suspend; a codec reset calls play again when it
     * is true, so the rebuilt codec stops dropping frames.
     */
    boolean mIsPlaying;

    // Time of the last resume operation in microseconds
    long lastResumeTimeUs;

    /**
     * firstFrameTimeUs and firstFrameElapsedUs, like lastResumeTimeUs, start at -1; the first two
     * are set by the first type 7 frame in computePresentationTime.
     */
    private long firstFrameTimeUs;
    private long firstFrameElapsedUs;

    /**
     * Registered only on tablets in prepare and unregistered in release; it is created only if
     * still null, so repeated prepares do not register it twice.
     */
    private FoldDisplayListener foldModeListener;

    /**
     * Fold display mode from HwFoldScreenManagerEx. processRotationOrModeChange treats a passed
     * value of 0 as "no new mode", so 0 never replaces the stored value there.
     */
    int displayMode;

    // User Info Control
    private RemoteControlParams remoteControlInfo;

    // ////////////////////////////////////////////////////
    // Bitrate related
    // ////////////////////////////////////////////////////

    // Set once the user configured a bitrate
    private boolean bitrateOverridden;

    // Set once setSliceNum succeeded
    boolean sliceEnabled;

    /**
     * Collects slices of one frame until its last slice when sliceEnabled is set, which only
     * happens after setSliceNum succeeds; it is recreated after each flushed or dropped frame.
     */
    ByteArrayOutputStream sliceStream;
    /**
     * isKeyFrame, sliceLast and sliceFirst carry slice state from one output callback to the next;
     * sliceFirst is true only until the first slice of a key frame has taken SPS and PPS.
     */
    boolean isKeyFrame;
    boolean sliceLast;
    boolean sliceFirst;

    /**
     * Set when the ninth field of ro.config.hw_fold_disp equals 1, and never cleared. In mode 3 it
     * selects the standard sizing, and it is sent as the send-enabled flag.
     */
    private boolean ignoreDisplayFold;
    /**
     * The presentation time of the frame whose slices are being collected; only the slice path
     * updates it, and its value is passed to packetize.
     */
    long latestTimestampUs;
    /**
     * Uptime in microseconds, at millisecond resolution, when the current frame's first buffer
     * arrived. It drives the encryption cost log and the non-type-7 PES and RTP timestamps.
     */
    long frameStartUs;

    // 帧率统计
    Timer frameStatsTimer;
    /**
     * frameStatsTimer and this task are both created lazily in resume and set to null when
     * stopped, because a cancelled Timer or TimerTask cannot be scheduled again.
     */
    TimerTask frameStatsTask;
    /**
     * Counts output buffers, including zero-size config buffers and every slice; the timer task
     * logs the count and resets it each second.
     */
    int frameCount;

    /**
     * 0, 1 or 2 as given to setResolution. Value 1 blocks rotation and fold resets, and value 2
     * lets device types 7 and 8 rebuild the codec instead of only notifying.
     */
    int multiWindowMode;

    // Screen size set through onSizeChanged
    private int screenWidthOverride;
    /**
     * screenWidthOverride and screenHeightOverride are set by onSizeChanged before encoding;
     * setVirtualDisplaySurfaceSize applies them only when both are non-zero.
     */
    private int screenHeightOverride;

    /**
     * When needsResolutionCompress holds, setResolution divides incoming sizes by this ratio and
     * getRemoteControlInfo multiplies the video size back, so the receiver sees the uncompressed
     * size.
     */
    private double resolutionCompressRatio;

    /**
     * Reused for every frame; all of its fields are set again before each RTP header is built.
     */
    private RtpExpandHeadInfo rtpExpandHead;

    // BroadcastReceiver mRotationReceiver
    private final BroadcastReceiver rotationReceiver = new BroadcastReceiver() {
        // Runs on the main thread and only reports the new size through onResolutionChanged; it
        // does not reset the codec itself.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The old and new sizes in the extras are only logged, because the size that is
            // reported is read again below.
            if (action != null && ROTATION_BROADCAST_ACTION.equals(action)) {
                int windowMode = intent.getIntExtra(KEY_MULTIWINDOW_MODE, 0);
                int oldWidth = intent.getIntExtra("oldWidth", 0);
                int oldHeight = intent.getIntExtra("oldHeight", 0);
                int newWidth = intent.getIntExtra(KEY_NEW_WIDTH, 0);
                int newHeight = intent.getIntExtra(KEY_NEW_HEIGHT, 0);

                sLog.i("HiSight-M-EncoderVideo",
                        "RotationBroadcastReceive, windowMode is "
                                + windowMode + ", mOldWidth is " + oldWidth
                                + ", mOldHeight is " + oldHeight
                                + ", mNewWidth is " + newWidth
                                + ", mNewHeight is " + newHeight);
                // The size is read again from the default display rather than taken from the
                // intent.
                DisplayMetrics displayMetrics = Utils.getRealDisplayMetrics(mContext);
                sLog.i("HiSight-M-EncoderVideo", "updateDisplayMetric width : " + displayMetrics.widthPixels
                        + " height : " + displayMetrics.heightPixels);
                callback.onResolutionChanged(displayMetrics.widthPixels, displayMetrics.heightPixels);
            }
        }
    };

    // ContentObserver mNavBarObserver
    private final ContentObserver navBarObserver = new ContentObserver(
            new Handler()) {
        // Refreshes the bar flag and then rebuilds the codec without the rotation flag; the
        // virtual display is resized only if the fold mode read now differs from the stored one.
        @Override
        public void onChange(boolean selfChange) {
            checkNavigationBar();

            if (virtualDisplay != null) {
                processRotationOrModeChange(false,
                        HwFoldScreenManagerEx.getDisplayMode(), false);
            }
        }
    };

    // ContentObserver mGestureObserver
    private final ContentObserver gestureObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Only acts while the rotation is 0 or 2; in rotations 1 and 3 a gesture setting
            // change is ignored until a later reset re-reads it.
            if (currRotation % 2 == 0) {
                if (virtualDisplay != null) {
                    checkGestureNavigation();

                    processRotationOrModeChange(false,
                            HwFoldScreenManagerEx.getDisplayMode(), false);
                } else {
                    sLog.e("HiSight-M-EncoderVideo",
                            "gestureChangeObserver error, mVirtualDisplay is null");
                }
            }
        }
    };

    // Mediacodec Callback
    final MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        // Left empty, because frames enter the codec through the input surface rather than input
        // buffers.
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index,
                MediaCodec.BufferInfo info) {
            // Runs on msgThread, the looper that was handed to setCallback.
            doOutputBufferAvailable(codec, index, info);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : mediaCodecErrorOccured, Error code is "
                            + e.getErrorCode());
            // Codec errors are reported through callback.onEncoderError, like every other failure
            // in this class.
            callback.onEncoderError();
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec,
                MediaFormat newFormat) {
            // Refreshes the SPS and PPS that are prepended to key frames.
            VideoEncoder.this.onOutputFormatChanged(newFormat);
        }
    };

    // Rotation watcher registered with the window manager
    private final IRotationWatcherEx rotationWatcher = new IRotationWatcherEx() {
        @Override
        public void onRotationChanged(int rotation) {
            // A repeated report of the same rotation causes no reset.
            if (rotation == currRotation) {
                sLog.i("HiSight-M-EncoderVideo",
                        "rotation not changed");
                return;
            }

            // Stored before the null and multi-window checks, so later resets and RTP headers use
            // the new rotation even when this event triggers no reset.
            currRotation = rotation;
            sLog.i("HiSight-M-EncoderVideo", "onRotationChanged, rotation is "
                    + rotation);

            if (virtualDisplay == null) {
                sLog.e("HiSight-M-EncoderVideo",
                        "onRotationChanged, but virtualDisplay is null");
                return;
            }

            // Multi-window mode 1 never reconfigures on rotation; the handler for message 0 checks
            // the same condition again.
            if (multiWindowMode == 1) {
                sLog.i("HiSight-M-EncoderVideo", "onRotationChanged in, but mMultiWindowMode is " + multiWindowMode);
                return;
            }
            // Removing first keeps at most one pending rotation reset, so quick turns lead to one
            // rebuild with the latest rotation.
            callbackHandler.removeMessages(0);
            callbackHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Only sets default state, bitrate tiers, the stream id and the optional dump file. No codec,
     * thread or display exists until prepare, so most public methods need prepare first.
     */
    public VideoEncoder(final Context context, int deviceType, int deviceSubType,
            MediaEventListener callback, RtpPacketizer encryptor, int streamIdIn) {
        dumpFileStream = null;
        virtualDisplayName = "HiSightDefaultDisplay";
        fps = DEFAULT_FRAME_RATE;
        initialWidth = 1920;
        initialHeight = 1080;
        mVideoWidth = 1920;
        mVideoHeight = 1080;
        currWidth = 1920;
        currHeight = 1080;
        dpi = 320;
        dumpNum = 1;
        firstResume = true;
        freshEncoder = true;
        virtualDisplayType = virtualDisplayFlagPublic;
        mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        mediaCodec = null;
        inputSurface = null;
        virtualDisplay = null;
        keyguardManager = null;
        frameCallback = null;
        spsData = null;
        ppsData = null;
        spsLength = 0;
        ppsLength = 0;
        currRotation = 0;
        hasNavigationBar = false;
        dumpBufferedStream = null;
        msgThread = null;
        mHandler = null;
        callbackHandler = null;
        callbackThread = null;
        mIsPlaying = false;
        lastResumeTimeUs = -1;
        firstFrameTimeUs = -1;
        firstFrameElapsedUs = -1;
        foldModeListener = null;
        displayMode = 0;
        secondaryScreenWidth = 0;
        remoteControlInfo = null;
        bitrateOverridden = false;
        sliceEnabled = false;
        isKeyFrame = true;
        sliceLast = true;
        sliceFirst = true;
        ignoreDisplayFold = false;
        latestTimestampUs = 0;
        // Microseconds taken from the millisecond uptime clock, so the value always ends in 000.
        frameStartUs = SystemClock.uptimeMillis() * 1000;
        frameStatsTimer = null;
        frameStatsTask = null;
        frameCount = 0;
        multiWindowMode = 0;
        screenWidthOverride = 0;
        screenHeightOverride = 0;
        resolutionCompressRatio = 2.0;
        rtpExpandHead = null;

        sLog.i("HiSight-M-EncoderVideo",
            "VideoEncoder Constructor in, deviceType is " + deviceType +", deviceSubType is " + deviceSubType);
        mContext = context;
        // A failed dump setup is only logged, and both dump streams then stay null, so
        // encodeToVideoTrack skips dumping.
        if (debugDump) {
            try {
                File dumpFile = new File(mContext.getFilesDir(), "HiSight_Media_Video.es");
                if (dumpFile.exists()) {
                    boolean isDeleted = dumpFile.delete();
                    sLog.d("HiSight-M-EncoderVideo", "File is delete : " + isDeleted);
                }
                boolean isCreated = dumpFile.createNewFile();
                sLog.d("HiSight-M-EncoderVideo", "New file is create : " + isCreated);
                dumpFileStream = new FileOutputStream(dumpFile);
                dumpBufferedStream = new BufferedOutputStream(dumpFileStream);
            } catch (IOException | SecurityException e) {
                sLog.e("HiSight-M-EncoderVideo", "ERROR : HiSight VideoDump Exception : " + e.toString());
            }
        }
        sliceStream = new ByteArrayOutputStream();
        mDeviceType = deviceType;
        mDeviceSubType = deviceSubType;

        // Device types 5 to 8 get a default of 8,000,000 within 3,000,000 to 10,000,000; every
        // other type gets 2,000,000 within 1,000,000 to 2,000,000.
        if(mDeviceType == 5 || mDeviceType == 6){
            this.isTablet = true;
            this.defaultBitrate = 8000000;
            this.minBitrate = 3000000;
            this.maxBitrate = 10000000;
        }else if(mDeviceType == 7 || mDeviceType == 8){
            this.isTablet = true;
            this.defaultBitrate = 8000000;
            this.minBitrate = 3000000;
            this.maxBitrate = 10000000;
        }else{
            this.defaultBitrate = 2000000;
            this.minBitrate = 1000000;
            this.maxBitrate = 2000000;
            this.isTablet = false;
        }
        // Starts equal to maxBitrate, so turning high temperature off before it was ever on leaves
        // the maximum unchanged.
        savedMaxBitrate = maxBitrate;

        sLog.i("HiSight-M-EncoderVideo", "DefaultVideoBitrate is : "
                + MediaManager.formatBitrate(this.defaultBitrate)
                + ", minVideoBitrate is "
                + MediaManager.formatBitrate(this.minBitrate)
                + ", maxVideoBitrate is "
                + MediaManager.formatBitrate(this.maxBitrate));
        iFrameInterval = 1.0f;

        this.callback = callback;
        this.encryptor = encryptor;
        // Stream ids run from 224 to 239: streamIdIn 3 gives 227, while 20 would give 244 and
        // falls back to 224.
        int videoStreamId = 224 + streamIdIn;
        if (videoStreamId > 239) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : Video StreamId is : " + videoStreamId
                            + ", so we use 224");
            streamId = 224;
        } else {
            streamId = videoStreamId;
        }

        // The property is read as an int, so the ratio is whole-numbered only when compression
        // applies; otherwise it stays at 2.0.
        if (needsResolutionCompress()) {
            resolutionCompressRatio = SystemPropUtil.getInt("hw_mc.resolution_compress_ratio", 2);
        }
        sLog.i("HiSight-M-EncoderVideo", "VideoEncoder Constructor out");
    }

    /**
     * Copies each finished output buffer into a byte array, puts SPS and PPS in front of the first
     * slice of a key frame, joins small slices when slicing is on, and hands each complete unit to
     * encodeToVideoTrack. The buffer is always given back to the codec in the finally block.
     */
    private void doOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        try {
            // A missing codec is reported as an encoder error, and the finally block still tries
            // to release the buffer.
            if (mediaCodec == null || codec == null) {
                sLog.e("HiSight-M-EncoderVideo", "ERROR : onOutputBufferAvailable MediaCodec is null");
                if (callback != null) {
                    callback.onEncoderError();
                }
                return;
            }

            if (index >= 0) {
                ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                if (outputBuffer != null && info != null) {
                    // Config buffers are not sent on their own, because their SPS and PPS already
                    // arrive through onOutputFormatChanged and are put in front of key frames.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;
                    }
                    if (info.size != 0) {
                        try {
                            // Position and limit restrict the buffer to this frame's bytes, so the
                            // get calls below read exactly info.size bytes.
                            outputBuffer.position(info.offset);
                            outputBuffer.limit(info.offset + info.size);
                            TraceHelper.traceBegin("getFrameFromEncoder, frameLength is "
                                    + info.size + ", timestamp is " + info.presentationTimeUs);
                            isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            // With slicing off, each buffer is a whole frame and counts as the
                            // last slice; with slicing on, a buffer without the partial-frame flag
                            // ends the frame.
                            sliceLast = !sliceEnabled
                                    || (info.flags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != MediaCodec.BUFFER_FLAG_PARTIAL_FRAME;
                            byte[] frame;
                            if (isKeyFrame) {
                                if (sliceFirst) {
                                    // Key frame head: prepend SPS and PPS
                                    frame = new byte[info.size + spsLength + ppsLength];
                                    // With a 20-byte SPS, an 8-byte PPS and a 5000-byte slice, the
                                    // array has 5028 bytes, holding SPS at 0, PPS at 20 and the
                                    // slice data from 28.
                                    if (spsLength != 0 && spsData != null) {
                                        System.arraycopy(spsData, 0, frame, 0, spsLength);
                                    }
                                    if (ppsLength != 0 && ppsData != null) {
                                        System.arraycopy(ppsData, 0, frame, spsLength, ppsLength);
                                    }
                                    outputBuffer.get(frame, spsLength + ppsLength, info.size);
                                    sliceFirst = false;
                                } else {
                                    // Later slices of a key frame are marked as non-key, so only
                                    // the slice that carries SPS and PPS reaches the packetizer as
                                    // a key frame.
                                    isKeyFrame = false;
                                    frame = new byte[info.size];
                                    outputBuffer.get(frame, 0, info.size);
                                }
                                // Re-arms sliceFirst once the key frame's last slice has passed,
                                // so the next key frame gets SPS and PPS again.
                                if (sliceLast) {
                                    sliceFirst = true;
                                }
                            } else {
                                frame = new byte[info.size];
                                outputBuffer.get(frame, 0, info.size);
                            }
                            int length = frame.length;
                            if (sliceEnabled) {
                                if (sliceStream == null) {
                                    sliceStream = new ByteArrayOutputStream();
                                }
                                long presentationTimeUs = info.presentationTimeUs;
                                // A new timestamp starts a new frame. Slices left from the
                                // previous frame, whose last slice never arrived, are dropped and
                                // the stream is replaced.
                                if (presentationTimeUs != latestTimestampUs) {
                                    if (sliceStream.size() > 0) {
                                        sLog.e("HiSight-M-EncoderVideo",
                                                "ERROR : CurrTimestamp is " + latestTimestampUs
                                                        + ", latestTimestamp is " + presentationTimeUs);
                                        sliceStream.close();
                                        sliceStream = null;
                                        sliceStream = new ByteArrayOutputStream();
                                    }
                                    // Timing starts at the first slice of a frame, so the
                                    // encryption cost logged later also covers the time spent
                                    // collecting the slices.
                                    frameStartUs = SystemClock.uptimeMillis() * 1000L;
                                    latestTimestampUs = presentationTimeUs;
                                }
                                if (!sliceLast) {
                                    // Slices are held once collecting has started, or when the
                                    // slice is under 1400 bytes. Slices of 900 then 3000 bytes are
                                    // both held, while a first slice of 3000 bytes is sent at
                                    // once.
                                    if (sliceStream.size() > 0 || length < 1400) {
                                        sliceStream.write(frame, 0, length);
                                    } else {
                                        encodeToVideoTrack(frame, length, info, isKeyFrame, sliceLast);
                                        TraceHelper.traceEnd();
                                    }
                                } else {
                                    // The last slice is appended and the whole held frame is sent
                                    // as one unit with the last-slice flag set.
                                    if (sliceStream.size() > 0) {
                                        sliceStream.write(frame, 0, length);
                                        frame = sliceStream.toByteArray();
                                        length = frame.length;
                                        sliceStream.close();
                                        sliceStream = null;
                                    }
                                    encodeToVideoTrack(frame, length, info, isKeyFrame, sliceLast);
                                    TraceHelper.traceEnd();
                                }
                            } else {
                                frameStartUs = SystemClock.uptimeMillis() * 1000L;
                                encodeToVideoTrack(frame, length, info, isKeyFrame, sliceLast);
                                TraceHelper.traceEnd();
                            }
                        } catch (IOException e) {
                            sLog.e("HiSight-M-EncoderVideo",
                                    "ERROR : encodeToVideoTrack, IOException : " + e.toString());
                        }
                    }
                    // Counted for every non-null buffer, including zero-size config buffers and
                    // each slice.
                    frameCount++;
                } else {
                    sLog.e("HiSight-M-EncoderVideo",
                            "ERROR : encodeToVideoTrack, encodeData or bufferInfo is null");
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // This negative index goes to the same SPS and PPS handling as the callback's
                // onOutputFormatChanged.
                onOutputFormatChanged(codec.getOutputFormat());
            } else {
                sLog.d("HiSight-M-EncoderVideo", "doOutputBufferAvailable, index is " + index);
            }
        } catch (IllegalStateException e) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : onOutputBufferAvailable IllegalStateException : " + e.toString());
        } finally {
            // Tried even after a failure above, so the codec gets its buffer back; a failed
            // release is only logged.
            if (codec != null) {
                try {
                    codec.releaseOutputBuffer(index, false);
                } catch (IllegalStateException e) {
                    sLog.e("HiSight-M-EncoderVideo",
                            "ERROR : onOutputBufferAvailable IllegalStateException : " + e.toString());
                }
            }
        }
    }

    /**
     * Runs on callbackThread for message 3. windowMode defaults to 0 because setResolutionRate
     * does not add that key, and a valid change is followed by a forced reset.
     */
    private void onResolutionChangeMessage(Bundle params, int newDisplayMode) {
        int windowMode = 0;
        if (params.containsKey(KEY_MULTIWINDOW_MODE)) {
            windowMode = params.getInt(KEY_MULTIWINDOW_MODE);
        }
        synchronized (mLock) {
            if (processResolutionChange(params, windowMode)) {
                processRotationOrModeChange(false, newDisplayMode, true);
            }
        }
    }

    /**
     * Runs on callbackThread for message 4. It lets the codec take surface frames again, starts
     * the once-a-second frame counter, asks for an IDR frame when needed and refreshes the screen
     * content.
     */
    private void resumeVideoEncoderInner() {
        sLog.i("HiSight-M-EncoderVideo", "resumeVideoEncoderInner in");
        if (mediaCodec != null) {
            try {
                // Stored before the codec is told to resume; for device type 7 the RTP time is
                // later measured from this point.
                lastResumeTimeUs = SystemClock.uptimeMillis() * 1000L;
                Bundle params = new Bundle();
                // The value 0 lifts the frame dropping that pause sets and that a codec created
                // from getVideoMediaFormat starts with.
                params.putInt("drop-input-frames", 0);
                mediaCodec.setParameters(params);
                sLog.d("HiSight-M-EncoderVideo", "startFrameStatisticsTimer");
                if (frameStatsTimer == null) {
                    frameStatsTimer = new Timer();
                }
                if (frameStatsTask == null) {
                    frameStatsTask = new TimerTask() {
                        @Override
                        public void run() {
                            sLog.i("HiSight-M-EncoderVideo", "video frame count per second is " + frameCount);
                            DftManager.getInstance().updateVtpState(frameCount);
                            // The count is reset after each report, so each report covers about
                            // one second of output buffers.
                            frameCount = 0;
                        }
                    };
                }
                try {
                    // Schedules the count every second starting now. Scheduling a task that is
                    // already scheduled throws IllegalStateException, which a second resume
                    // without a suspend hits and only logs.
                    frameStatsTimer.schedule(frameStatsTask, 0L, 1000L);
                } catch (IllegalStateException e) {
                    sLog.e("HiSight-M-EncoderVideo",
                            "mFrameStatisticsTimer has been started and has not been cancelled.");
                }
            } catch (IllegalStateException e) {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : resumeVideoEncoderInner IllegalStateException : " + e.toString());
                callback.onEncoderError();
            }
        } else {
            sLog.e("HiSight-M-EncoderVideo", "ERROR : resumeVideoEncoderInner fail , MediaCodec is null");
            callback.onEncoderError();
        }

        // Later resumes request an IDR frame so the receiver can decode at once; device type 4
        // skips it when the key-frame interval is unset.
        if (firstResume) {
            sLog.i("HiSight-M-EncoderVideo", "Is First Resume, no need IDRRequest");
            firstResume = false;
        } else if (mDeviceType == 4 && EncoderControl.isUnset(iFrameInterval)) {
            sLog.i("HiSight-M-EncoderVideo", "hicar encoder ippp mode.");
        } else {
            requestIdrFrame();
        }

        // Device type 4 skips the screen refresh. Other types either send a lock-screen message
        // through reflection when locked, or refresh the phone view.
        if (mDeviceType != 4) {
            if (keyguardManager == null) {
                Object keyguardService = mContext.getSystemService("keyguard");
                if (keyguardService instanceof KeyguardManager) {
                    keyguardManager = (KeyguardManager) keyguardService;
                }
            }
            boolean isScreenLocked;
            if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
                isScreenLocked = true;
            } else {
                sLog.i("HiSight-M-EncoderVideo", "Screen is not Locked.");
                isScreenLocked = false;
            }
            if (isScreenLocked) {
                try {
                    // Every lookup and call goes through reflection; a missing class or method is
                    // caught and only logged.
                    Object pcManager = Class.forName("android.util.HwPCUtils").getMethod("getHwPCManager").invoke(null);
                    if (pcManager != null) {
                        Class.forName("android.pc.IHwPCManager").getMethod("sendLockScreenShowViewMsg").invoke(pcManager);
                        sLog.i("HiSight-M-EncoderVideo", "refreshLockScreenShowViewMsg set ok.");
                    }
                } catch (ClassNotFoundException | NoSuchMethodException | SecurityException
                        | IllegalAccessException | IllegalArgumentException | ExceptionInInitializerError
                        | InvocationTargetException e) {
                    sLog.i("HiSight-M-EncoderVideo", "refreshLockScreenShowViewMsg no use");
                } finally {
                    sLog.i("HiSight-M-EncoderVideo", "refreshLockScreenShowViewMsg end");
                }
            } else {
                UtilTools.refreshPhoneView(mContext, virtualDisplayName);
            }
        }
        sLog.i("HiSight-M-EncoderVideo", "resumeVideoEncoderInner out");
        mIsPlaying = true;
    }

    /**
     * Runs on callbackThread for message 5 and stops the frame counter first. Device type 4, after
     * its first suspend, rebuilds the codec; other cases only ask the codec to drop input frames.
     */
    private void suspendVideoEncoderInner() {
        sLog.i("HiSight-M-EncoderVideo", "suspendVideoEncodeInner in");
        stopFrameStatisticsTimer();
        if (!freshEncoder && mDeviceType == 4) {
            synchronized (mLock) {
                try {
                    mediaCodec.reset();
                    // A reset codec must be configured again before it gets a callback, an input
                    // surface and start; getVideoMediaFormat marks the new surface as suspended,
                    // so it drops frames until the next resume.
                    mediaCodec.configure(getVideoMediaFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    mHandler = new Handler(msgThread.getLooper());
                    mediaCodec.setCallback(this.codecCallback, mHandler);
                    Surface oldSurface = inputSurface;
                    inputSurface = mediaCodec.createInputSurface();
                    // The display is pointed at the new surface before the old one is released, so
                    // it never draws into a released surface.
                    virtualDisplay.setSurface(inputSurface);
                    if (oldSurface != null) {
                        oldSurface.release();
                    }
                    mediaCodec.start();
                } catch (IllegalStateException | IllegalArgumentException | MediaCodec.CryptoException e) {
                    sLog.e("HiSight-M-EncoderVideo", "ERROR : suspendVideoEncodeInner Exception : " + e.toString());
                    callback.onEncoderError();
                }
            }
        } else {
            if (freshEncoder) {
                freshEncoder = false;
            }
            if (mediaCodec != null) {
                try {
                    Bundle params = new Bundle();
                    // The value 1 tells the running codec to drop frames from its input surface
                    // until resume sends 0.
                    params.putInt("drop-input-frames", 1);
                    mediaCodec.setParameters(params);
                } catch (IllegalStateException e) {
                    sLog.e("HiSight-M-EncoderVideo",
                            "ERROR : suspendVideoEncodeInner IllegalStateException : " + e.toString());
                    callback.onEncoderError();
                }
            } else {
                sLog.e("HiSight-M-EncoderVideo", "ERROR : suspendVideoEncodeInner fail, MediaCodec is null");
                callback.onEncoderError();
            }
        }
        mIsPlaying = false;
    }

    /**
     * Needs all three keys, or returns false with nothing changed. Change type 0 comes from
     * setResolution and 1 from setResolutionRate; only type 1 and window mode 2 move the base size
     * used for rotations.
     */
    final boolean processResolutionChange(Bundle params, int windowMode) {
        if (params.containsKey(KEY_NEW_WIDTH) &&   params.containsKey(KEY_NEW_HEIGHT) && params.containsKey(KEY_RESOLUTION_CHANGE_TYPE)) {
            int videoWidth = params.getInt(KEY_NEW_WIDTH);
            int videoHeight = params.getInt(KEY_NEW_HEIGHT);

            mVideoWidth = videoWidth;
            mVideoHeight = videoHeight;
            currWidth = videoWidth;
            currHeight = videoHeight;

            // A rate-based change updates initialWidth and initialHeight too, so later rotations
            // swap the scaled size rather than the old one.
            if (params.getInt(KEY_RESOLUTION_CHANGE_TYPE) != 0) {
                initialWidth = videoWidth;
                initialHeight = videoHeight;
            } else {
                // Only the encoded size is scaled, while the display size stays unscaled; with a
                // ratio of 0.75, a width of 1081 gives 810.75, then 810, which is already even.
                if (mDeviceType == 5 && mDeviceSubType == 51 && windowMode == 1) {
                    float scaleratio = Settings.Global.getFloat(mContext.getContentResolver(), "multidisplay_scalingratio", 1.0f);
                    mVideoWidth = (int) (scaleratio * videoWidth) / 2 * 2;
                    mVideoHeight = (int) (scaleratio * videoHeight) / 2 * 2;
                }
                if(windowMode == 2) {
                    initialWidth = videoWidth;
                    initialHeight = videoHeight;
                }
            }

            sLog.d("HiSight-M-EncoderVideo", "processResolutionChange in, mVideoWidth: "
                    + mVideoWidth + ", mVideoHeight: " + mVideoHeight + ", mCurrentVideoWidth: " + currWidth
                    + ", mCurrentVideoHeight: " + currHeight + ", mInitialVideoWidth: " + initialWidth
                    + ", mInitialVideoHeight: " + initialHeight);

            // Leaving mode 1 for 0, or going from 0 to 2, re-reads the fold mode, the fold info
            // and the rotation. On tablets this recomputes the sizes from the display and can
            // overwrite the ones set above.
            if ((multiWindowMode == 1 && windowMode == 0) || (multiWindowMode == 0 && windowMode == 2)) {
                displayMode = HwFoldScreenManagerEx.getDisplayMode();
                sLog.i("HiSight-M-EncoderVideo", "multiWindowMode change, mDisplayMode is "
                        + displayMode + ", multiWindowMode is " + windowMode);
                updateFoldDisplayInfo();
                getCurrentRotation();
                judgeDeviceRotated();
            }
            // Stored last, so the transition check above compares the old mode with the new one.
            multiWindowMode = windowMode;
            return true;
        }

        sLog.e("HiSight-M-EncoderVideo", "ERROR : processResolutionChange in, but param is illegal");
        return false;
    }

    /**
     * Rebuilds the codec with the current fields, swaps the input surface, resizes the virtual
     * display when the size may have changed, and restarts playback if it was on. The displayMode
     * parameter hides the field, and 0 means the mode did not change.
     */
    private void processRotationOrModeChange(boolean rotationChanged, int displayMode, boolean force) {
        synchronized (mLock) {
            try {
                // Device types 7 and 8 outside multi-window mode 2, when not forced, only tell the
                // remote side the current layout and keep the running codec.
                if ((mDeviceType == 7 || mDeviceType == 8) && multiWindowMode != 2 && !force) {
                    sLog.i("HiSight-M-EncoderVideo", "restartVideoEncoder inform RemoteControl");
                    callback.onDefaultDisplayRotated(getRemoteControlInfo());
                    return;
                }

                if (mediaCodec == null || msgThread == null || virtualDisplay == null) {
                    sLog.e("HiSight-M-EncoderVideo",
                            "ERROR : restartVideoEncoder, MediaCodec or MsgThread or VirtualDisplay is null !");
                    callback.onEncoderError();
                    return;
                }

                boolean isScreenChanged = false;
                sLog.i("HiSight-M-EncoderVideo", "processRotationOrDisplayModeChanged in.");
                // A new non-zero mode is stored and the sizes are recomputed for it; this alone
                // also causes a resize below.
                if (displayMode != 0 && displayMode != this.displayMode) {
                    this.displayMode = displayMode;
                    updateDisplayAndResolution(this.displayMode, currRotation);
                    isScreenChanged = true;
                }
                if (rotationChanged) {
                    updateDisplayAndResolution(this.displayMode, currRotation);
                }
                sLog.i("HiSight-M-EncoderVideo", "processRotationOrDisplayModeChanged out, return " + isScreenChanged);

                sLog.i("HiSight-M-EncoderVideo", "restartVideoEncoder in, isScreenChanged "
                        + isScreenChanged);
                // After reset the codec is back in its uninitialized state, so the configure,
                // setCallback, createInputSurface and start below must all run in this order.
                mediaCodec.reset();
                try {
                    mediaCodec.configure(getVideoMediaFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    // If the format is refused, adjustResolution scales the size to the codec's
                    // limits and the configure is tried once more; if nothing could change, the
                    // reset fails with an encoder error.
                    if (!adjustResolution(mediaCodec)) {
                        sLog.e("HiSight-M-EncoderVideo",
                                "ERROR : restartVideoEncoder Exception : " + e.toString());
                        callback.onEncoderError();
                        return;
                    }

                    sLog.i("HiSight-M-EncoderVideo",
                            "restartVideoEncoder in, resolution has been modified, configure again");
                    mediaCodec.configure(getVideoMediaFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                }

                mHandler = new Handler(msgThread.getLooper());
                mediaCodec.setCallback(this.codecCallback, mHandler);
                Surface oldSurface = inputSurface;
                inputSurface = mediaCodec.createInputSurface();
                virtualDisplay.setSurface(inputSurface);
                if (oldSurface != null) {
                    oldSurface.release();
                }

                // Resizing only when the rotation, mode or a forced change may have moved the size
                // avoids a needless resize when only the fps or bar setting changed.
                if (rotationChanged || isScreenChanged || force) {
                    sLog.i("HiSight-M-EncoderVideo", "restartVideoEncoder in, resize VirtualDisplay");
                    virtualDisplay.resize(currWidth, currHeight, dpi);
                    callback.onDefaultDisplayRotated(getRemoteControlInfo());
                }

                mediaCodec.start();

                // The rebuilt codec starts with its surface suspended, so play posts message 4
                // again to lift frame dropping and ask for an IDR frame.
                if (this.mIsPlaying) {
                    sLog.i("HiSight-M-EncoderVideo", "restartVideoEncoder, Encoder is Playing");
                    play();
                }

                sLog.i("HiSight-M-EncoderVideo", "restartVideoEncoder out");
            } catch (IllegalStateException | IllegalArgumentException | MediaCodec.CryptoException e2) {
                sLog.e("HiSight-M-EncoderVideo", "ERROR : restartVideoEncoder Exception : "
                        + e2.toString());
                callback.onEncoderError();
            }
        }
    }

    /**
     * Only tablets recompute the size from the display; other types keep the size already set.
     */
    private void judgeDeviceRotated() {
        if (isTablet) {
            updateDisplayAndResolution(displayMode, currRotation);
        }
        sLog.i("HiSight-M-EncoderVideo", "judgeDeviceRotated out, currRotation: " + currRotation
                + ", currVideoWidth: " + currWidth + ", currVideoHeight: " + currHeight
                + ", mVideoWith: " + mVideoWidth + ", mVideoHeight: " + mVideoHeight
                + ", mInitialVideoWidth: " + initialWidth + ", mInitialVideoHeight: "
                + initialHeight);
    }

    /**
     * When display_indicator is 1, the gesture setting decides, otherwise navigationbar_is_min
     * does. A value of 1 in the chosen setting means no bar; any other value, including the
     * default 0, means a bar.
     */
    final void checkNavigationBar() {
        sLog.i("HiSight-M-EncoderVideo", "checkDeviceHasNavigationBar in");
        int navBar = 0;
        if (Settings.Secure.getInt(mContext.getContentResolver(), "display_indicator", 0) == 1) {
            navBar = Settings.Secure.getInt(mContext.getContentResolver(), "secure_gesture_navigation", 0);
        } else {
            navBar = Settings.Global.getInt(mContext.getContentResolver(), "navigationbar_is_min", 0);
        }
        if (navBar == 1) {
            sLog.i("HiSight-M-EncoderVideo", "checkDeviceHasNavigationBar out, noNavigationBar");
            hasNavigationBar = false;
            return;
        }
        sLog.i("HiSight-M-EncoderVideo", "checkDeviceHasNavigationBar out, hasNavigationBar");
        hasNavigationBar = true;
    }

    /**
     * Gesture navigation on (value 1) means no bar; any other value counts as a bar.
     */
    final void checkGestureNavigation() {
        sLog.i("HiSight-M-EncoderVideo", "checkDeviceIsGestureNavigationEnabled in");
        if (Settings.Secure.getInt(mContext.getContentResolver(), "secure_gesture_navigation", 0) == 1) {
            sLog.i("HiSight-M-EncoderVideo",
                    "checkDeviceIsGestureNavigationEnabled out, hasGestureNavigation.");
            hasNavigationBar = false;
            return;
        }
        sLog.i("HiSight-M-EncoderVideo",
                "checkDeviceIsGestureNavigationEnabled out, noGestureNavigation.");
        hasNavigationBar = true;
    }

    /**
     * Needs exactly two fields separated by ";". For "40;x" the list keeps only 40 after the parse
     * error, so callers must check for size 2 before using it.
     */
    private static List<Integer> readQuantizationParams() {
        String[] values = SystemPropUtil.getString("hw_mc.mtk_quantization_parameter", "42;30")
                .split(";");
        List<Integer> qpList = new ArrayList<>();
        if (values.length == 2) {
            try {
                qpList.add(Integer.valueOf(Integer.parseInt(values[0])));
                qpList.add(Integer.valueOf(Integer.parseInt(values[1])));
            } catch (NumberFormatException e) {
                sLog.e("HiSight-M-EncoderVideo", "Configuration error. please check MTK QP Configuration");
            }
        }
        return qpList;
    }

    /**
     * Builds a fresh format from the current size, bitrate, fps, key-frame interval, rotation and
     * fold fields. It is called for every configure, so those fields must be updated before a
     * reset.
     */
    final MediaFormat getVideoMediaFormat() {
        sLog.d("HiSight-M-EncoderVideo", "getVideoMediaFormat in, platform is " + platform);

        MediaFormat mediaformat = MediaFormat.createVideoFormat(mimeType, mVideoWidth, mVideoHeight);
        mediaformat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaformat.setInteger("bitrate", currBitrate);
        mediaformat.setInteger("frame-rate", fps);
        mediaformat.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        // The input surface starts suspended, so nothing is encoded until resume sends
        // drop-input-frames 0.
        mediaformat.setInteger(MediaFormat.KEY_CREATE_INPUT_SURFACE_SUSPENDED, 1);
        // Priority 0 asks the codec for real-time behaviour.
        mediaformat.setInteger(MediaFormat.KEY_PRIORITY, 0);
        // fps is limited to 1..60 by setFrameRate, so the encoder-side fps cap is skipped only at
        // exactly 60.
        if (fps < 60) {
          mediaformat.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps);
        }

        // Repeats the last frame when the screen is static for one frame time; at 30 fps that is
        // 1000000 / 30 = 33333 microseconds.
        if(mDeviceType == 4){
            mediaformat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000L / fps);
        }

        // Outside the mt platforms, device type 7 (except subtype 156) and type 5 (except subtype
        // 51) also repeat the last frame after one frame time.
        if (!platform.startsWith("mt") && ((mDeviceType == 7 && mDeviceSubType != 156)
                                          || (mDeviceType == 5 && mDeviceSubType != 51))) {
            mediaformat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000L / fps);
        }

        if (platform.startsWith("mt")) {// 联发科方案
            mediaformat.setInteger("isWfdVideo", 1);
            // These three boards get a QP range of 24 to 36 and low latency; other mt boards only
            // get isWfdVideo.
            if (platform.equals("mt6885") || platform.equals("mt6873") || platform.equals("mt6853")) {
                mediaformat.setInteger("vendor.mtk.MaxQP", 36);
                mediaformat.setInteger("vendor.mtk.MinQP", 24);

                // mt6853 in special mode takes the QP range from a property instead, which by
                // default gives max 42 and min 30.
                if (platform.equals("mt6853")) {
                    if (UtilTools.isSpecialMode(mDeviceType, mDeviceSubType)) {
                        List<Integer> qpConfig = readQuantizationParams();
                        if(qpConfig.size() == 2) {
                            mediaformat.setInteger("vendor.mtk.MaxQP", qpConfig.get(0));
                            mediaformat.setInteger("vendor.mtk.MinQP", qpConfig.get(1));
                        } else {
                            sLog.e("HiSight-M-EncoderVideo", "Incorrect QuantizationParameter input. please check MTK QP Configuration");
                        }
                    }
                }

                mediaformat.setInteger("vendor.mtk.LowLatency", 1);
                // On these boards, device type 5 outside subtype 51 gets a fixed AVC profile and
                // level, or for HEVC a longer repeat interval.
                if (mDeviceType == 5 && mDeviceSubType != 51) {
                    if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mimeType)) {
                        mediaformat.setInteger( MediaFormat.KEY_PROFILE,
                            MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
                        mediaformat.setInteger(MediaFormat.KEY_LEVEL, 4096);
                    }

                    // At 30 fps the HEVC interval is 33333 + 4500 = 37833 microseconds.
                    if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mimeType)) {
                        // Repeat interval for HEVC: frame duration plus a fixed offset
                        mediaformat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000L/fps + 4500L);
                    }
                }

                // frameCallback is dereferenced here, so this path needs prepare to have
                // stored a non-null callback first.
                if (!frameCallback.isAsymmetricSupport() && mDeviceType == 4) {
                    // Only reached on the three listed mt boards, for device type 4 when the frame
                    // callback reports no asymmetric support.
                    mediaformat.setInteger("vendor.mtk.IPQPDelta", 52);
                }
            }

        } else if (platform.startsWith("msm") || platform.startsWith("kona")|| platform.startsWith("bengal")) {
            // 高通方案
            mediaformat.setInteger(MediaFormat.KEY_OPERATING_RATE, fps * 4);
            mediaformat.setInteger("vendor.qti-ext-enc-bitrate-mode.value", 3);

            mediaformat.setInteger("vendor.qti-ext-enc-qp-range.qp-i-min", 22);
            mediaformat.setInteger("vendor.qti-ext-enc-qp-range.qp-i-max", 32);
            mediaformat.setInteger("vendor.qti-ext-enc-qp-range.qp-p-min", 22);
            mediaformat.setInteger("vendor.qti-ext-enc-qp-range.qp-p-max", 32);

        } else {
            // 海思方案
            if (displayMode == 3 && currRotation == 1) {
                // In display mode 3 at rotation 1, only the bottom secondaryScreenWidth rows are
                // encoded and then scaled. With a height of 2480 and a width setting of 1160, rows
                // 1321 to 2480 are kept.
                sLog.i("HiSight-M-EncoderVideo", "secondary screen rotate to the left");
                mediaformat.setInteger("vendor.hisi.EnableCropping", 1);
                mediaformat.setInteger("vendor.hisi.CropLeft", 1);
                mediaformat.setInteger("vendor.hisi.CropRight", currWidth);
                mediaformat.setInteger("vendor.hisi.CropTop", mVideoHeight
                        - secondaryScreenWidth + 1);
                mediaformat.setInteger("vendor.hisi.CropBottom", mVideoHeight);
                mediaformat.setInteger("vendor.hisi.EnableScaling", 1);
                mediaformat.setInteger("vendor.hisi.ScaledWidth", 3190);
                mediaformat.setInteger("vendor.hisi.ScaledHeight", mVideoHeight);
            }
            
            // An unset key-frame interval gives constant bitrate; otherwise the vendor scene mode
            // and a QP range of 23 to 37 are set instead.
            if(EncoderControl.isUnset(iFrameInterval)){
                mediaformat.setInteger(MediaFormat.KEY_BITRATE_MODE,
                      MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            }else{
                mediaformat.setInteger("vendor.hisi.SceneMode", 6);
                mediaformat.setInteger("vendor.hisi.MaxQP", 37);
                mediaformat.setInteger("vendor.hisi.MinQP", 23);
            }
        }

        sLog.d("HiSight-M-EncoderVideo", "getVideoMediaFormat out, MediaFormat is : "
                + mediaformat.toString());
        return mediaformat;
    }

    /**
     * Recomputes the display and video sizes for a fold mode and rotation, mostly from the real
     * metrics of the default display. Mode 4 keeps the current sizes, and unknown modes use the
     * base size swapped for rotation.
     */
    private void updateDisplayAndResolution(int displayMode, int rotation) {
        sLog.i("HiSight-M-EncoderVideo", "updateDisplayAndVideoResolution in");
        DisplayMetrics rm = Utils.getRealDisplayMetrics(mContext);

        switch (displayMode) {
            // Modes 1 and 2 encode the display at its real size in every rotation 0 to 3; other
            // rotation values leave the sizes unchanged.
            case 1:
            case 2:
                sLog.i("HiSight-M-EncoderVideo",
                        "updateResolutionInFullScreenOrMainScreen in");
                switch (rotation) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        currWidth = rm.widthPixels;
                        currHeight = rm.heightPixels;
                        mVideoWidth = currWidth;
                        mVideoHeight = currHeight;
                        break;
                    default:
                        sLog.d("HiSight-M-EncoderVideo", "currRotation is not support");
                        break;
                }
                sLog.i("HiSight-M-EncoderVideo",
                        "updateResolutionInFullScreenOrMainScreen out");
                break;
            case 3:
                // Mode 3 first refreshes the bar flag, because the gesture setting decides it
                // there.
                checkGestureNavigation();

                // With the fold-ignore flag set, mode 3 is treated like an unfolded screen and
                // uses the swapped base size.
                if (ignoreDisplayFold) {
                    sLog.i("HiSight-M-EncoderVideo",
                            "updateDisplayAndVideoResolution in, but ignoreDisplayFold change");
                    updateStandardScreenResolution(rotation);
                    break;
                }

                int width = 0;
                int height = 0;
                sLog.i("HiSight-M-EncoderVideo", "updateResolutionInSecondaryScreen in");
                switch (rotation) {
                    case 0:
                    case 2:
                        width = rm.widthPixels;
                        height = rm.heightPixels;

                        currWidth = width;
                        currHeight = height;
                        // The display keeps its real size while the encoded width is limited to
                        // secondaryScreenWidth.
                        mVideoWidth = secondaryScreenWidth;
                        mVideoHeight = currHeight;
                        break;
                    case 1:
                        width = rm.widthPixels;
                        height = rm.heightPixels;

                        currWidth = width;
                        currHeight = height;
                        // This width matches the scaled width that getVideoMediaFormat writes for
                        // mode 3 at rotation 1.
                        mVideoWidth = 3190;
                        mVideoHeight = currHeight;
                        break;
                    case 3:
                        width = rm.widthPixels;
                        height = rm.heightPixels;

                        currWidth = width;
                        currHeight = height;
                        mVideoWidth = currWidth;
                        // At rotation 3 the limit applies to the height instead, because the
                        // screen is turned.
                        mVideoHeight = secondaryScreenWidth;
                        break;
                    default:
                        sLog.d("HiSight-M-EncoderVideo", "currRotation is not support");
                        break;
                }
                sLog.i("HiSight-M-EncoderVideo", "updateResolutionInSecondaryScreen out");
                break;
            case 4:
                sLog.i("HiSight-M-EncoderVideo",
                        "update resolution for collaborative display mode.");
                break;
            default:
                updateStandardScreenResolution(rotation);
                break;
        }

        sLog.i("HiSight-M-EncoderVideo",
                "updateDisplayAndVideoResolution out, currRotation: " + this.currRotation
                        + ", currDisplayMode: " + this.displayMode
                        + ", mCurrentVideoWidth: " + currWidth + ", mCurrentVideoHeight: "
                        + currHeight + ", mVideoWith: " + mVideoWidth + ", mVideoHeight: "
                        + mVideoHeight);
    }

    /**
     * Portrait rotations keep the base size, and rotations 1 and 3 swap it; a base of 1920x1080
     * becomes 1080x1920 at rotation 1.
     */
    private void updateStandardScreenResolution(int rotation) {
        sLog.i("HiSight-M-EncoderVideo", "updateResolutionInStandardScreen in");
        switch (rotation) {
            case 0:
            case 2:
                mVideoWidth = initialWidth;
                mVideoHeight = initialHeight;
                currWidth = initialWidth;
                currHeight = initialHeight;
                break;
            case 1:
            case 3:
                mVideoWidth = initialHeight;
                mVideoHeight = initialWidth;
                currWidth = initialHeight;
                currHeight = initialWidth;
                break;
            default:
                sLog.d("HiSight-M-EncoderVideo", "currRotation is not support");
                break;
        }
        sLog.i("HiSight-M-EncoderVideo", "updateResolutionInStandardScreen out");
    }

    /**
     * Creates the callback thread, registers the tablet listeners, configures and starts the
     * codec, and creates the virtual display that draws into the codec's input surface. It returns
     * true only when that display exists; any error returns false, reporting onEncoderError for
     * caught exceptions.
     */
    @Override
    public final boolean prepare(CastMediaFormats frameCallbackIn) {
        sLog.i("HiSight-M-EncoderVideo", "prepareVideoEncoder in");

        synchronized (mLock) {
            // Stored first because getVideoMediaFormat reads it on mt platforms during the
            // configure below.
            frameCallback = frameCallbackIn;

            try {
                sLog.i("HiSight-M-EncoderVideo", "initCallbackHandlerThread in.");
                callbackThread = new HandlerThread("HiSightVideoEncoderCallback");
                callbackThread.start();
                // Handles messages 0 to 5 in arrival order on one thread, so resets, resumes and
                // suspends never overlap each other.
                callbackHandler = new Handler(callbackThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0: // 屏幕旋转
                                // Rotation (0) and fold (1) messages are ignored in multi-window
                                // mode 1.
                                if (multiWindowMode != 1) {
                                    processRotationOrModeChange(true, 0, false);
                                }
                                break;
                            case 1: // 折叠屏状态改变
                                if (multiWindowMode != 1) {
                                    // The new fold mode travels in the message data under
                                    // "displayMode"; a value equal to the stored mode causes no
                                    // resize.
                                    processRotationOrModeChange(false, msg.getData().getInt("displayMode"), false);
                                }
                                break;
                            case 2: // 帧率修改
                                // A frame-rate change only needs a fresh format, so no rotation
                                // flag and no new mode are passed.
                                processRotationOrModeChange(false, 0, false);
                                break;
                            case 3: // 分辨率发生改变
                                onResolutionChangeMessage(msg.getData(),
                                        HwFoldScreenManagerEx.getDisplayMode());
                                break;
                            case 4:
                                resumeVideoEncoderInner();
                                break;
                            case 5:
                                suspendVideoEncoderInner();
                                break;
                            default:
                                sLog.e("HiSight-M-EncoderVideo", "ERROR : callbackThread illegal message type");
                                break;
                        }
                    }
                };

                // Registers the rotation watcher, fold listener, both setting observers and the
                // rotation receiver; release undoes them under the same isTablet check.
                if (isTablet) {
                    sLog.i("HiSight-M-EncoderVideo", "prepareVideoEncoderForMatebookOrPad in.");
                    watchRotation();// 配置IRotationWatcher的接口
                    sLog.d("HiSight-M-EncoderVideo", "registerFoldDisplayModeListener in");
                    if (foldModeListener == null) {
                        foldModeListener = new FoldDisplayListener(this);
                        HwFoldScreenManagerEx.registerFoldDisplayMode(foldModeListener); // 注册折叠屏状态监听
                        sLog.d("HiSight-M-EncoderVideo", "registerFoldDisplayModeListener out");
                    }
                    mContext.getContentResolver().registerContentObserver(Settings.Global.getUriFor("navigationbar_is_min"),
                            true, navBarObserver);

                    ReflectTools.registerContentObserver(
                            mContext.getContentResolver(),
                            Settings.Secure.getUriFor("secure_gesture_navigation"), true,
                            gestureObserver, -1);
                    ReflectTools.registerReceiverAsUser(mContext,
                            rotationReceiver, UserHandleEx.ALL, new IntentFilter(
                                    ROTATION_BROADCAST_ACTION),
                            ROTATION_BROADCAST_PERMISSION, null);

                    sLog.i("HiSight-M-EncoderVideo", "prepareVideoEncoderForMatebookOrPad out.");
                }

                // An IOException here, when no encoder exists for mimeType, is caught below and
                // reported as an encoder error.
                mediaCodec = MediaCodec.createEncoderByType(mimeType);
                currBitrate = defaultBitrate;
                // Fold mode, fold info and rotation are read before the sizes are recomputed,
                // because judgeDeviceRotated depends on all three.
                this.displayMode = HwFoldScreenManagerEx.getDisplayMode();
                updateFoldDisplayInfo();
                getCurrentRotation();

                setVirtualDisplaySurfaceSize();

                // Device types 7 and 8 keep the size from setResolution or the surface-size
                // override rather than the display size.
                if (mDeviceType != 7 && mDeviceType != 8) {
                    judgeDeviceRotated();
                }

                try {
                    this.mediaCodec.configure(getVideoMediaFormat(), null, null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    // One retry with a size scaled to the codec's limits; if the size cannot
                    // change, prepare fails.
                    if (!adjustResolution(this.mediaCodec)) {
                        sLog.e("HiSight-M-EncoderVideo", "ERROR : prepareVideoEncoder Exception : "
                                + e.toString());
                        callback.onEncoderError();
                        return false;
                    }

                    sLog.i("HiSight-M-EncoderVideo",
                            "resolution has been modified, configure again");
                    this.mediaCodec.configure(getVideoMediaFormat(), null, null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE);
                }

                // A dedicated looper receives the codec callbacks, so output handling never waits
                // behind control messages on callbackThread.
                msgThread = new HandlerThread("HiSightVideoEncoder", -14);
                msgThread.start();
                mediaCodec.setCallback(this.codecCallback, new Handler(msgThread.getLooper()));
                // The input surface must be created after configure and before start.
                inputSurface = mediaCodec.createInputSurface();
                mediaCodec.start();

                // The virtual display uses the display size and renders straight into the codec's
                // input surface, so screen content becomes encoder input without copying.
                virtualDisplay = (new ReflectDisplayManager(mContext.getSystemService("display")))
                        .createVirtualDisplay(this.virtualDisplayName, this.currWidth,
                                this.currHeight, this.dpi, inputSurface,
                                this.virtualDisplayType);

                if (virtualDisplay != null) {
                    sLog.i("HiSight-M-EncoderVideo", "create VirtualDisplay "
                            + virtualDisplay.toString());
                    callback.onVirtualDisplayCreated(getRemoteControlInfo());

                    if (this.isTablet) {
                        checkNavigationBar();// 检查是否显示底部导航条
                        if (this.displayMode == 3) {
                            checkGestureNavigation();
                        }
                    }

                    return true;
                }

                // A null display returns false without calling onEncoderError, unlike the
                // exception path.
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : create VirtualDisplay fail, we get null VirtualDisplay!");
                return false;

            } catch (IOException | IllegalStateException | IllegalArgumentException
                    | MediaCodec.CryptoException | SecurityException e2) {
                sLog.e("HiSight-M-EncoderVideo", "ERROR : prepareVideoEncoder Exception : "
                        + e2.toString());
                callback.onEncoderError();
                return false;
            }
        }
    }

    /**
     * Fills one reused RemoteControlParams with the current layout. When compression is on, the
     * video size is multiplied back by the ratio and rounded up to even: 723 at 1.5 gives 1084.5,
     * then 1085, then 1086.
     */
    private RemoteControlParams getRemoteControlInfo() {
        if (remoteControlInfo == null) {
            remoteControlInfo = new RemoteControlParams();
        }

        remoteControlInfo.setAppPid(virtualDisplayName);
        remoteControlInfo.setRotation(currRotation);
        remoteControlInfo.setDpi(dpi);
        remoteControlInfo.setScreenWidth(currWidth);
        remoteControlInfo.setScreenHeight(currHeight);
        if (needsResolutionCompress()) {
            int compressedVideoWidth = currWidth;
            int compressedVideoHeight = currHeight;
            // With a ratio of 1.0 or less, the display size is reported as the video size instead.
            if (resolutionCompressRatio > 1.0) {
                compressedVideoWidth = (int) Math.ceil(mVideoWidth * resolutionCompressRatio);
                compressedVideoHeight = (int) Math.ceil(mVideoHeight * resolutionCompressRatio);
                compressedVideoWidth = (compressedVideoWidth & 1) + compressedVideoWidth;
                compressedVideoHeight = (compressedVideoHeight & 1) + compressedVideoHeight;
            }
            remoteControlInfo.setVideoWidth(compressedVideoWidth);
            remoteControlInfo.setVideoHeight(compressedVideoHeight);
        } else {
            remoteControlInfo.setVideoWidth(mVideoWidth);
            remoteControlInfo.setVideoHeight(mVideoHeight);
        }
        remoteControlInfo.setDisplayMode(displayMode);
        remoteControlInfo.setDisplayType(multiWindowMode);
        remoteControlInfo.setSendEnabled(ignoreDisplayFold);

        return remoteControlInfo;
    }

    /**
     * Reads the fold layout from ro.config.hw_fold_disp. An empty value leaves the fields
     * untouched, and a parse error keeps whatever was set before it.
     */
    private void updateFoldDisplayInfo() {
        sLog.i("HiSight-M-EncoderVideo", "updateFoldDisplayInfo in.");
        String hwFoldDispArray = SystemPropUtil
                .getString("ro.config.hw_fold_disp", "");

        if (hwFoldDispArray == null || "".equals(hwFoldDispArray)) {
            sLog.e("HiSight-M-EncoderVideo", "not hw fold display.");
            return;
        }

        try {
            String[] splits = hwFoldDispArray.split(",");

            secondaryScreenWidth = Integer.parseInt(splits[0]);
            // The ninth field only sets the flag; a later call never clears it.
            if (splits.length >= 9 && Integer.parseInt(splits[8]) == 1) {
                ignoreDisplayFold = true;
            }
        } catch (NumberFormatException ex) {
            sLog.e("HiSight-M-EncoderVideo", "hwFoldDispArray parse exception.");
            return;
        }

        sLog.i("HiSight-M-EncoderVideo", "updateFoldDisplayInfo out, mSecondaryScreenWidth: "
                + secondaryScreenWidth + ", mIsIgnoreDisplayFold " + ignoreDisplayFold);
    }

    /**
     * Stores the codec's csd-0 and csd-1 as SPS and PPS for key frames. A missing csd-0 clears SPS
     * but PPS is still read; a missing csd-1 clears PPS.
     */
    private void onOutputFormatChanged(MediaFormat newFormat) {
        if (newFormat == null) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : mediaCodecOutputFormatChanged, but newFormat is null");
            return;
        }

        try {
            sLog.i("HiSight-M-EncoderVideo",
                    "onOutputFormatChanged, new MediaFormat : "
                            + newFormat.toString());
            ByteBuffer sps = newFormat.getByteBuffer("csd-0");
            if (sps != null) {
                // array() returns the whole backing array, so a buffer without an accessible array
                // throws UnsupportedOperationException, which is caught below.
                spsData = sps.array();
                spsLength = spsData.length;
            } else {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : output format changed, but unable to get Sps");
                spsData = null;
                spsLength = 0;
            }
            ByteBuffer pps = newFormat.getByteBuffer("csd-1");
            if (pps != null) {
                ppsData = pps.array();
                ppsLength = ppsData.length;
            } else {
                sLog.d("HiSight-M-EncoderVideo",
                        "output format changed, but unable to get Pps");
                ppsData = null;
                ppsLength = 0;
                return;
            }
        } catch (ClassCastException | UnsupportedOperationException e) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : mediaCodecOutputFormatChanged Exception : "
                            + e.toString());
            callback.onEncoderError();
        }

    }

    /**
     * Dumps the frame when enabled, encrypts it, builds a PES packet with streamId and an RTP
     * header with an extension, and passes them to the packetizer. Caught runtime errors only drop
     * this frame.
     */
    final void encodeToVideoTrack(byte[] frame, int frameLength, MediaCodec.BufferInfo info,
            boolean keyFrame, boolean lastSlice) {
        try {
            try {
                if (dumpBufferedStream != null) {
                    dumpBufferedStream.write(frame);
                    dumpBufferedStream.flush();
                }

                if (Logger.sVerbose) {
                    sLog.verbose("HiSight-M-EncoderVideo", "doVideoDump, num = " + dumpNum);
                    if (dumpNum < Integer.MAX_VALUE) {
                        dumpNum++;
                    } else {
                        sLog.verbose("HiSight-M-EncoderVideo", "doVideoDump reaches the maximum value");
                        dumpNum = 1;
                    }
                }
            } catch (IOException e) {
                sLog.e("HiSight-M-EncoderVideo", "ERROR : HiSight Media Dump IOException : "
                        + e.toString());
            }

            TraceHelper.traceBegin("doFrameEncryption");

            // An empty result means encryption failed; the frame is dropped with only a log.
            byte[] esEncodeBuffer = encryptor.encrypt(frame);

            if (esEncodeBuffer.length == 0) {
                sLog.e("HiSight-M-EncoderVideo", "ERROR : encrypt es frame error");
            } else {
                TraceHelper.traceEnd();
                long frameStart = frameStartUs;
                int afterEncryptSize = esEncodeBuffer.length;
                int outIndFlags = info.flags;
                long outIndPTS = info.presentationTimeUs;
                // Measures from the frame's first buffer, so with slicing it also includes the
                // time spent collecting slices; more than 5 ms is logged as a notice.
                long encryptCostMs = SystemClock.uptimeMillis() - frameStart / 1000L;

                sLog.verbose("HiSight-M-EncoderVideo",
                        "encryption cost " + encryptCostMs
                                + " ms, frame length is " + frameLength
                                + ", after encryption frame length is "
                                + afterEncryptSize + ", MediaCodec BufferInfo flags is "
                                + outIndFlags + ", frame presentationTimeUs is "
                                + outIndPTS);

                if (encryptCostMs > 5) {
                    sLog.e("HiSight-M-EncoderVideo",
                            "NOTICE : encryption cost " + encryptCostMs
                                    + " ms, length is "
                                    + afterEncryptSize);
                }
                // Device type 7 maps the codec timestamp onto elapsed realtime; every other type
                // uses frameStartUs.
                final long presentationTimeUs = computePresentationTime(info.presentationTimeUs,
                        frameStartUs, info);
                // Passing no BufferInfo gives type 7 the time since the last resume, and every
                // other type gets frameStartUs again.
                final long rtpTimeUs = computePresentationTime(frameStartUs
                        - lastResumeTimeUs, frameStartUs, null);
                byte[] pesHead = RtpPacketizer.buildPesPacket(streamId, null,
                        presentationTimeUs, esEncodeBuffer);
                int frameFlags = info.flags;

                if (rtpExpandHead == null) {
                    rtpExpandHead = new RtpExpandHeadInfo();
                }
                rtpExpandHead.setProfileId(257);
                // Rotation, bar flag, fold mode and encoded size go into every RTP header, so the
                // receiver follows layout changes frame by frame.
                rtpExpandHead.setRotation(currRotation);
                rtpExpandHead.setMirror(hasNavigationBar);
                rtpExpandHead.setDisplayMode(displayMode);
                rtpExpandHead.setWidth(mVideoWidth);
                rtpExpandHead.setHeight(mVideoHeight);
                // The frame id field carries the codec's BufferInfo flags, not a counter.
                rtpExpandHead.setFrameId(frameFlags);

                byte[] rtpHead = RtpPacketizer.buildRtpPacket(
                        27, rtpTimeUs, null,
                        RtpPacketizer.buildExpandHead(rtpExpandHead));

                encryptor.packetize(rtpHead, true, pesHead, keyFrame, lastSlice,
                        latestTimestampUs);
            }
        } catch (IllegalArgumentException | BufferUnderflowException
                | IndexOutOfBoundsException | ArrayStoreException e) {
            StringBuilder error = new StringBuilder();
            error.append("ERROR : encodeToVideoTrack, Exception : ").append(e.toString());
            sLog.e("HiSight-M-EncoderVideo", error.toString());
        }
    }

    /**
     * Posts a resume (message 4); any pending resume is replaced first. It
     * always returns true, and notifies callback.onVideoResumed right after posting.
     */
    @Override
    public final boolean play() {
        sLog.i("HiSight-M-EncoderVideo", "resumeVideoEncoder in");

        callbackHandler.removeMessages(4);
        Message msg = Message.obtain();
        msg.what = 4;
        callbackHandler.sendMessage(msg);
        callback.onVideoResumed();
        return true;
    }

    /**
     * Posts a suspend (message 5); any pending suspend is replaced first.
     * It always returns true.
     */
    @Override
    public final boolean pause() {
        sLog.i("HiSight-M-EncoderVideo", "suspendVideoEncoder in");
        callbackHandler.removeMessages(5);
        Message msg = Message.obtain();
        msg.what = 5;
        callbackHandler.sendMessage(msg);
        return true;
    }

    /**
     * Unregisters the tablet listeners first. Then, under mLock, it releases the display before
     * its surface and stops and releases the codec, quits both threads and closes the dump and
     * slice streams; the codec errors end with onEncoderError.
     */
    @Override
    public final void release() {
        sLog.i("HiSight-M-EncoderVideo", "releaseVideoEncoder in");
        dumpNum = 1;
        stopFrameStatisticsTimer();

        if (isTablet) {
            removeRotationWatcher();
            sLog.d("HiSight-M-EncoderVideo", "unregisterFoldDisplayModeListener in");

            if (foldModeListener == null) {
                sLog.d("HiSight-M-EncoderVideo", "mFoldDisplayModeListener is null.");
            } else {
                HwFoldScreenManagerEx.unregisterFoldDisplayMode(foldModeListener);
                foldModeListener = null;
                sLog.d("HiSight-M-EncoderVideo", "unregisterFoldDisplayModeListener out");
            }

            mContext.getContentResolver().unregisterContentObserver(
                    navBarObserver);
            mContext.getContentResolver().unregisterContentObserver(
                    gestureObserver);
            // Needs the receiver registered by prepare on tablets; it throws
            // IllegalArgumentException if it was never registered.
            mContext.unregisterReceiver(rotationReceiver);
        }

        synchronized(mLock) {
            if (virtualDisplay != null) {
                // The display is released before its surface so it stops drawing before the
                // surface goes away.
                virtualDisplay.release();
            } else {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : releaseVideoEncoder, but VirtualDisplay is null");
            }

            if (inputSurface != null) {
                inputSurface.release();
            } else {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : releaseVideoEncoder, but Surface is null");
            }

            try {
                if (mediaCodec != null) {
                    mediaCodec.stop();
                    mediaCodec.release();
                } else {
                    sLog.e("HiSight-M-EncoderVideo",
                            "ERROR : releaseVideoEncoder, but MediaCodec is null");
                }
            } catch (IllegalStateException e) {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : releaseVideoEncoder IllegalStateException : "
                                + e.toString());
                callback.onEncoderError();
            }

            if (msgThread != null) {
                // quit drops any messages still queued on that looper.
                boolean isQuit = msgThread.quit();
                sLog.i("HiSight-M-EncoderVideo", "releaseVideoEncoder MsgThread quit return: "
                        + isQuit);
            }

            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }

            if (callbackThread != null) {
                boolean isQuit2 = callbackThread.quit();
                sLog.i("HiSight-M-EncoderVideo",
                        "releaseVideoEncoder CallbackThread quit return: "
                                + isQuit2);
            }

            if (callbackHandler != null) {
                callbackHandler.removeCallbacksAndMessages(null);
            }

            try {
                if (dumpBufferedStream != null) {
                    dumpBufferedStream.close();
                }
            } catch (IOException e) {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : releaseVideoEncoder HiSightVideoDumpStream IOException : "
                                + e.toString());
            }

            try {
                if (dumpFileStream != null) {
                    dumpFileStream.close();
                }
            } catch (IOException e) {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : releaseVideoEncoder OutputStream IOException : "
                                + e.toString());
            }

            try {
                if (sliceStream != null) {
                    sliceStream.close();
                }
            } catch (IOException e) {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : releaseVideoEncoder SliceStream IOException : "
                                + e.toString());
            }
        }

    }// releaseVideoEncoder()

    /**
     * Sets the video size; values 0 or below are rejected. Before encoding
     * starts, the size is stored directly. Afterwards it is posted as change type 0, and only the
     * latest pending request is kept.
     */
    @Override
    public final boolean setResolution(int width, int height,
            int multiWindowMode) {
        // With compression, 2560x1600 at ratio 2.0 becomes 1280x800, and at ratio 3.0 a height of
        // 1081 gives 360 after rounding down to even.
        sLog.i("HiSight-M-EncoderVideo", "setVideoEncoderWidthHeight in, width is "
                + width + ", height is " + height + ", multiWindowMode is "
                + multiWindowMode);

        if (width <= 0) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : setVideoEncoderWidthHeight with illegal width : "
                            + width);
            return false;
        } else if (height <= 0) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : setVideoEncoderWidthHeight with illegal height : "
                            + height);
            return false;
        }

        if(needsResolutionCompress()){
            width = (int)(width/resolutionCompressRatio)/2*2;
            height = (int)(height/resolutionCompressRatio)/2*2;
        }

        // Before encoding, all three size pairs are set directly; prepare then uses them.
        if (mediaCodec == null || virtualDisplay == null) {
            initialWidth = width;
            initialHeight = height;
            mVideoWidth = initialWidth;
            mVideoHeight = initialHeight;
            currWidth = initialWidth;
            currHeight = initialHeight;
            return true;
        }

        // Only the newest pending resolution request is kept, so quick calls cause one reset.
        callbackHandler.removeMessages(3);

        Message msg = Message.obtain();
        msg.what = 3;

        Bundle params = new Bundle();
        params.putInt(KEY_RESOLUTION_CHANGE_TYPE, 0);
        params.putInt(KEY_NEW_WIDTH, width);
        params.putInt(KEY_NEW_HEIGHT, height);
        params.putInt(KEY_MULTIWINDOW_MODE, multiWindowMode);
        msg.setData(params);
        callbackHandler.sendMessage(msg);
        return true;
    }

    @Override
    public final boolean setResolutionRate(double scaleRate) {
        sLog.i("HiSight-M-EncoderVideo", "setVideoEncoderWidthHeightByRate in, rate is "
                + scaleRate);

        // Sizes are rounded down to multiples of 16: 1920x1080 at 0.5 gives 960 and 540, then 528.
        // Before encoding the result is not stored, though true is returned.
        int ws = (int) (mVideoWidth * scaleRate) / 16 * 16;
        int hs = (int) (mVideoHeight * scaleRate) / 16 * 16;
        if (ws <= 0 || hs <= 0) {
            return false;
        }

        if (mediaCodec == null || virtualDisplay == null) {
            return true;
        }

        callbackHandler.removeMessages(3);

        Message msg = Message.obtain();
        msg.what = 3;

        Bundle params = new Bundle();
        // Change type 1 also moves the base size in processResolutionChange.
        params.putInt(KEY_RESOLUTION_CHANGE_TYPE, 1);
        params.putInt(KEY_NEW_WIDTH, ws);
        params.putInt(KEY_NEW_HEIGHT, hs);
        msg.setData(params);
        callbackHandler.sendMessage(msg);
        return true;
    }

    @Override
    public final boolean setVideoBitrate(int bitrate) {
        sLog.i("HiSight-M-EncoderVideo", "setVideoEncoderBitrate in, bitrate is "
                + bitrate + ", CurrVideoBitrate is " + currBitrate
                + ", minVideoBitrate is " + MediaManager.formatBitrate(minBitrate)
                + ", maxVideoBitrate is " + MediaManager.formatBitrate(maxBitrate));

        if (bitrate <= 0) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : setVideoEncoderBitrate with illegal bitrate : "
                            + MediaManager.formatBitrate(bitrate));
            return false;
        }

        // Rounded down to a 500,000 step and clamped to the range before use.
        int newBitrate = roundBitrate(bitrate);
        return updateBitrate(newBitrate);
    }

    @Override
    public final boolean setDeltaBitrate(int bitrate) {
        sLog.i("HiSight-M-EncoderVideo",
                "setVideoEncoderDeltaBitrate in, deltaBitrate is " + bitrate
                        + ", CurrVideoBitrate is " + currBitrate
                        + ", minVideoBitrate is : "
                        + MediaManager.formatBitrate(minBitrate)
                        + ", maxVideoBitrate is : "
                        + MediaManager.formatBitrate(maxBitrate));

        // A delta of -1,200,000 on 2,000,000 gives 800,000, which rounds down to 500,000 and is
        // then clamped up to a minimum of 1,000,000.
        int newBitrate = roundBitrate(currBitrate + bitrate);
        return updateBitrate(newBitrate);
    }

    // 码率向下取整到step的倍数，并限制在最小、最大码率之间。
    private int roundBitrate(int bitrate) {
        final int step = 500000;
        // 2,700,000 divided by 500,000 is 5.4, truncated to 5, so 2,500,000 results.
        int tempBitrate = (int)((double)(bitrate) / step);
        int roundBitrate = (int)((double)(tempBitrate) * step);

        sLog.i("HiSight-M-EncoderVideo", "roundBitrate in, roundBitrate is " + roundBitrate);

        if (roundBitrate < minBitrate) {
            roundBitrate = minBitrate;
        } else if (roundBitrate > maxBitrate) {
            roundBitrate = maxBitrate;
        }
        return roundBitrate;
    }

    /**
     * An equal bitrate returns true at once, and out-of-range values return false. Before the
     * codec exists nothing is stored and true is returned, since prepare starts from
     * defaultBitrate anyway.
     */
    private boolean updateBitrate(int newBitrate) {
        sLog.i("HiSight-M-EncoderVideo", "updateBitrate in, newBitrate is " + newBitrate);
        if (currBitrate == newBitrate) {
            return true;
        } else if ((newBitrate < minBitrate) || (newBitrate > maxBitrate)) {
            sLog.i("HiSight-M-EncoderVideo",
                    "setVideoEncoderBitrate, but bitrate is illegal : "
                            + MediaManager.formatBitrate(newBitrate));
            return false;
        } else if (mediaCodec != null) {
            try {
                sLog.i("HiSight-M-EncoderVideo",
                        "setVideoEncoderBitrate when encoding, new bitrate : "
                                + MediaManager.formatBitrate(newBitrate));
                Bundle params = new Bundle();
                // Sent to the running codec, so the new bitrate takes effect without a reset.
                params.putInt("video-bitrate", newBitrate);
                mediaCodec.setParameters(params);
                currBitrate = newBitrate;
            } catch (IllegalStateException e) {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : setVideoEncoderBitrate IllegalStateException : "
                                + e.toString());
                callback.onEncoderError();
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean setCodecType(String type) {
        if (type == null) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : setVideoEncoderType with nullptr");
            return false;
        } else if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(type)
                && !MediaFormat.MIMETYPE_VIDEO_HEVC.equals(type)) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : setVideoEncoderType with illegal type : " + type);
            return false;
        } else if (mediaCodec != null && virtualDisplay != null) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : unable setVideoEncoderType when encoding");
            return false;
        }

        // Only AVC or HEVC, and only before encoding, because the codec is created from mimeType
        // in prepare.
        this.mimeType = type;
        sLog.i("HiSight-M-EncoderVideo", "setVideoEncoderType type : " + this.mimeType);

        // 如果用户已经配置了码率,不改变默认码率
        if (!bitrateOverridden && MediaFormat.MIMETYPE_VIDEO_HEVC.equals(type)) {

            // HEVC halves the range unless the caller set it, so 8,000,000 in 3,000,000 to
            // 10,000,000 becomes 4,000,000 in 1,500,000 to 5,000,000.
            defaultBitrate = defaultBitrate / 2;
            minBitrate = minBitrate / 2;
            maxBitrate = maxBitrate / 2;
            savedMaxBitrate = maxBitrate;

            sLog.i("HiSight-M-EncoderVideo", "changeBitrateRange by H265, DefaultVideoBitrate is : "
                    + MediaManager.formatBitrate(this.defaultBitrate) + ", minVideoBitrate is "
                    + MediaManager.formatBitrate(this.minBitrate) + ", maxVideoBitrate is "
                    + MediaManager.formatBitrate(this.maxBitrate));
        }

        return true;
    }

    @Override
    public final boolean requestIdrFrame() {
        // Needs a codec; the request takes effect on the running codec without a reset.
        if (mediaCodec == null) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : requestIdrFrame with null MediaCodec");
            return false;
        }

        sLog.i("HiSight-M-EncoderVideo", "requestIdrFrame");
        try {
            Bundle params = new Bundle();
            params.putInt(KEY_REQUEST_SYNC, RESET_REQ_SYNC_PARA);
            mediaCodec.setParameters(params);
            return true;
        } catch (IllegalStateException e) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : requestIdrFrame IllegalStateException : "
                            + e.toString());
            callback.onEncoderError();
            return false;
        }
    }

    @Override
    public final boolean setDisplayName(String name) {
        if (name == null) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : setVirtualDisplayName with nullptr");
            return false;
        } else if (mediaCodec != null && virtualDisplay != null) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : unable setVirtualDisplayName when encoding");
            return false;
        }

        this.virtualDisplayName = name;
        sLog.i("HiSight-M-EncoderVideo", "setVirtualDisplayName new name : "
                + this.virtualDisplayName);
        return true;
    }

    @Override
    public final boolean setFrameRate(int rate) {
        if (rate <= 0 || rate > 60) {
            sLog.e("HiSight-M-EncoderVideo", "ERROR : updateVideoFps with illegal fps : " + rate);
            return false;
        }

        sLog.i("HiSight-M-EncoderVideo", "updateVideoFps in, currentFps : " + this.fps
                + ", newFps : " + rate);

        // Setting the same fps does nothing. A different value while encoding posts message 2, so
        // the codec is rebuilt with the new rate; before encoding it is only stored.
        if (fps != rate) {
            fps = rate;
            if (mediaCodec != null && virtualDisplay != null) {
                callbackHandler.removeMessages(2);
                Message msg = Message.obtain();
                msg.what = 2;
                callbackHandler.sendMessage(msg);
            }
        }
        return true;
      }


    @Override
    public final boolean setFpsScale(float iFraInter) {
        // Positive values and the unset value are accepted, but only before encoding, since the
        // interval is only read at configure.
        if (iFraInter <= 0.0f  && !EncoderControl.isUnset(iFraInter)) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : setVideoVideoIframeInterval with illegal iframeInterval : "
                           + iFraInter);
            return false;
        } else if (mediaCodec != null && virtualDisplay != null) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : unable setVideoVideoIframeInterval when encoding");

            return false;
        }

        iFrameInterval = iFraInter;
        sLog.i("HiSight-M-EncoderVideo", "setVideoIframeInterval : " + iFrameInterval);
        return true;
    }

    @Override
    public final boolean setDpi(int flag) {
        // The density is only used when the display is created, so it is refused while encoding.
        if (flag <= 0) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : setVirtualDisplayDpi with illegal dpi : " + flag);
            return false;
        } else if (mediaCodec != null && virtualDisplay != null) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : unable setVirtualDisplayDpi when encoding");
            return false;
        }
        this.dpi = flag;
        sLog.i("HiSight-M-EncoderVideo", "setVirtualDisplayDpi : " + this.dpi);
        return true;
    }

    /**
     * Sets the virtual display type flags; they must be positive and can
     * only be set before encoding starts.
     */
    @Override
    public final boolean setDisplayFlags(int type) {
        if (type <= 0) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : setVirtualDisplayType with illegal type : " + type);
            return false;
        } else if (mediaCodec != null && virtualDisplay != null) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : unable setVirtualDisplayType when encoding");
            return false;
        }

        this.virtualDisplayType = type;
        sLog.i("HiSight-M-EncoderVideo", "setVirtualDisplayType : "
                + this.virtualDisplayType);
        return true;
    }

    /**
     * Returns the current bitrate.
     */
    @Override
    public final int getCurrentBitrate() {
        sLog.i("HiSight-M-EncoderVideo", "getCurrVideoBitrate in, currBitrate is : "
                + MediaManager.formatBitrate(this.currBitrate));
        return currBitrate;
    }

    @Override
    public final int getMinBitrate() {
        // These bounds clamp roundBitrate and are checked again by updateBitrate and setMode.
        return minBitrate;
    }

    @Override
    public final int getMaxBitrate() {
        return maxBitrate;
    }

    @Override
    public final void setHighTemperature(boolean isHighTemp) {
        sLog.i("HiSight-M-EncoderVideo", "setVideoBitrateByTemperature in, HighTemperature "
                + isHighTemp);
        // With max 10,000,000, default 8,000,000 and current 9,500,000: max becomes 8,000,000,
        // 10,000,000 is saved, and the bitrate drops to 8,000,000. Turning it off restores
        // 10,000,000.
        if (isHighTemp) {
            // Saving only when the two differ keeps a repeated high-temperature call from
            // overwriting the saved maximum with the default.
            if (maxBitrate != defaultBitrate) {
                savedMaxBitrate = maxBitrate;
            }
            maxBitrate = defaultBitrate;
            if (currBitrate > defaultBitrate) {
                updateBitrate(defaultBitrate);
            }
        } else {
            maxBitrate = savedMaxBitrate;
        }
    }
    @Override
    public final boolean setSliceNum(int sliceNum) {
        sLog.i("HiSight-M-EncoderVideo", "setSliceNum in, sliceNum is " + sliceNum);
        // Allows 1 to 4 slices and needs a codec; only on success does the output path start
        // joining slices.
        if (sliceNum > 4 || sliceNum <= 0) {
            sLog.e("HiSight-M-EncoderVideo", "ERROR : setSliceNum in, but sliceNum is "
                    + sliceNum + ", illegal!");
            return false;
        }

        if (mediaCodec == null) {
            sLog.e("HiSight-M-EncoderVideo", "ERROR : setSliceNum fail, MediaCodec is null");
            return false;
        }

        try {
            Bundle params = new Bundle();
            params.putInt("vendor.hisi.SliceNum", sliceNum);
            mediaCodec.setParameters(params);
            sliceEnabled = true;
        } catch (IllegalStateException e) {
            sLog.e("HiSight-M-EncoderVideo", "ERROR : setSliceNum IllegalStateException : "
                    + e.toString());
            callback.onEncoderError();
            return false;
        }

        return true;
    }

    @Override
    public final void setMode(int bitrate) {
        // The new default must lie in the current range and be positive, and it only applies
        // before encoding, since prepare copies it into currBitrate.
        if (bitrate < minBitrate || bitrate > maxBitrate || bitrate <= 0) {
            return;
        }

        if (mediaCodec != null && virtualDisplay != null) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : unable setDefaultVideoBitrate when encoding");
            return;
        }

        bitrateOverridden = true;
        defaultBitrate = bitrate;

        sLog.i("HiSight-M-EncoderVideo", "setDefaultVideoBitrate in, currBitrate is : "
                + MediaManager.formatBitrate(defaultBitrate));
    }

    /**
     * Sets the min and max bitrate; requires 0 < min <= max. The value is
     * marked as user-set.
     */
    @Override
    public final void setBitrateRange(int min, int max) {

        // The new range is not checked against the current bitrate; only later changes are clamped
        // to it.
        if (min <= 0 || min > max) {
            return;
        }

        bitrateOverridden = true;
        minBitrate = min;
        maxBitrate = max;
        savedMaxBitrate = maxBitrate;

        sLog.i("HiSight-M-EncoderVideo", "setMinMaxVideoBitrate in, minVideoBitrate is : "
                + MediaManager.formatBitrate(minBitrate) + ", maxVideoBitrate is : "
                + MediaManager.formatBitrate(maxBitrate));

    }

    @Override
    public final void flush() {
        // Device type 7 gets a 5,000,000 default unless the caller set the bitrate; this value is
        // not checked against the range.
        if (mDeviceType == 7 && !bitrateOverridden) {
            defaultBitrate = 5000000;
        }
    }

    public static boolean isH265EncoderSupport() {
        sLog.i("HiSight-M-EncoderVideo", "isH265EncoderSupport in");

        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

        // Returns true at the first hardware encoder whose name contains "hevc", in any case.
        for (MediaCodecInfo info : codecList.getCodecInfos()) {

            String codecName = info.getName();
            if (info.isEncoder() && codecName.toLowerCase(Locale.ENGLISH).contains("hevc")
                    && info.isHardwareAccelerated()) {

                sLog.i("HiSight-M-EncoderVideo", "isH265EncoderSupport out, return true");
                return true;
            }
        }

        sLog.i("HiSight-M-EncoderVideo", "isH265EncoderSupport out, return false");
        return false;
    }

    public static boolean isFeatureSupported(String mimeType, String Feature) {
        sLog.i("HiSight-M-EncoderVideo", "isFeatureSupported in , MimeType is " + mimeType
                + ", Feature is " + Feature);
        // Creates a codec only to read its capabilities and always releases it in the finally
        // block, including on the early return.
        MediaCodec codec = null;
        boolean retBool = false;

        try {
            codec = MediaCodec.createEncoderByType(mimeType);
            MediaCodecInfo codecInfo = codec.getCodecInfo();
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo
                    .getCapabilitiesForType(mimeType);

            if (capabilities == null) {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : isFeatureSupported in, but capabilities is null");
                return false;
            }

            retBool = capabilities.isFeatureSupported(Feature);
            sLog.i("HiSight-M-EncoderVideo", "isFeatureSupported out, return " + retBool);
            return retBool;
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : isFeatureSupported Exception " + e.toString());
            retBool = false;
        } finally {
            if (codec != null) {
                codec.release();
            }
        }

        sLog.i("HiSight-M-EncoderVideo", "isFeatureSupported out, return " + retBool);
        return retBool;
    }

    /**
     * Returns the larger of the maximum supported width and height for AVC or HEVC, or -1 when the
     * codec or its capabilities are not available.
     */
    public static int getSupportedMaxResolutionSize(boolean forH265) {
        sLog.d("HiSight-M-EncoderVideo", "getSupportedMaxResolutionSize in");
        String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        if (forH265) {
            mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
        }

        int sideLengthMax = -1;
        MediaCodec codec = null;

        try {
            codec = MediaCodec.createEncoderByType(mimeType);
            MediaCodecInfo info = codec.getCodecInfo();
            MediaCodecInfo.CodecCapabilities capabilities = info
                    .getCapabilitiesForType(mimeType);

            if (capabilities == null) {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : getSupportedMaxResolutionSize, but capabilities is null");
                return -1;
            }

            MediaCodecInfo.VideoCapabilities videoCap = capabilities.getVideoCapabilities();
            if (videoCap == null) {
                return -1;
            }

            sLog.d("HiSight-M-EncoderVideo",
                    "getSupportedMaxResolutionSize, supported Heights: "
                            + videoCap.getSupportedHeights()
                            + ", supported Widths: "
                            + videoCap.getSupportedWidths());
            int maxSupportedHeight = videoCap.getSupportedHeights().getUpper();
            int maxSupportedWidth = videoCap.getSupportedWidths().getUpper();

            sideLengthMax = Math.max(maxSupportedHeight, maxSupportedWidth);
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : getSupportedMaxResolutionSize Exception : "
                            + e.toString());
            return -1;
        } finally {
            if (codec != null) {
                codec.release();
            }
        }

        sLog.d("HiSight-M-EncoderVideo", "getSupportedMaxResolutionSize out, sideLengthMax is "
                + sideLengthMax);
        return sideLengthMax;
    }

    /**
     * Reads the default display rotation through reflection; on failure currRotation keeps its old
     * value.
     */
    private void getCurrentRotation() {
        sLog.i("HiSight-M-EncoderVideo", "getCurrentRotation in");
        Object window = getWindowManagerService();
        if (window != null) {
            try {
                Class myClass = window.getClass();
                Method method = myClass.getMethod("getDefaultDisplayRotation");
                currRotation = (Integer) method.invoke(window);
                sLog.i("HiSight-M-EncoderVideo",
                        "getCurrentRotation invoke success, mCurrRotation is "
                                + currRotation);
            } catch (IllegalArgumentException | InvocationTargetException
                    | NoSuchMethodException | SecurityException
                    | IllegalAccessException | ExceptionInInitializerError e) {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : getCurrentRotation Exception " + e.toString());
            }
        }
    }

    /**
     * Gets the window manager binder through reflection and wraps it in its interface; returns
     * null when the binder is not an IBinder or a lookup fails.
     */
    private static Object getWindowManagerService() {
        try {
            sLog.d("HiSight-M-EncoderVideo", "getWindowManagerService in");
            Class<?> smClass = Class.forName("android.os.ServiceManager");
            Method method = smClass.getMethod("getService", String.class);
            Object retbinder = method.invoke(smClass, "window");
            if (retbinder instanceof IBinder) {
                Object window = null;
                IBinder binder = (IBinder) retbinder;

                Class<?> cStubClass = Class.forName("android.view.IWindowManager$Stub");
                method = cStubClass.getMethod("asInterface", IBinder.class);
                window = method.invoke(cStubClass, binder);
                return window;
            }
        } catch (IllegalArgumentException | InvocationTargetException
                | ClassNotFoundException | NoSuchMethodException
                | IllegalAccessException | ExceptionInInitializerError
                | SecurityException e) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : watchRotation Exception : " + e.toString());
        }
        return null;
    }

    private boolean watchRotation() {
        sLog.d("HiSight-M-EncoderVideo", "watchRotation in");
        Object window = getWindowManagerService();
        if (window != null) {
            try {
                Class myClass = window.getClass();
                Method method = myClass.getMethod("watchRotation",
                        rotationWatcher.getIRotationWatcherClass(), int.class);
                // Display 0 is watched, and rotation changes arrive in
                // rotationWatcher.onRotationChanged.
                method.invoke(window, rotationWatcher, 0); //当横竖屏变化时，会回调进来
                sLog.d("HiSight-M-EncoderVideo", "watchRotation invoke success!");
                return true;
            } catch (IllegalArgumentException | InvocationTargetException
                    | NoSuchMethodException | SecurityException
                    | IllegalAccessException | ExceptionInInitializerError e) {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : watchRotation Exception " + e.toString());
            }
        }
        return false;
    }

    /**
     * Undoes watchRotation with the same rotationWatcher object, which must be the instance that
     * was registered.
     */
    private boolean removeRotationWatcher() {
        sLog.d("HiSight-M-EncoderVideo", "removeRotationWatcher in");
        Object window = getWindowManagerService();
        if (window != null) {
            try {
                Class myClass = window.getClass();
                Method method = myClass.getMethod("removeRotationWatcher",
                        rotationWatcher.getIRotationWatcherClass());
                method.invoke(window, rotationWatcher);
                sLog.d("HiSight-M-EncoderVideo", "removeRotationWatcher invoke success!");
                return true;
            } catch (IllegalArgumentException | InvocationTargetException
                    | NoSuchMethodException | SecurityException
                    | IllegalAccessException | ExceptionInInitializerError e) {
                sLog.e("HiSight-M-EncoderVideo",
                        "ERROR : removeRotationWatcher Exception " + e.toString());
            }
        }
        return false;
    }

    /**
     * Compression needs all three checks: special mode, special platform, and window casting not
     * enabled.
     */
    private boolean needsResolutionCompress(){
        return UtilTools.isSpecialMode(mDeviceType, mDeviceSubType) && UtilTools.isSpecialPlatform() && !UtilTools.isWindowCastEnabled();
    }

    /**
     * Rounds the size down to even and, if it exceeds the codec's largest side, scales both sides
     * by the same ratio. 5120x2880 against 4096 gives a ratio of 1.25 and 4096x2304. It returns
     * false when nothing changed.
     */
    private boolean adjustResolution(MediaCodec mediaCodec){
        sLog.i("HiSight-M-EncoderVideo", "adjustResolution in");
        int videoHeight = mVideoHeight / 2 * 2;
        int videoWidth = mVideoWidth / 2 * 2;

        try {
            MediaCodecInfo codecInfo = mediaCodec.getCodecInfo();
            MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(mimeType);
            if(codecCapabilities == null){
                return false;
            }

            MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
            if(videoCapabilities == null){
                return false;
            }

            sLog.i("HiSight-M-EncoderVideo", "adjustResolution in, getSupportedHeights : " + videoCapabilities.getSupportedHeights()
                    + "adjustResolution in, getSupportedWidths : " + videoCapabilities.getSupportedWidths());

            int maxSupportedSize = Math.max(videoCapabilities.getSupportedHeights().getUpper(), videoCapabilities.getSupportedWidths().getUpper());
            if(videoHeight > maxSupportedSize || videoWidth > maxSupportedSize){
                sLog.i("HiSight-M-EncoderVideo", "adjustResolution in, reduce resolution");
                double ratio = (double)videoHeight / maxSupportedSize;
                ratio = Math.max(ratio, (double)videoWidth / maxSupportedSize);
                videoHeight = (int)(mVideoHeight / ratio) / 2 * 2;
                videoWidth = (int)(mVideoWidth / ratio) / 2 * 2;
            }

            // An unchanged size means a retry would fail the same way, so false makes the caller
            // report an error.
            if(videoHeight == mVideoHeight && videoWidth == mVideoWidth){
                sLog.e("HiSight-M-EncoderVideo", "ERROR : adjustResolution out, but resolution not changed ");
                return false;
            }
        }catch (IllegalStateException | IllegalArgumentException e){
            return false;
        }

        mVideoHeight = videoHeight;
        mVideoWidth = videoWidth;
        currHeight = mVideoHeight;
        currWidth = mVideoWidth;
        // The base size is stored the other way round in rotations 1 and 3, so later swaps in
        // updateStandardScreenResolution give back this size.
        if(currRotation == 0 || currRotation == 2) {
            initialHeight = mVideoHeight;
            initialWidth = mVideoWidth;
        } else {
            initialHeight = mVideoWidth;
            initialWidth = mVideoHeight;
        }
        sLog.i("HiSight-M-EncoderVideo", "adjustResolution out, mVideoWidth: "
                + mVideoWidth + ", mVideoHeight: " + mVideoHeight + ", mCurrentVideoWidth: "
                + currWidth + ", mCurrentVideoHeight: " + currHeight + ", mInitialVideoWidth: "
                + initialWidth + ", mInitialVideoHeight: " + initialHeight);
        return true;
    }

    /**
     * For type 7, the first frame ties its codec timestamp to elapsed realtime. With a first
     * timestamp of 5,000,000 at 100,000,000, a frame at 5,033,333 maps to 100,033,333. Calls
     * without BufferInfo return the candidate unchanged; other types return now.
     */
    private long computePresentationTime(long candidate, long now, MediaCodec.BufferInfo info) {
        if (mDeviceType == 7) {
            // Map encoder timestamps onto the elapsed realtime clock
            if ((firstFrameTimeUs < 0) && (info != null)) {
                firstFrameTimeUs = info.presentationTimeUs;
                firstFrameElapsedUs = (SystemClock.elapsedRealtimeNanos() / 1000);

                sLog.verbose("HiSight-M-EncoderVideo", "mFirstFrameTimeUs = " + firstFrameTimeUs
                        + ", mFirstFrameElapsedRealtimeUs = " + firstFrameElapsedUs);
            }

            if (info != null) {
                candidate = info.presentationTimeUs - firstFrameTimeUs + firstFrameElapsedUs;
                sLog.verbose("HiSight-M-EncoderVideo", "presentationOrRtpTimeUs = " + candidate);
            }
        } else {
            candidate = now;
        }

        return candidate;
    }

    /**
     * Both are cancelled and set to null, because a cancelled Timer cannot take new tasks; resume
     * creates fresh ones.
     */
    final void stopFrameStatisticsTimer() {
        sLog.d("HiSight-M-EncoderVideo", "stopFrameStatisticsTimer");
        if (frameStatsTimer != null) {
            frameStatsTimer.cancel();
            frameStatsTimer = null;
        }

        if (frameStatsTask != null) {
            frameStatsTask.cancel();
            frameStatsTask = null;
        }
    }

    /**
     * Only device types 7 and 8 with subtype 2562 and the desktop mode on take this path. It sets
     * the surface size through reflection, copies the density of display 0, and applies the
     * onSizeChanged override.
     */
    private void setVirtualDisplaySurfaceSize() {
        if ((mDeviceType != 7 && mDeviceType != 8)
                || mDeviceSubType != 2562
                || !UtilTools.isProductiveDesktopEnabled()) {
            return;
        }

        try {
            Class<?> pcClass = Class.forName("com.huawei.android.pc.HwPCManagerEx");
            Method setLayoutMethod = pcClass.getMethod("setLayoutParams", int.class, Bundle.class);
            Rect surfaceSize = new Rect(0, 0, mVideoWidth, mVideoHeight);
            Bundle bundle = new Bundle();
            bundle.putParcelable("virtual_display_surface", surfaceSize);
            // The surface uses the encoded size, while the display size may be overridden below.
            setLayoutMethod.invoke(null, 7, bundle);

            Object displayManager = mContext.getSystemService("display");
            if (displayManager instanceof DisplayManager) {
                DisplayManager manager = (DisplayManager) displayManager;
                Display display = manager.getDisplay(0);
                if (display != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    dpi = metrics.densityDpi;
                    if (screenWidthOverride != 0 && screenHeightOverride != 0) {
                        currWidth = screenWidthOverride;
                        currHeight = screenHeightOverride;
                    }
                }
            }
            sLog.i("HiSight-M-EncoderVideo", "virtual display surface size set ok"
                    + ", virtual display width = " + currWidth + ", height = " + currHeight
                    + ", dpi = " + dpi + ", name : " + virtualDisplayName);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException
    | IllegalAccessException | IllegalArgumentException | ExceptionInInitializerError
    | InvocationTargetException e) {
            sLog.e("HiSight-M-EncoderVideo", "setVirtualDisplaySurfaceSize exception");
        }
    }

    @Override
    public final void onProjectionModeChanged() {
        sLog.i("HiSight-M-EncoderVideo", "user switch pc cast mode!");
        if (callback != null) {
            callback.onSwitchModeNotify(getRemoteControlInfo());
        }
    }

    /**
     * Only positive sizes, and only before encoding, are kept; they take effect in prepare through
     * setVirtualDisplaySurfaceSize.
     */
    @Override
    public final void onSizeChanged(int width, int height) {
        sLog.i("HiSight-M-EncoderVideo", "set invalid screen"
                + " width : " + width + ", height : " + height);
        if (width <= 0 || height <= 0) {
            sLog.e("HiSight-M-EncoderVideo", "ERROR : set invalid screen size");
            return;
        }

        if (mediaCodec != null && virtualDisplay != null) {
            sLog.e("HiSight-M-EncoderVideo",
                    "ERROR : unable set screen width or height when encoding");
            return;
        }

        screenWidthOverride = width;
        screenHeightOverride = height;
    }

    @Override
    public final void onDisplayAttached() {
        sLog.i("HiSight-M-EncoderVideo", "pc dis play attch status change");
        if (callback != null) {
            callback.onPcDisplayStatusChanged(getRemoteControlInfo());
        }
    }
}
