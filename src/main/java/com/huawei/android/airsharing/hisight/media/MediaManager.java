/*
 * Runs one screen-casting media session. setup builds the media formats, a bitrate and frame-rate
 * manager, and a send queue with its frame sender for video, plus a second queue and sender for
 * audio when audio applies. start then creates and configures the video encoder, which feeds an
 * RTP packetizer on the video queue, and after that the audio encoder. play, pause and stop drive
 * these pieces in a fixed order; stop also drops them and zeroes the session key bytes. While
 * casting, peer actions, RTCP latency reports and channel callbacks change resolution and bitrate
 * through the single video encoder.
 */
package com.huawei.android.airsharing.hisight.media;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.DisplayMetrics;

import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.channel.AddressCallback;
import com.huawei.android.airsharing.hisight.channel.ChannelCallback;
import com.huawei.android.airsharing.hisight.channel.socket.FtSocket;
import com.huawei.android.airsharing.hisight.bitrate.BitrateFpsManager;
import com.huawei.android.airsharing.hisight.bitrate.HiSightSenderQueue;
import com.huawei.android.airsharing.hisight.bitrate.MetricsListener;
import com.huawei.android.airsharing.hisight.bitrate.RtpPacketizer;
import com.huawei.android.airsharing.hisight.bitrate.SenderQueue;
import com.huawei.android.airsharing.hisight.audio.encoder.AudioEncoder;
import com.huawei.android.airsharing.hisight.audio.encoder.AudioEncoderControl;
import com.huawei.android.airsharing.hisight.encoder.EncoderControl;
import com.huawei.android.airsharing.hisight.encoder.TvVideoEncoder;
import com.huawei.android.airsharing.hisight.encoder.VideoEncoder;
import com.huawei.android.airsharing.hisight.sender.FrameSender;
import com.huawei.android.airsharing.hisight.rtsp.control.RtcpController;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.reflect.ReflectDisplayManager;
import com.huawei.android.airsharing.reflect.SystemPropUtil;
import com.huawei.android.os.ServiceManagerEx;
import com.huawei.android.os.UserHandleEx;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaManager {
    /**
     * Read once when the class loads, so changing the property later only matters after a process
     * restart. It is one of three inputs that must all hold before handleCustomNegotiationParams
     * enables slice splicing.
     */
    private static final boolean sliceDebug = SystemPropUtil.getBoolean("debug.hisight.slice", true);

    private static final boolean padFpsOptimization = SystemPropUtil.getBoolean("debug.hisight.PadFpsOptimization", true);

    /**
     * Asks the encoder support code once, at class load, whether HEVC offers the named slice
     * feature. The answer gates slice splicing for device type 7 only.
     */
    private static final boolean hevcSliceSupported = VideoEncoder.isFeatureSupported("video/hevc", "vendor-hisi-slice-num");

    static Logger sLog = Logger.getInstance();

    private final Context mContext;

    private String mDeviceName;

    MediaEventListener mediaListener;

    CastMediaFormats mediaInfo;

    // HiSightVideoEncoder
    EncoderControl videoEncoder;

    // HiSightSender
    FrameSender vtpSender;

    // HiSightSenderQueue
    private HiSightSenderQueue senderQueue;

    // BitrateFpsManager
    private BitrateFpsManager bitrateFpsManager;

    // AudioHiSightVtpSender
    FrameSender audioVtpSender;

    private HiSightSenderQueue audioSenderQueue;

    // HiSightAudioEncoder
    private AudioEncoderControl audioEncoder;

    int mDeviceType;

    private int mDeviceSubType;

    private boolean supportAudio = true;

    /**
     * Copied from the session in setup and checked by getDisplayName, where the value 64 picks a
     * separate display name for device type 8.
     */
    private int mProjectionScene = 1;

    private HiSightDevice session;

    /**
     * Incremented on each start and passed to the new video encoder, so every encoder created by
     * this manager gets its own index; audioEncoderCount does the same for audio encoders.
     */
    private int encoderCount = 0;

    private int audioEncoderCount = 0;

    private int streamId;

    /**
     * Taken from the session in setup only when the session has a key, and handed to both RTP
     * packetizers in start. stop overwrites its contents with zeros.
     */
    private byte[] mSessionKeys;

    /**
     * Only stores the context and the listener, and leaves every media object null. The DftManager
     * argument is not kept. setup must run before start, because start returns false while
     * mediaInfo is still null.
     */
    public MediaManager(Context context, MediaEventListener mediaListener, DftManager dftManager) {
        sLog.i("HiSight-M-MediaManager", "MediaManager Constructor in");
        mediaInfo = null;
        this.bitrateFpsManager = null;
        this.senderQueue = null;
        this.vtpSender = null;
        this.videoEncoder = null;
        this.audioSenderQueue = null;
        this.audioVtpSender = null;
        this.audioEncoder = null;
        this.mContext = context;
        this.mediaListener = mediaListener;
        sLog.i("HiSight-M-MediaManager", "MediaManager Constructor out");
    }

    public final void setup(HiSightDevice session, ParamInfo paramInfo) {
        this.session = session;
        // The source type becomes the stream id that start passes to each RTP packetizer.
        this.streamId = paramInfo.getSourceType();
        if (session.getSessionKey() != null) {
            mSessionKeys = session.getSessionKey();
            sLog.d("HiSight-M-MediaManager", "mediaManager set session key");
        }
        String str = session.getRemoteIpAddress();
        this.mDeviceName = session.getDeviceName();
        this.mProjectionScene = session.getProjectionScene();
        this.mDeviceType = paramInfo.getDeviceType();
        this.mDeviceSubType = paramInfo.getDeviceSubtype();
        sLog.i("HiSight-M-MediaManager", "setupInSource in deviceType " + this.mDeviceType + ", client isSupportVtp "
                + paramInfo.isVtpSupported() + ", ProjectionScene is " + this.mProjectionScene);
        // Every size, rate, bitrate and codec setting that start applies comes from this object,
        // built from the negotiated parameters.
        this.mediaInfo = new CastMediaFormats(paramInfo, mContext);
        this.bitrateFpsManager = new BitrateFpsManager(mContext, str, this.mediaInfo.getVideoFps(), senderCallback, mDeviceType);
        this.bitrateFpsManager.setPingCallback(this.mediaListener);
        // The video queue gets the negotiated frame rate and fps scale, and it reports to the
        // bitrate manager's listener. VTP is enabled only when the peer supports it and FtSocket
        // also reports support.
        this.senderQueue = new SenderQueue(
                this.mediaInfo.getVideoFps(),
                this.bitrateFpsManager.getSenderQueueListener(),
                this.mediaInfo.getFpsScale(),
                true, (paramInfo.isVtpSupported() && FtSocket.supportVtp()));
        this.vtpSender = new FrameSender(this.senderQueue, true);
        // The audio queue and sender exist only when isAudioSupportedFor is true at this moment.
        // play and stop check the same condition later, so turning the supportAudio flag on after
        // setup makes play log errors and return false.
        if (isAudioSupportedFor(this.mDeviceType)) {
            // The audio queue gets fixed arguments, no metrics listener and a zero fps scale. It
            // uses VTP only when the negotiated VTP mode is 2.
            this.audioSenderQueue = new SenderQueue(48, null, 0.0F, false, paramInfo.getVtpMode() == 2);
            this.audioVtpSender = new FrameSender(this.audioSenderQueue, false);
        }
    }

    /**
     * The three listener fields are set while the object is constructed, before the constructor
     * body runs, and each one holds a reference back to this manager so its callbacks can reach
     * the encoder and the media listener.
     */
    private final MetricsListener senderCallback = new MediaMetricsListener(this);

    public final ChannelCallback getChannelListener() {
        return channelListener;
    }

    private final ChannelCallback channelListener = new MediaChannelCallback(this);

    /**
     * When audio applies, both the video and the audio channel must be open before the listener
     * is told. Otherwise the video channel alone is enough.
     */
    final void updateChannelState(boolean state, boolean supportAudio) {
        // The supportAudio parameter here is the audio channel state reported by the caller. It
        // hides the field of the same name, and the field is read only through
        // isAudioSupportedFor.
        sLog.i("HiSight-M-MediaManager", "onAllChannelCreated, video:" + state + ", audio:" + supportAudio);
        if (isAudioSupportedFor(mDeviceType)) {
            if (state && supportAudio) {
                mediaListener.onChannelsCreated();
            } else {
                sLog.i("HiSight-M-MediaManager", "Channels are not created, audio is not supported");
            }
        } else if (state) {
            mediaListener.onChannelsCreated();
        } else {
            sLog.i("HiSight-M-MediaManager", "Channels are not created, audio is not supported");
        }
    }

    /**
     * Sets the bitrate directly, without the min/max clamp that updateBitrateByRtcp applies. It
     * returns false until start has created an encoder, and again after stop has released it.
     */
    public final boolean updateVideoBitrate(int bitrate) {
        if (videoEncoder != null) {
            return videoEncoder.setVideoBitrate(bitrate);
        } else {
            sLog.e("HiSight-M-MediaManager", "ERROR : updateVideoBitrate in, HiSightVideoEncoder is null");
            return false;
        }
    }

    public final boolean updateDeltaBitrate(int bitrate) {
        if (videoEncoder != null) {
            return videoEncoder.setDeltaBitrate(bitrate);
        } else {
            sLog.e("HiSight-M-MediaManager", "ERROR : updateDeltaBitrate in, HiSightVideoEncoder is null");
            return false;
        }
    }

    public final boolean requestIdrFrame() {
        if (videoEncoder != null) {
            return videoEncoder.requestIdrFrame();
        } else {
            sLog.e("HiSight-M-MediaManager", "ERROR : requestIdrFrame in, HiSightVideoEncoder is null");
            return false;
        }
    }

    private final AddressCallback peerListener = new MediaAddressCallback(this);

    public final AddressCallback getPeerListener() {
        return peerListener;
    }

    public final boolean start() {
        // A null mediaInfo means setup has not run yet.
        if ((mediaInfo == null) || (mediaListener == null)) {
            sLog.e("HiSight-M-MediaManager", "ERROR : start in, CastMediaFormats or MediaListener is null");
            return false;
        }
        sLog.i("HiSight-M-MediaManager", "start in");
        long tick = System.currentTimeMillis();
        boolean result = true;
        // Sessions that do not use soft-bus transfer are treated as mDNS sockets by both
        // packetizers.
        boolean isMdnsSocket = !session.isSoftBusTransfer();
        RtpPacketizer rtpPacketizer =
                new RtpPacketizer(senderQueue, isMdnsSocket, streamId, mSessionKeys);
        // Device type 9 gets TvVideoEncoder and every other type gets VideoEncoder. Both are built
        // on the same packetizer, so encoded video lands in senderQueue.
        if (mDeviceType == 9){
            sLog.i("HiSight-M-MediaManager", "tv to phone, start TvVideoEncoder, type DEVICE_HISIGHT_SMART_SCREEN");
            this.videoEncoder =
                    new TvVideoEncoder(this.mContext, mDeviceType, mDeviceSubType, this.mediaListener, rtpPacketizer, encoderCount++);
        } else {
            this.videoEncoder =
                    new VideoEncoder(this.mContext, mDeviceType, mDeviceSubType, this.mediaListener, rtpPacketizer, encoderCount++);
        }
        int width = mediaInfo.getVideoWidth();
        int height = mediaInfo.getVideoHeight();
        // The setters are chained with &&, so after the first one fails, the later chained setters
        // are skipped. onSizeChanged, setBitrateRange and setMode run whether or not an earlier
        // setter failed.
        result = videoEncoder.setResolution(width, height, 0)
                && videoEncoder.setDpi(mediaInfo.getVirtualDisplayDpi());
        result = result && videoEncoder.setFrameRate(mediaInfo.getVideoFps());
        result = result && videoEncoder.setFpsScale(mediaInfo.getFpsScale());
        videoEncoder.onSizeChanged(mediaInfo.getScreenWidth(), mediaInfo.getScreenHeight());
        result = result && videoEncoder.setDisplayName(getDisplayName());
        // Display flag constants are looked up by name through reflection. Device type 4 asks for
        // an own-content-only virtual display, and every other type asks for a public presentation
        // display, with both flags OR-ed together.
        result = result
                && videoEncoder.setDisplayFlags(mDeviceType == 4 ? ReflectDisplayManager.getInt("VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY")
                        : ReflectDisplayManager.getInt("VIRTUAL_DISPLAY_FLAG_PUBLIC")
                                | ReflectDisplayManager.getInt("VIRTUAL_DISPLAY_FLAG_PRESENTATION"));
        videoEncoder.setBitrateRange(mediaInfo.getMinBitrate(), mediaInfo.getMaxBitrate());
        videoEncoder.setMode(mediaInfo.getSliceSize());
        result = result && videoEncoder.setCodecType(mediaInfo.getVideoCodecType());
        // When the check on the negotiated input buffer size is true, the encoder is flushed
        // before prepare.
        if (Utils.isIn24GHzBand(mediaInfo.getInputBufferSize())){
            videoEncoder.flush();
        }
        // prepare runs only if every chained setter succeeded, so a configuration failure never
        // reaches the encoder's prepare step.
        if (result){
            result = this.videoEncoder.prepare(mediaInfo);
        }
        if (result) {
            sLog.i("HiSight-M-MediaManager", "sendOrientationBroadcast in");
            Intent intent = new Intent("com.huawei.android.airsharing.action.VIRTUAL_DISPLAY_CREATED");
            intent.putExtra("targetDeviceName", mDeviceName);
            // Sent to all users, and only receivers that hold the named permission get it. The
            // extra carries the device name taken from the session.
            mContext.sendBroadcastAsUser(intent, UserHandleEx.ALL, "com.android.permission.airsharing_play_interface");
            sLog.i("HiSight-M-MediaManager", "sendOrientationBroadcast out");
            // Mode 1 is sent after a successful prepare, and stop sends mode 0 with the same
            // transaction code.
            setSurfaceFlingerMode(1, 10003);
        }
        // The audio encoder is built only after video succeeded, on its own packetizer over
        // audioSenderQueue, with the same stream id and session key as video.
        if ((result) && isAudioSupportedFor(mDeviceType)) {
            RtpPacketizer mAudioRtpPacketizer =
                    new RtpPacketizer(audioSenderQueue, isMdnsSocket, streamId, mSessionKeys);
            audioEncoder = new AudioEncoder(this.mContext, mDeviceType, mAudioRtpPacketizer, this.mediaListener, audioEncoderCount++);
        }
        tick = System.currentTimeMillis() - tick;
        sLog.i("HiSight-M-MediaManager", "start out, return " + result + ", cost " + tick + " ms");
        return result;
    }

    /**
     * Sends one integer to the SurfaceFlinger binder service as a raw transaction. If the service
     * is missing, the call only logs and returns. Remote errors are logged and never reach the
     * caller.
     */
    private static void setSurfaceFlingerMode(final int mode, final int code) {
        sLog.i("HiSight-M-MediaManager", "setInfoToSurfaceFlinger mode = " + mode);
        IBinder flinger = ServiceManagerEx.getService("SurfaceFlinger");
        if (flinger == null) {
            sLog.e("HiSight-M-MediaManager", "flinger is null");
            return;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            String token = "android.ui.ISurfaceComposer";
            // The interface token has to come first in the parcel so that the receiving service
            // can check the caller's interface before it reads the mode.
            data.writeInterfaceToken(token);
            data.writeInt(mode);
            // The flag value 0x01 is IBinder.FLAG_ONEWAY, so the call does not wait for the other
            // side, and the reply parcel stays empty.
            flinger.transact(code, data, reply, 0x01);
        } catch (RemoteException | IllegalArgumentException e) {
            sLog.e("HiSight-M-MediaManager", "setInfoToSurfaceFlinger: " + e.getMessage());
        } finally {
            // Both parcels are recycled in finally, so they go back to the pool even when transact
            // throws.
            reply.recycle();
            data.recycle();
        }
    }


    /**
     * Picks the virtual display name from the device type, the subtype and the projection scene.
     * For example, type 8 with subtype 2562 and the productive desktop disabled, in scene 64,
     * gives "CastLightDisplay"; in any other scene it gives "HiSightPCDisplay". requestImageFrame
     * reuses this name to refresh the view.
     */
    private String getDisplayName() {
        String display;
        switch (mDeviceType) {
            case 4:
                display = "HiSightDisplay";
                break;
            case 5:
            case 6:
                display = "HiSightPCDisplay";
                break;
            case 7:
                // Subtype 2562 uses the productivity desktop name only while UtilTools reports
                // that feature as enabled, and this is checked at call time.
                if (mDeviceSubType == 2562 && UtilTools.isProductiveDesktopEnabled()) {
                    display = "ProductivityDesktop";
                } else {
                    display = "CastPlusDisplay";
                }
                break;
            case 8:
                if (mDeviceSubType == 2562 && UtilTools.isProductiveDesktopEnabled()) {
                    display = "ProductivityDesktop";
                } else {
                    if (mProjectionScene == 64) {
                        display = "CastLightDisplay";
                    } else {
                        display = "HiSightPCDisplay";
                    }
                }
                break;
            default:
                display = "HiSightDefaultDisplay";
                break;
        }
        return display;
    }

    /**
     * The video encoder result and the audio suspend result are combined, so either failure makes
     * the return false. The bitrate manager is paused in every case.
     */
    public final boolean pause() {
        boolean result = true;
        sLog.i("HiSight-M-MediaManager", "pause in");
        if (videoEncoder != null) {
            result = videoEncoder.pause();
        } else {
            sLog.e("HiSight-M-MediaManager", "ERROR : pause in, HiSightVideoEncoder is null");
            result = false;
        }
        if (audioEncoder != null) {
            result &= audioEncoder.suspend();
        }
        bitrateFpsManager.pause();
        sLog.i("HiSight-M-MediaManager", "pause out, return " + result);
        return result;
    }

    /**
     * Stops both senders but keeps their objects, unlike stop. It reports false whenever either
     * sender is missing, and that includes sessions with no audio.
     */
    public final boolean stopVtp() {
        boolean result = true;
        sLog.i("HiSight-M-MediaManager", "stopVtp in");
        if (vtpSender != null) {
            vtpSender.stopSend();
        } else {
            sLog.e("HiSight-M-MediaManager", "ERROR : stopVtp in, HiSightVtpSender is null");
            result = false;
        }
        if (audioVtpSender != null) {
            audioVtpSender.stopSend();
        } else {
            sLog.e("HiSight-M-MediaManager", "ERROR : stopVtp in, AudioHiSightVtpSender is null");
            result = false;
        }
        return result;
    }

    /**
     * The order is bitrate manager, then audio queue, encoder and sender, then video queue,
     * encoder and sender. Each queue is cleared before its encoder resumes, so frames left from
     * before a pause are discarded rather than sent.
     */
    public final boolean play() {
        sLog.i("HiSight-M-MediaManager", "play in");
        boolean result = true;

        bitrateFpsManager.play();

        if (isAudioSupportedFor(mDeviceType)) {
            if (audioSenderQueue != null) {
                audioSenderQueue.clear();
            } else {
                sLog.e("HiSight-M-MediaManager", "ERROR : play in, mAudioSenderQueue is null");
                result = false;
            }
            if (audioEncoder != null) {
                audioEncoder.resume();
            } else {
                sLog.e("HiSight-M-MediaManager", "ERROR : play in, mAudioEncoder is null");
            }
            // The audio sender starts only if the audio queue existed. A missing audio encoder is
            // only logged, and does not block the sender.
            if ((audioVtpSender != null) && result) {
                audioVtpSender.startSend();
            } else {
                sLog.e("HiSight-M-MediaManager", "ERROR : play in, mAudioHiSightSender is null");
                result = false;
            }
        }

        if (senderQueue != null) {
            senderQueue.clear();
        } else {
            sLog.e("HiSight-M-MediaManager", "ERROR : play in, HiSightSenderQueue is null");
            result = false;
        }

        // Once result is false from an audio step or a missing queue, the video encoder's play is
        // skipped and so is the video sender start below. An audio problem therefore keeps video
        // from starting.
        if (videoEncoder != null) {
            result = result && videoEncoder.play();
        } else {
            sLog.e("HiSight-M-MediaManager", "ERROR : play in, HiSightVideoEncoder is null");
            result = false;
        }

        if ((vtpSender != null) && result) {
            vtpSender.startSend();
        } else {
            sLog.e("HiSight-M-MediaManager", "ERROR : play in, HiSightSender is null");
            result = false;
        }
        sLog.i("HiSight-M-MediaManager", "play out, return " + result);
        return result;
    }

    public static boolean appendWindowInfo(byte[] data, int length, long pts) {
        sLog.d("HiSight-M-MediaManager", "appendWindowInfo in, data is " + Arrays.toString(data)
            + ", len is " + length + ", ts is " + pts);
        return false;
    }

    /**
     * Releases and clears the encoders, senders, queues and bitrate manager. Any part that is
     * missing is logged, and the return becomes false. Because the queues and the bitrate manager
     * are cleared, setup must run again before another start.
     */
    public final boolean stop() {
        boolean result = true;
        sLog.i("HiSight-M-MediaManager", "stop in");
        if (videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        } else {
            sLog.e("HiSight-M-MediaManager", "ERROR : stop in, HiSightVideoEncoder is null");
            result = false;
        }
        if (vtpSender != null) {
            vtpSender.stopSend();
        } else {
            sLog.e("HiSight-M-MediaManager", "ERROR : stop in, HiSightSender is null");
            result = false;
        }
        if (senderQueue != null) {
            senderQueue.stop();
            senderQueue = null;
        } else {
            sLog.e("HiSight-M-MediaManager", "ERROR : stop in, HiSightSenderQueue is null");
            result = false;
        }

        // The audio objects are torn down only when audio applies now, so the result depends on
        // the supportAudio flag still matching its value at setup.
        if(isAudioSupportedFor(mDeviceType)) {
            if (audioEncoder != null) {
                audioEncoder.release();
                audioEncoder = null;
            } else {
                sLog.e("HiSight-M-MediaManager", "ERROR : stop in, HiSightAudioEncoder is null");
                result = false;
            }
            if (audioVtpSender != null) {
                audioVtpSender.stopSend();
                audioVtpSender = null;
            } else {
                sLog.e("HiSight-M-MediaManager", "ERROR : stop in, mAudioHiSightSender is null");
                result = false;
            }
            if (audioSenderQueue != null) {
                audioSenderQueue.stop();
                audioSenderQueue = null;
            } else {
                sLog.e("HiSight-M-MediaManager", "ERROR : stop in, mAudioSenderQueue is null");
                result = false;
            }
        }

        // The senders are cleared again here, so they are dropped even when the audio branch above
        // was skipped.
        vtpSender = null;
        audioVtpSender = null;

        if (bitrateFpsManager != null) {
            bitrateFpsManager.stop();
            bitrateFpsManager = null;
        } else {
            sLog.e("HiSight-M-MediaManager", "ERROR : stop in, BitrateFpsManager is null");
            result = false;
        }

        // The key bytes are overwritten in place by copying a freshly allocated array of the same
        // length over them, and the array reference itself is kept.
        if (mSessionKeys != null) {
            byte[] nullKeys = new byte[mSessionKeys.length];
            System.arraycopy(nullKeys, 0, mSessionKeys, 0, mSessionKeys.length);
            sLog.d("HiSight-M-MediaManager", "when stop mediaManager, set session key null");
        }

        // Resets the SurfaceFlinger mode that start set to 1 after a successful prepare. This runs
        // even when parts of the teardown above failed.
        setSurfaceFlingerMode(0, 10003);
        sLog.i("HiSight-M-MediaManager", "stop out, return " + result);
        return result;
    }

    /**
     * Returns 0 when no encoder exists, which also applies before start and after stop.
     */
    final int getCurrentBitrate() {
        int bitrate = 0;
        if (videoEncoder != null) {
            bitrate = videoEncoder.getCurrentBitrate();
        }
        return bitrate;
    }

    /**
     * Scales the current bitrate by how high the reported latency is, keeps it inside the
     * encoder's range, and applies it through updateVideoBitrate only when the value changed. A
     * latency of zero or less is logged and ignored.
     */
    public final void updateBitrateByRtcp(long latency) {
        sLog.d("HiSight-RTCP", "updateBitrateEx by RTCP in");
        if (latency <= 0){
            sLog.e("HiSight-RTCP", "ERROR : updateVideoBitrate by RTCP, recv latency is " + latency);
            return;
        }
        // The two scale-ups cannot both apply. For example, at 10,000,000 bps a latency of 150 ms
        // gives 6,000,000, a latency of 10 ms gives 11,000,000, and any latency from 20 to 100 ms
        // leaves the bitrate as it is.
        double coefficient = 0;
        int currentBitrate = getCurrentBitrate();
        int newBitrate = currentBitrate;

        RtcpController.getMaxSampleWindow();
        if (latency > 100) { // if Latency > 100(ms), set coefficient 0.6
            coefficient = 0.6;
            newBitrate = (int) (currentBitrate * coefficient);
        }

        RtcpController.getMinSampleCount();
        if (latency < 20) { // if latency < 20(ms), set coefficient 1.1
            coefficient = 1.1;
            newBitrate = (int) (newBitrate * coefficient);
        }

        if (videoEncoder == null) {
            sLog.e("HiSight-RTCP", "ERROR : updateVideoBitrate by RTCP, VideoEncoder is null!");
            return;
        }
        
        // limit bitrate range
        int maxBitrate = videoEncoder.getMaxBitrate();
        int minBitrate = videoEncoder.getMinBitrate();
        // The clamp works after scaling. For example, with a minimum of 2,000,000 a scaled value
        // of 1,200,000 becomes 2,000,000, and with no change from the current bitrate no update is
        // sent.
        if (newBitrate < minBitrate) {
            newBitrate = minBitrate;
        }
        if (newBitrate > maxBitrate) {
            newBitrate = maxBitrate;
        }

        sLog.d("HiSight-RTCP", "updateVideoBitrate by RTCP, type " + mDeviceType +
            ", Latency " + latency + ", BitRate from " + currentBitrate + ", to " + newBitrate);
        if (currentBitrate != newBitrate) {
            updateVideoBitrate(newBitrate);
        }
    }

    /**
     * Needs all three keys, because getInt throws JSONException when one is missing, and that
     * exception is only logged. The window mode is passed to the encoder without being checked.
     */
    public final void resizeSourceDisplay(JSONObject jsonObject) {
        sLog.i("HiSight-M-MediaManager", "resizeSourceDisplay in");
        if (jsonObject == null) {
            sLog.e("HiSight-M-MediaManager", "ERROR : resizeSourceDisplay in, but param is illegal");
            return;
        }

        try {
            int multiWindowMode = jsonObject.getInt("MultiWindowMode");
            int displayHeight = jsonObject.getInt("DisplayHeight");
            final int displayWidth = jsonObject.getInt("DisplayWidth");

            sLog.i("HiSight-M-MediaManager", "resizeSourceDisplay multiWindowMode: " + multiWindowMode
                    + ", displayHeight: " + displayHeight + ", displayWidth: " + displayWidth);

            if (displayWidth <= 0 || displayHeight <= 0) {
                sLog.e("HiSight-M-MediaManager", "ERROR : resizeSourceDisplay in, but display size is illegal");
                return;
            }

            if (videoEncoder != null) {
                videoEncoder.setResolution(displayWidth, displayHeight, multiWindowMode);
            } else {
                sLog.e("HiSight-M-MediaManager", "ERROR : resizeSourceDisplay in, but VideoEncoder is null");
            }
        } catch (JSONException e) {
            sLog.e("HiSight-M-MediaManager", "ERROR : resizeSourceDisplay, JSONException : " + e.toString());
        }
    }

    /**
     * Divides by one million and prints one decimal with an English locale, so the decimal
     * separator is always a dot. For example, 2,560,000 gives "2.6Mbps".
     */
    public static String formatBitrate(int bitrate) {
        double temp = Integer.valueOf(bitrate).doubleValue() / 1000000;
        return String.format(Locale.ENGLISH, "%.1f", temp) + "Mbps";
    }

    /**
     * Dispatches by action id, and each handler parses the action as JSON and acts only if its
     * EVENT field matches the name that handler expects. An unknown id, or a null or empty action,
     * does nothing.
     */
    public final void onPeerAction(int id, String action) {
        sLog.i("HiSight-M-MediaManager", "recvActionFromPeers in, str is " + action);
        if ((action == null) || ("".equals(action))) {
            return;
        }

        switch (id) {
            case 10005:
                solveChangeResolutionWhenPlaying(action);
                break;
            case 10006:
                changeResolutionWhenPlayingByRate(action);
                break;
            case 10007:
                changeBitrateWhenPlaying(action);
                break;
            case 10008:
                changeBitrateWhenPlayingByRate(action);
                break;
            case 10009:
                enableAutoRotation(action);
                break;
            case 10010:
                requestImageFrame(action);
                break;
            default:
                break;
        }
    }

    private void solveChangeResolutionWhenPlaying(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String event = jsonObject.getString("EVENT");
            if (event.equals("CHANGE_RESOLUTION_WHILE_PLAYING")) {
                int resolutionWidth = jsonObject.getInt("RESOLUTION_WIDTH");
                int resolutionHeight = jsonObject.getInt("RESOLUTION_HEIGHT");
                // optInt gives 0 when WINDOW_MODE is missing, so the default window mode is 0.
                int windowMode = jsonObject.optInt("WINDOW_MODE");

                if (resolutionWidth <= 0 || resolutionHeight <= 0) {
                    sLog.e("HiSight-M-MediaManager", "ERROR : solveChangeResolutionWhenPlaying, resolution is illegal");
                    return;
                }

                if (videoEncoder != null) {
                    videoEncoder.setResolution(resolutionWidth, resolutionHeight, windowMode);
                }
            }
        } catch (JSONException e) {
            sLog.e("HiSight-M-MediaManager", "ERROR : solveChangeResolutionWhenPlaying, JSONException : " + e.toString());
        }
    }

    /**
     * Only a positive rate is passed on. The encoder applies it to the resolution, and the rate
     * itself is not clamped here.
     */
    private void changeResolutionWhenPlayingByRate(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String event = jsonObject.getString("EVENT");
            if (event.equals("CHANGE_RESOLUTION_WHILE_PLAYING_BYRATE")) {
                double rate = jsonObject.getDouble("RESOLUTION_RATE");
                if (rate > 0 && videoEncoder != null) {
                    videoEncoder.setResolutionRate(rate);
                }
            }
        } catch (JSONException e) {
            sLog.e("HiSight-M-MediaManager", "ERROR : changeResolutionWhenPlayingByRate, JSONException : " + e.toString());
        }
    }

    private void changeBitrateWhenPlaying(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String event = jsonObject.getString("EVENT");
            if (event.equals("CHANGE_BITRATE_WHILE_PLAYING")) {
                int currentBitrate = jsonObject.getInt("CURRENT_BITRATE");
                int minBitrate = jsonObject.getInt("MIN_BITRATE");
                int maxBitrate = jsonObject.getInt("MAX_BITRATE");

                // The new range and bitrate are used only if min ≤ current ≤ max and min is
                // positive. The range is set before the bitrate, and any other input is ignored
                // without a log.
                if (minBitrate <= currentBitrate && currentBitrate <= maxBitrate) {
                    if (minBitrate > 0 && videoEncoder != null) {
                        videoEncoder.setBitrateRange(minBitrate, maxBitrate);
                        videoEncoder.setVideoBitrate(currentBitrate);
                    }
                }
            }
        } catch (JSONException e) {
            sLog.e("HiSight-M-MediaManager", "ERROR : changeBitrateWhenPlaying, JSONException : " + e.toString());
        }
    }

    /**
     * Scales the encoder's current, minimum and maximum bitrates by the same factor. Each scaled
     * value is cut to an int, and the results must pass the same range check as an absolute
     * change.
     */
    private void changeBitrateWhenPlayingByRate(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String event = jsonObject.getString("EVENT");
            if (event.equals("CHANGE_BITRATE_WHILE_PLAYING_BYRATE")) {
                double rate = jsonObject.getDouble("BITRATE_RATE");
                if (rate > 0){
                    if (videoEncoder != null) {
                        // For example, rate 0.5 with current 8,000,000, min 2,000,000 and max
                        // 12,000,000 sets the range to 1,000,000–6,000,000 and the bitrate to
                        // 4,000,000.
                        int currentBitrate = (int) (videoEncoder.getCurrentBitrate() * rate);
                        int minBitrate = (int) (videoEncoder.getMinBitrate() * rate);
                        int maxBitrate = (int) (rate * videoEncoder.getMaxBitrate());

                        if (minBitrate <= currentBitrate && currentBitrate <= maxBitrate) {
                            if (minBitrate > 0){
                                videoEncoder.setBitrateRange(minBitrate, maxBitrate);
                                videoEncoder.setVideoBitrate(currentBitrate);
                            }
                        }
                    }
                }
            }
        } catch (final JSONException e) {
            sLog.e("HiSight-M-MediaManager", "ERROR : changeBitrateWhenPlayingByRate, JSONException : " + e.toString());
        }
    }

    private void enableAutoRotation(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String event = jsonObject.getString("EVENT");
            if (event.equals("USE_SOURCE_RESOLUTION")) {
                int windowMode = jsonObject.optInt("WINDOW_MODE");
                if (videoEncoder != null) {
                    // Uses the real display size and the current rotation. For example, a reported
                    // width of 2340 and height of 1080 at rotation 1 becomes setResolution(1080,
                    // 2340).
                    DisplayMetrics metrics = Utils.getRealDisplayMetrics(mContext);

                    // rotated by 90 or 270 degrees: swap width and height
                    if (Utils.getDisplayRotation(mContext) == 1 || Utils.getDisplayRotation(mContext) == 3) {
                        videoEncoder.setResolution(metrics.heightPixels,
                                metrics.widthPixels, windowMode);
                    } else {
                        videoEncoder.setResolution(metrics.widthPixels,
                                metrics.heightPixels, windowMode);
                    }
                }
            }
        } catch (JSONException e) {
            sLog.e("HiSight-M-MediaManager", "ERROR : enableAutoRotation, JSONException : " + e.toString());
        }
    }

    /**
     * Asks UtilTools to refresh the view of the virtual display named by getDisplayName, so the
     * name used here must be the same one start gave the display.
     */
    private void requestImageFrame(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String event = jsonObject.getString("EVENT");
            if (event.equals("REQUEST_VIDEO_FRAME")) {
                UtilTools.refreshPhoneView(mContext, getDisplayName());
            }
        } catch (final JSONException e) {
            sLog.e("HiSight-M-MediaManager", "ERROR : requestVideoFrame, JSONException : " + e.toString());
        }
    }

    /**
     * Answers the peer's custom parameters with a fixed JSON set of nine keys. Only
     * slice_num_splice, none_slice and pad_fps_optimization can vary. A null input returns null,
     * and a parse failure still returns the JSON with default values.
     */
    public static String handleCustomNegotiationParams(String mediaParams, int deviceType) {
        sLog.i("HiSight-M-MediaManager", "handleCustomNegotiationParams in, mediaParams is " + mediaParams + ", deviceType is " + deviceType);
        String param = null;

        if (mediaParams == null) {
            sLog.e("HiSight-M-MediaManager", "handleCustomNegotiationParams mediaParams is null");
            return param;
        }

        // Defaults are no splicing, no pad optimisation and none_slice true. If the input JSON
        // fails to parse, the line that derives none_slice is never reached, so these defaults go
        // out.
        boolean is_slice_num_splice = false;
        boolean isPadOptFps = false;
        boolean none_slice = true;

        try {
            JSONObject json = new JSONObject(mediaParams);
            // Splicing is enabled only for device type 7, and only when the debug property, the
            // peer's slice_num_splice value and HEVC slice support all agree. For example, if the
            // peer sends true but HEVC slicing is unsupported, the reply carries false.
            if (deviceType == 7) {
                is_slice_num_splice =
                        sliceDebug
                                && json.has("slice_num_splice")
                                && json.getBoolean("slice_num_splice")
                                && hevcSliceSupported;
            }

            // none_slice is always the opposite of the splicing decision.
            none_slice = !is_slice_num_splice;

            // Pad fps optimisation is offered only to device types 5 and 8, and only when the peer
            // asked for it and the debug property allows it.
            if (deviceType == 5
                    || deviceType == 8) {
                isPadOptFps =
                        padFpsOptimization
                                && json.has("pad_fps_optimization")
                                && json.getBoolean("pad_fps_optimization");
            }
        } catch (JSONException e) {
            sLog.e("HiSight-M-MediaManager", "ERROR : handleCustomNegotiationParams, JSONException : " + e.toString());
        }

        JSONObject object = new JSONObject();
        try {
            object.put("slice_num_splice", is_slice_num_splice);
            object.put("slice_num_advance", false);
            object.put("max_inputbuffer_size_slice_num", 1);
            object.put("slice_size_splice", false);
            object.put("slice_size_advance", false);
            object.put("max_inputbuffer_size_slice_size", 1);
            object.put("none_slice", none_slice);
            object.put("pad_fps_optimization", isPadOptFps);
            object.put("support_dynamic_resolution", true);
        } catch (JSONException e) {
            sLog.e("HiSight-M-MediaManager", "ERROR : handleCustomNegotiationParams, JSONException is : " + e.toString());
        }

        param = object.toString();
        sLog.i("HiSight-M-MediaManager", "handleCustomNegotiationParams out, return " + param);
        return param;
    }

    /**
     * Acts only for device subtype 2562. The mode value is logged but not passed to the encoder.
     */
    public final void pcProjectionModeChanged(int projectionMode) {
        sLog.i("HiSight-M-MediaManager", "pcProjectionModeChanged in, status is " + projectionMode);
        if (mDeviceSubType == 2562 && videoEncoder != null) {
            videoEncoder.onProjectionModeChanged();
        }
    }

    public final void pcDisplayAttachedStatus() {
        sLog.i("HiSight-M-MediaManager", "pcDisplayAttachedStatus in");
        if (mDeviceSubType == 2562 && videoEncoder != null) {
            videoEncoder.onDisplayAttached();
        }
    }

    /**
     * Read only through isAudioSupportedFor, so a change affects the next call of setup, start,
     * play or stop that checks audio. It does not touch objects that already exist.
     */
    public final void setSupportAudio(boolean supportAudio) {
        sLog.i("HiSight-M-MediaManager", "setSupportAudio in, isSupportAudio: " + supportAudio);
        this.supportAudio = supportAudio;
    }

    /**
     * True only for device type 7 while the supportAudio flag is set. Since the flag starts true,
     * type 7 has audio unless setSupportAudio(false) is called.
     */
    public final boolean isAudioSupportedFor(int deviceType) {
        return deviceType == 7 && this.supportAudio;
    }

}
