/*
 * Runs one screen-projection session to a peer device as a tree of states: disconnected,
 * connecting, connected and disconnecting sit under a root state, and app-stream, playing and
 * paused sit under connected. Public calls check the current state on the caller's thread and then
 * post a message that the state classes handle on the session looper, so a true result only means
 * the request was accepted and queued. The constructor builds the connection, channel, media,
 * remote-control, RTSP and player-control helpers, each with a listener bound to this session, and
 * registers two secure-settings observers that destroy later unregisters. The session also builds
 * the RTSP parameter offer from display size, encoder support and a feature set, turns internal
 * state codes into device status callbacks, and reports connection results and Wi-Fi channel
 * diagnostics.
 */
package com.huawei.android.airsharing.hisight;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.huawei.android.airsharing.api.AppPlayerListener;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ERepeatMode;
import com.huawei.android.airsharing.api.MessageListener;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.PlayerCapability;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.dft.ReporterUtil;
import com.huawei.android.airsharing.dft.SessionInfo2;
import com.huawei.android.airsharing.hisight.channel.ChannelManager;
import com.huawei.android.airsharing.hisight.channel.socket.FtSocket;
import com.huawei.android.airsharing.hisight.connection.ConnectionManager;
import com.huawei.android.airsharing.hisight.discovery.Discovery;
import com.huawei.android.airsharing.hisight.media.CastMediaFormats;
import com.huawei.android.airsharing.hisight.media.MediaManager;
import com.huawei.android.airsharing.hisight.encoder.VideoEncoder;
import com.huawei.android.airsharing.hisight.playercontrol.PlayerControlServer;
import com.huawei.android.airsharing.hisight.remotecontrol.RemoteControlServer;
import com.huawei.android.airsharing.hisight.rtsp.control.RtcpController;
import com.huawei.android.airsharing.hisight.rtsp.control.RtspController;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.hisight.statemachine.State;
import com.huawei.android.airsharing.hisight.statemachine.StateMachine;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.fsm.HwFoldScreenManagerEx;
import com.huawei.android.net.wifi.WifiManagerCommonEx;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class HiSightSession extends StateMachine {
    /**
     * Read once when the class loads. It decides whether initRtspParamInfo offers codec 2 with the
     * H.265 size limit or codec 1 with the H.264 size limit.
     */
    static boolean h265EncoderSupport = VideoEncoder.isH265EncoderSupport();

    enum ModuleState {
        STATE_IDLE,
        STATE_STARTING,
        STATE_START_SUCCESS,
        STATE_START_FAILED
    }

    /**
     * Message codes handled by the state classes. getWhatName and getCastMessageName turn them
     * into log names, so a code with no case in either switch is logged as "unknown" followed by
     * its number.
     */
    static final int MSG_AUTH_CODE_RESULT = 20;
    static final int MSG_AUTH_FAILED = 23;
    static final int MSG_AUTH_SUCCESS = 22;
    static final int MSG_CAST_NEXT = 58;
    static final int MSG_CAST_PAUSE = 52;
    public static final int MSG_CAST_PLAY = 50;
    static final int MSG_CAST_PLAY_MEDIA_ITEM = 60;
    static final int MSG_CAST_PREVIOUS = 57;
    static final int MSG_CAST_RESUME = 53;
    static final int MSG_CAST_SEEK = 55;
    static final int MSG_CAST_SET_REPEAT_MODE = 59;
    static final int MSG_CAST_SET_VOLUME = 56;
    static final int MSG_CAST_SET_VOLUME_MUTE = 61;
    static final int MSG_CAST_STOP = 51;
    static final int MSG_CAST_UPDATE_PLAY_INFO = 62;
    static final int MSG_CAST_UPDATE_SOURCE = 64;
    static final int MSG_CONNECT = 1;
    static final int MSG_CONNECT_TIMEOUT = 15;
    static final int MSG_DISCONNECT = 14;
    static final int MSG_DISCONNECT_COMPLETED = 65;
    static final int MSG_DISCONNECT_TIMEOUT = 66;
    static final int MSG_DISCOVERY_RETRY = 24;
    static final int MSG_KIT_AUTH_CONTINUE = 63;
    static final int MSG_MEDIA_RECV_ACTION_FROM_PEERS = 29;
    static final int MSG_PAUSE = 8;
    static final int MSG_PAUSE_REQ = 12;
    static final int MSG_PAUSE_RSP = 13;
    static final int MSG_PC_DISPLAY_STATUS_CHANGED = 31;
    static final int MSG_PC_PROJECTION_MODE_CHANGED = 30;
    static final int MSG_PEER_RENDER_READY = 6;
    static final int MSG_PLAY = 7;
    static final int MSG_PLAY_REQ = 10;
    static final int MSG_PLAY_RSP = 11;
    static final int MSG_PROCESS_TRIGGER_REQ = 17;
    static final int MSG_RESIZE_SOURCE_DISPLAY = 28;
    static final int MSG_SETUP = 2;
    private static final int MSG_SETUP_DONE = 5;
    static final int MSG_SETUP_FAILED = 4;
    static final int MSG_SETUP_SUCCESS = 3;
    static final int MSG_START_DISCOVERY = 18;
    static final int MSG_STOP_DISCOVERY = 19;
    /**
     * Codes passed to notifyStateChanged. They lie above every message code. Each one maps to a
     * device status except STATE_DISCONNECTING, which only updates mState.
     */
    private static final int STATE_CONNECTED = 102;
    private static final int STATE_CONNECTING = 101;
    private static final int STATE_DISCONNECTED = 100;
    private static final int STATE_DISCONNECTING = 105;
    private static final int STATE_PAUSED = 104;
    private static final int STATE_PLAYING = 103;
    /**
     * One logger shared by every session. Each line is tagged "HiSight-HiSightSession".
     */
    static Logger sLog = Logger.getInstance();
    private final ContentObserver mPcDisplayObserver;
    private final ContentObserver mProjModeObserver;
    /**
     * The last code accepted by notifyStateChanged. It starts as STATE_DISCONNECTED, so a first
     * DISCONNECTED notification is dropped as a repeat and never reaches the manager.
     */
    private int mState = STATE_DISCONNECTED;
    /**
     * Root of the state tree built in the constructor. Every other state is added under it, either
     * directly or through the connected state.
     */
    private State mRootState = new DefaultState(this, (byte) 0);
    State mPausedState = new PausedState(this, (byte) 0);
    State mDisconnectingState = new DisconnectingState(this, (byte) 0);
    /**
     * The last status passed to notifyDeviceStatus. It stays null until the first notification and
     * is returned as-is by getDevStatus.
     */
    private HiSightManager.EhiSightDevStatus mDevStatus = null;
    private final int mSessionId;
    /**
     * Read once when the class loads. A positive value makes initRtspParamInfo re-read the real
     * display metrics on every call rather than using the ones cached in the constructor.
     */
    static final int mDisplayMode = HwFoldScreenManagerEx.getDisplayMode();
    /**
     * The Wi-Fi channel fields below use -1 for "not reported yet". They are filled by type-1
     * messages in inputJsonDataForCast and keep their values across later messages.
     */
    private int mLocalWiFiDirectChannel = -1;
    private int mLocalWiFiStaChannel = -1;
    private int mLocalSupportDBDC = -1;
    private int mRemoteWiFiDirectChannel = -1;
    private int mRemoteWiFiStaChannel = -1;
    private int mRemoteSupportDBAC = -1;
    private int mRemoteSupportDBDC = -1;
    private int mRemoteSupportCSA = -1;
    /**
     * Largest supported encode size for H.264 (false) and H.265 (true). Only the one matching
     * h265EncoderSupport is sent, in the reservedInt1 field of the parameter offer.
     */
    static final int h264Profile = VideoEncoder.getSupportedMaxResolutionSize(false);
    static final int h265Profile = VideoEncoder.getSupportedMaxResolutionSize(true);
    HiSightDeviceManager mDeviceManager;
    ConnectionManager mCommonManager;
    ChannelManager mChannelManager;
    HiSightDevice activeDevice;
    MediaManager mMediaManager;
    Context mContext;
    RtspController mRtspServer;
    RtcpController mRtspClient;
    State mInitState = new DisconnectedState(this, (byte) 0);
    State mSetupState = new ConnectingState(this, (byte) 0);
    private State mConnectedState = new ConnectedState(this);
    State mPlayingState = new PlayingState(this, (byte) 0);
    State mStreamingState = new AppStreamState(this);
    Discovery mMediaServer;
    CastMediaFormats mSurfaceServer;
    RemoteControlServer mRemoteControlServer;
    String remoteDeviceName;
    String localDeviceId;
    String localDeviceName;
    boolean mAutoReconnect = true;
    /**
     * Incremented before each start request in startDiscovery. The new count travels as the
     * argument of MSG_START_DISCOVERY.
     */
    int mDiscoveryRetryCount = 0;
    /**
     * Process id given at construction. When it equals this process's own id, the session
     * initialises the shared ConnectionManager in the constructor and de-initialises it in
     * destroy.
     */
    final int mPid;
    HiSightManager mHiSightManager;
    PlayerControlServer mPlayerControlServer = null;
    /**
     * Non-null while an app cast is active. castPlay sets it and castStop clears it. It decides
     * whether play and pause post cast messages or mirror messages, and whether the other cast
     * controls are accepted at all.
     */
    private PlayInfo mCastPlayInfo = null;
    /**
     * Returned by getHiSightServerPort only while the machine is in ConnectingState and the device
     * is not a soft bus transfer.
     */
    int hiSightServerPort;
    /**
     * Starts as MIRROR. It is forwarded with every device status and placed in the RTSP parameter
     * offer.
     */
    EProjectionMode mProjectionMode = EProjectionMode.MIRROR;
    int mConnectType = 1;
    int mDeviceType = 0;
    int mDeviceSubType = 0;
    DisplayMetrics mDisplayMetrics = null;
    /**
     * Raw set of Integer feature ids offered to the peer, copied into every parameter offer.
     * Feature 103 must appear in the peer's input features for sendModuleEvent, and 102 in the
     * negotiated set turns on keep-alive in executeFeatureSet.
     */
    Set featureSet = new HashSet<>();
    DftManager mNetworkReporter;
    /**
     * Cached projection setting, starting at -1. Settings.Secure.getInt returns 0 or more, so the
     * observer's first change always differs from the cache and is posted.
     */
    int mProjectionState = -1;
    int sessionFlags;
    int mTerminateFlag = 0;

    /**
     * Builds the helpers, then the state tree, then starts the machine in the disconnected state.
     * The settings observers are registered last, after start(mInitState) has set the initial
     * state.
     */
    public HiSightSession(Context context, Looper paramLooper, int aPid, int aSessionId, HiSightManager manager) {
        super(paramLooper, "HiSight-" + aSessionId);
        // The observers run on the state machine's looper.
        mProjModeObserver = new ContentObserver(new Handler(paramLooper)) {
            @Override
            public final void onChange(boolean selfChange) {
                // Falls back to 0 when the setting is absent.
                int projectionState =
                        Settings.Secure.getInt(HiSightSession.this.mContext.getContentResolver(), "selected-proj-mode", 0);
                HiSightSession.sLog.d("HiSight-HiSightSession", "selected-proj-mode onChange called, projectionState is " + projectionState);
                if (HiSightSession.this.mProjectionState != projectionState) {
                    // Posted only when the value differs from the cached one.
                    HiSightSession.this.sendMessage(MSG_PC_PROJECTION_MODE_CHANGED, projectionState);
                }
                // The cache is updated even when nothing was posted. For example, the values 0, 1,
                // 1 post 0 (it differs from -1) and 1, but not the second 1.
                HiSightSession.this.mProjectionState = projectionState;
            }
        };
        this.mPcDisplayObserver = new ContentObserver(new Handler(paramLooper)) {
            @Override
            public final void onChange(boolean selfChange) {
                HiSightSession.sLog.d("HiSight-HiSightSession", "pc display status changed.");
                // Posted on every change without any comparison.
                HiSightSession.this.sendMessage(MSG_PC_DISPLAY_STATUS_CHANGED);
            }
        };
        sLog.d("HiSight-HiSightSession", "HiSightSession constructor in");
        mContext = context;
        mPid = aPid;
        mSessionId = aSessionId;
        this.mHiSightManager = manager;
        mDeviceManager = mHiSightManager.getEventHelper();
        mCommonManager = ConnectionManager.getInstance();
        mNetworkReporter = DftManager.getInstance();
        // Only a session owned by this same process initialises the shared ConnectionManager
        // singleton with its auth handler. destroy checks the same condition before calling
        // deInit.
        if (aPid == Process.myPid()) {
            mCommonManager.init(mContext, mSessionId, new AuthResultHandler(this, (byte) 0));
        }
        // Each listener is bound to this session, so callbacks from the channel, media,
        // remote-control and RTSP helpers come back into this state machine.
        mChannelManager = new ChannelManager(mContext, aSessionId, new SessionChannelListener(this), mNetworkReporter);
        mMediaManager = new MediaManager(mContext, new MediaEventHandler(this, (byte) 0), mNetworkReporter);
        mRemoteControlServer = new RemoteControlServer(mContext, new RemoteControlListener(this, (byte) 0));
        mRtspServer = new RtspController(new RtspEventListener(this, (byte) 0));
        mRtspClient = new RtcpController(new RtspQualityListener(this, (byte) 0));
        // Built after mRtspServer because the player-control server is given that controller.
        mPlayerControlServer = new PlayerControlServer(mContext, mRtspServer, new MediaErrorListener(this, (byte) 0));
        // Feature ids offered to the peer through initRtspParamInfo. The set lives for the whole
        // session.
        featureSet.add(1);
        featureSet.add(101);
        featureSet.add(102);
        featureSet.add(103);
        featureSet.add(301);
        // Cached display metrics. They are refreshed only in initRtspParamInfo, and only when
        // mDisplayMode is positive.
        mDisplayMetrics = Utils.getRealDisplayMetrics(mContext);
        // Each parent state is added before its children. Streaming, playing and paused nest under
        // connected, which is why isConnected treats all four as connected.
        addState(mRootState, null);
        addState(mInitState, mRootState);
        addState(mSetupState, mRootState);
        addState(mConnectedState, mRootState);
        addState(mStreamingState, mConnectedState);
        addState(mPlayingState, mConnectedState);
        addState(mPausedState, mConnectedState);
        addState(mDisconnectingState, mRootState);
        start(mInitState);
        // The second argument (true) also reports changes to descendant URIs.
        mContext.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("selected-proj-mode"), true, mProjModeObserver);
        mContext.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("key_virtual_display_status" ), true, mPcDisplayObserver);
        sLog.d("HiSight-HiSightSession", "HiSightSession constructor out");
    }

    /**
     * Posts a stop before the start, so any discovery already running is stopped first. The
     * pre-increment means the first start carries 1. Always returns true, whatever the state.
     */
    final boolean startDiscovery() {
        sLog.i("HiSight-HiSightSession", "startDiscovery.");
        sendMessage(MSG_STOP_DISCOVERY);

        sendMessage(MSG_START_DISCOVERY, ++mDiscoveryRetryCount);
        return true;
    }

    /**
     * Always returns true. The request is only queued here.
     */
    final boolean stopDiscovery() {
        sLog.d("HiSight-HiSightSession", "stopDiscovery.");
        sendMessage(MSG_STOP_DISCOVERY);
        return true;
    }

    /**
     * Queues the continue signal for the auth flow. The state classes handle it.
     */
    final void kitAuthContinue() {
        sLog.d("HiSight-HiSightSession", "kitAuthContinue in.");
        sendMessage(MSG_KIT_AUTH_CONTINUE);
    }

    /**
     * Dispatches on the integer MsgType: 0 queues a display resize with the parsed object, 1
     * records Wi-Fi channel data for diagnostics, and 2 sets the remote-control secure flag. Null
     * input, malformed JSON and any other type return false.
     */
    public final boolean inputJsonDataForCast(String castData) {
        sLog.d("HiSight-HiSightSession", "inputJsonDataForCast in");
        if (castData == null) {
            return false;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(castData);
        } catch (JSONException e) {
            sLog.e("HiSight-HiSightSession", "ERROR : inputJsonDataForCast, JSONException : " + e.toString());
            return false;
        }
        // Stays 0 when MsgType is absent or not an integer, so such input takes the resize path.
        int msgType = 0;
        if (jsonObject.has("MsgType")) {
            try {
                msgType = jsonObject.getInt("MsgType");
            } catch (JSONException e2) {
                sLog.e("HiSight-HiSightSession", "ERROR : inputJsonDataForCast, JSONException : " + e2.toString());
            }
        }
        if (msgType == 0) {
            // The result is whatever sendMessage returns for the queued resize.
            Message m = obtainMessage(MSG_RESIZE_SOURCE_DISPLAY, jsonObject);
            return sendMessage(m);
        }
        if (msgType == 1) {
            try {
                // Current side is 0, peer side is 1
                int infoSide = jsonObject.getInt("InfoSide");
                if (0 == infoSide) {
                    // Current infomation json
                    mLocalWiFiStaChannel = jsonObject.getInt("STAChannel");
                    mLocalWiFiDirectChannel = jsonObject.getInt("P2PChannel");
                    // DBDC support is asked of the Wi-Fi manager only once. Later local messages
                    // keep the first answer: 1 when supported, 0 when not.
                    if (mLocalSupportDBDC == -1) {
                        mLocalSupportDBDC = WifiManagerCommonEx.isRSDBSupported() ? 1 : 0;
                    }
                } else if (1 == infoSide) {
                    // Peer values are stored as received. An InfoSide other than 0 or 1 changes
                    // nothing, but the evaluation below still runs on the stored values.
                    mRemoteWiFiStaChannel = jsonObject.getInt("STAChannel");
                    mRemoteWiFiDirectChannel = jsonObject.getInt("P2PChannel");
                    mRemoteSupportDBAC = jsonObject.getInt("isSupDBAC");
                    mRemoteSupportDBDC = jsonObject.getInt("isSupDBDC");
                    mRemoteSupportCSA = jsonObject.getInt("isSupCSA");
                }
            } catch (JSONException e3) {
                sLog.e("HiSight-HiSightSession", "ERROR : solveNetworkDFXReport, JSONException : " + e3.toString());
                // A parse failure returns true and skips both the evaluation and the report.
                return true;
            }
            sLog.d("HiSight-HiSightSession", "solveNetworkDFXReport out, mRemoteSupportDBAC is " + mRemoteSupportDBAC
                    + ", mRemoteSupportDBDC is " + mRemoteSupportDBDC + ", mRemoteSupportCSA is " + mRemoteSupportCSA
                    + ", mLocalSupportDBDC is " + mLocalSupportDBDC + ", mRemoteWiFiStaChannel is " + mRemoteWiFiStaChannel
                    + ", mRemoteWiFiDirectChannel is " + mRemoteWiFiDirectChannel + ", mLocalWiFiStaChannel is " + mLocalWiFiStaChannel
                    + ", mLocalWiFiDirectChannel is " + mLocalWiFiDirectChannel);
            // -1 means nothing to report. 0 means the remote 5 GHz P2P channel differs from a
            // known remote STA channel. 1 means either side's P2P channel lies outside 36 to 165.
            // 2 means only the local side has a channel clash. 3 means both sides have one. For
            // example, remote P2P 149 with remote STA 36 gives 0; then local P2P 149 with local
            // STA 40 gives 3.
            int badWiFiStateFlag = -1;
            if (mRemoteWiFiDirectChannel != -1 && isValid5GChannel(mRemoteWiFiDirectChannel)) {
                // A STA channel of 0 or -1 counts as not connected, so it never clashes.
                if (mRemoteWiFiStaChannel != -1 && mRemoteWiFiStaChannel != 0 && mRemoteWiFiStaChannel != mRemoteWiFiDirectChannel) {
                    sLog.e("HiSight-HiSightSession", "solveNetworkDFXReport, remote bad Networking");
                    badWiFiStateFlag = 0;
                }
            } else if (mRemoteWiFiDirectChannel != -1) {
                sLog.e("HiSight-HiSightSession", "solveNetworkDFXReport, remote bad Networking");
                badWiFiStateFlag = 1;
            } else {
                sLog.e("HiSight-HiSightSession", "solveNetworkDFXReport, invalid remote Network Information");
            }
            if (mLocalWiFiDirectChannel != -1 && isValid5GChannel(mLocalWiFiDirectChannel)) {
                if (mLocalWiFiStaChannel != -1 && mLocalWiFiStaChannel != 0 && mLocalWiFiDirectChannel != mLocalWiFiStaChannel) {
                    // A local clash is tolerated only when the STA channel is a 2.4 GHz one (1 to
                    // 13) and the device reported DBDC support. For example, STA 6 with DBDC 1 is
                    // good, while STA 6 with DBDC 0, or STA 40, is bad.
                    if (mLocalWiFiStaChannel <= 0 || mLocalWiFiStaChannel > 13 || mLocalSupportDBDC != 1) {
                        sLog.e("HiSight-HiSightSession", "solveNetworkDFXReport, local bad Networking");
                        // A remote clash already found (0) upgrades to both (3). Any other prior
                        // value, including 1, becomes 2.
                        if (badWiFiStateFlag == 0) {
                            badWiFiStateFlag = 3;
                        } else {
                            badWiFiStateFlag = 2;
                        }
                    } else {
                        sLog.e("HiSight-HiSightSession", "solveNetworkDFXReport, local good Networking");
                    }
                }
            } else if (mLocalWiFiDirectChannel != -1) {
                sLog.e("HiSight-HiSightSession", "solveNetworkDFXReport, local bad Networking");
                badWiFiStateFlag = 1;
            } else {
                sLog.e("HiSight-HiSightSession", "solveNetworkDFXReport, invalid local Network Information");
            }
            // Only a detected problem is reported. The reporter receives both DBDC flags, all four
            // channels and the flag value.
            if (badWiFiStateFlag != -1) {
                mNetworkReporter.recordCastPlusCmd(mRemoteSupportDBDC, mLocalSupportDBDC);
                mNetworkReporter.recordCastPlusStatData(mRemoteWiFiStaChannel, mRemoteWiFiDirectChannel, mLocalWiFiStaChannel, mLocalWiFiDirectChannel);
                mNetworkReporter.reportErrorCode(badWiFiStateFlag);
            }
            return true;
        } else if (msgType == 2) {
            // SecureSurface defaults to false when the key is absent.
            mRemoteControlServer.setSecure(jsonObject.optBoolean("SecureSurface", false));
            return true;
        } else {
            sLog.w("HiSight-HiSightSession", "unknown message: " + castData);
            return false;
        }
    }

    /**
     * Inclusive range. For example, 36, 149 and 165 pass, while 6 and 166 fail.
     */
    private static boolean isValid5GChannel(int channel) {
        return channel >= 36 && channel <= 165;
    }

    /**
     * Accepted only from DisconnectedState. The device is given to the device manager and channel
     * manager before MSG_CONNECT is queued, with the projection mode's ordinal in arg1 and the
     * device as the object.
     */
    public final boolean connectDevice(HiSightDevice device, EProjectionMode projectionMode) {
        sLog.d("HiSight-HiSightSession", "connectDevice: " + device + ", state: " + getCurrentStateName() + ", projectionMode: " + projectionMode);
        if (device != null && (getCurrentState() instanceof DisconnectedState)) {
            mDeviceManager.addDevice(device);
            mChannelManager.setDevice(device);
            sendMessage(MSG_CONNECT, projectionMode.ordinal(), device);
            return true;
        } else {
            sLog.e("HiSight-HiSightSession", "connectDevice return directly.");
            return false;
        }
    }

    public final int getHiSightServerPort() {
        sLog.d("HiSight-HiSightSession", "getHiSightServerPort enter.");
        // Soft bus transfers return the session id in place of a port, and the port is only
        // returned during ConnectingState. Any other case, and a connect not yet handled, returns -1.
        if (activeDevice != null && activeDevice.isSoftBusTransfer()) {
            sLog.i("HiSight-HiSightSession", "device support softbus, return sessionId");
            return mSessionId;
        } else if (getCurrentState() instanceof ConnectingState) {
            return hiSightServerPort;
        } else {
            sLog.d("HiSight-HiSightSession", "getHiSightServerPort error.");
            return -1;
        }
    }

    /**
     * The device is only null-checked here. While connected, an active app cast turns this into a
     * cast resume carrying the caller pid; otherwise a mirror play is queued.
     */
    public final boolean play(int callingPid, HiSightDevice hisightDevice) {
        sLog.i("HiSight-HiSightSession", "play in, callingPid: " + callingPid + ", device: " + hisightDevice);
        if (hisightDevice == null) {
            sLog.e("HiSight-HiSightSession", "device is null");
            return false;
        }

        if (isConnected()) {
            if (mCastPlayInfo != null) {
                sLog.i("HiSight-HiSightSession", "send cast resume message");
                sendMessage(MSG_CAST_RESUME, callingPid);
            } else {
                sLog.i("HiSight-HiSightSession", "send play message");
                sendMessage(MSG_PLAY);
            }
        } else {
            sLog.e("HiSight-HiSightSession", "play failed, because of state: " + getCurrentStateName());
            return false;
        }

        sLog.i("HiSight-HiSightSession", "play out");
        return true;
    }

    /**
     * App streaming is bit 0x10 of the device capability. For example, 0x13 has it and returns
     * true, while 0x0F lacks it and returns false.
     */
    private boolean isSupportAppStream() {
        sLog.i("HiSight-HiSightSession", "isSupportAppStream in");
        if (activeDevice == null) {
            sLog.e("HiSight-HiSightSession", "isSupportAppStream failed because active device is null");
            return false;
        } else {
            int devCapabilities = activeDevice.getCapability();
            if ((devCapabilities & 0x10) == 0x10) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * mCastPlayInfo is set before the message is queued, so the cast controls below are accepted
     * at once, even before MSG_CAST_PLAY is handled. A peer without app streaming gets error 102
     * sent to the caller pid.
     */
    public final boolean castPlay(int callingPid, PlayInfo playInfo) {
        sLog.i("HiSight-HiSightSession", "castPlay in, callingPid: " + callingPid + ", castPlayInfo: " + playInfo.toString());
        if (isConnected()) {
            if(!isSupportAppStream()) {
                mHiSightManager.notifyErrorEvent(callingPid, 102, "peer device doesn't support app stream.");
                sLog.e("HiSight-HiSightSession", "castPlay failed, because device don't support app stream");
                return false;
            }
            mCastPlayInfo = playInfo;
            sendMessage(MSG_CAST_PLAY, callingPid, playInfo);
        } else {
            sLog.e("HiSight-HiSightSession", "castPlay failed, because of state: " + getCurrentStateName());
            return false;
        }
        sLog.i("HiSight-HiSightSession", "castPlay out");
        return true;
    }

    /**
     * Also refused when the player-control server is null. Otherwise the server's own result is
     * returned.
     */
    public final boolean registerMediaPlayerListener(int callingPid, AppPlayerListener listener) {
        sLog.i("HiSight-HiSightSession", "registerMediaPlayerListener in, callingPid: " + callingPid);
        if (isConnected() && mPlayerControlServer != null) {
            return mPlayerControlServer.registerMediaPlayerListener(callingPid, listener);
        } else {
            sLog.e("HiSight-HiSightSession", "registerMediaPlayerListener failed, because of state: " + getCurrentStateName());
            return false;
        }
    }

    public final boolean unregisterMediaPlayerListener(int callingPid) {
        sLog.i("HiSight-HiSightSession", "unregisterMediaPlayerListener in, callingPid: " + callingPid);
        if (isConnected() && mPlayerControlServer != null) {
            return mPlayerControlServer.unregisterMediaPlayerListener(callingPid);
        } else {
            sLog.e("HiSight-HiSightSession", "unregisterMediaPlayerListener failed, because of state: " + getCurrentStateName());
            return false;
        }
    }

    /**
     * Needs an active cast. The new play info goes in the message, and mCastPlayInfo itself is not
     * replaced here.
     */
    public final boolean updatePlayInfo(int callingPid, PlayInfo playInfo) {
        sLog.i("HiSight-HiSightSession", "updatePlayInfo in, callingPid: " + callingPid + ", playInfo: " + playInfo.toString());
        if (isConnected()) {
            if (mCastPlayInfo != null){
                sendMessage(MSG_CAST_UPDATE_PLAY_INFO, callingPid, playInfo);
                sLog.i("HiSight-HiSightSession", "updatePlayInfo out");
                return true;
            }
            sLog.e("HiSight-HiSightSession", "updatePlayInfo failed, because mCastPlayInfo is null");
            return false;
        } else {
            sLog.e("HiSight-HiSightSession", "castPlay failed, because of state: " + getCurrentStateName());
            return false;
        }
    }

    /**
     * Like the other cast controls after it, accepted only while connected with an active cast.
     * The caller pid travels as the first message argument.
     */
    public final boolean previous(int callingPid) {
        sLog.i("HiSight-HiSightSession", "previous in, callingPid: " + callingPid);
        if (isConnected()) {
            if (mCastPlayInfo != null){
                sendMessage(MSG_CAST_PREVIOUS, callingPid);
                sLog.i("HiSight-HiSightSession", "previous out");
                return true;
            }
            sLog.e("HiSight-HiSightSession", "previous failed, because mCastPlayInfo is null");
            return false;
        } else {
            sLog.e("HiSight-HiSightSession", "previous failed, because of state: " + getCurrentStateName());
            return false;
        }
    }

    public final boolean next(int callingPid) {
        sLog.i("HiSight-HiSightSession", "next in, callingPid: " + callingPid);
        if (isConnected()) {
            if (mCastPlayInfo != null){
                sendMessage(MSG_CAST_NEXT, callingPid);
                sLog.i("HiSight-HiSightSession", "next out");
                return true;
            }
            sLog.e("HiSight-HiSightSession", "next failed, because mCastPlayInfo is null");
            return false;
        } else {
            sLog.e("HiSight-HiSightSession", "next failed, because of state: " + getCurrentStateName());
            return false;
        }
    }

    public final boolean setRepeatMode(int callingPid, ERepeatMode repeatMode) {
        sLog.i("HiSight-HiSightSession", "setRepeatMode in, callingPid: " + callingPid + ", repeatMode: " + repeatMode.toString());
        if (isConnected()) {
            if (mCastPlayInfo != null){
                sendMessage(MSG_CAST_SET_REPEAT_MODE, callingPid, repeatMode);
                sLog.i("HiSight-HiSightSession", "setRepeatMode out");
                return true;
            }
            sLog.e("HiSight-HiSightSession", "setRepeatMode failed, because mCastPlayInfo is null");
            return false;
        } else {
            sLog.e("HiSight-HiSightSession", "setRepeatMode failed, because of state: " + getCurrentStateName());
            return false;
        }
    }

    public final boolean playMediaItem(int callingPid, int index) {
        sLog.i("HiSight-HiSightSession", "playMediaItem in , callingPid: " + callingPid + ", index: " + index);
        if (isConnected()) {
            if (mCastPlayInfo != null){
                sendMessage(MSG_CAST_PLAY_MEDIA_ITEM, callingPid, index);
                sLog.i("HiSight-HiSightSession", "playMediaItem out");
                return true;
            }
            sLog.e("HiSight-HiSightSession", "playMediaItem failed, because mCastPlayInfo is null");
            return false;
        } else {
            sLog.e("HiSight-HiSightSession", "playMediaItem failed, because of state: " + getCurrentStateName());
            return false;
        }
    }

    /**
     * The target position in milliseconds travels as the second message argument.
     */
    public final boolean castSeekTo(int callingPid, int posInMs) {
        sLog.i("HiSight-HiSightSession", "castSeekTo in, callingPid: " + callingPid + ", targetPosition: " + posInMs);
        if (isConnected()) {
            if (mCastPlayInfo != null){
                sendMessage(MSG_CAST_SEEK, callingPid, posInMs);
                sLog.i("HiSight-HiSightSession", "castSeekTo out");
                return true;
            }
            sLog.e("HiSight-HiSightSession", "castSeekTo failed, because mCastPlayInfo is null");
            return false;
        } else {
            sLog.e("HiSight-HiSightSession", "castSeekTo failed, because of state: " + getCurrentStateName());
            return false;
        }
    }

    public final boolean castSetVolumeMute(int callingPid, boolean isMute) {
        sLog.i("HiSight-HiSightSession", "castSetVolumeMute in, callingPid: " + callingPid + ", isMute: " + isMute);
        if (isConnected()) {
            if (mCastPlayInfo != null){
                // The mute flag is boxed so it travels as the message object rather than as an int
                // argument.
                sendMessage(MSG_CAST_SET_VOLUME_MUTE, callingPid, Boolean.valueOf(isMute));
                sLog.i("HiSight-HiSightSession", "castSetVolumeMute out");
                return true;
            }
            sLog.e("HiSight-HiSightSession", "castSetVolumeMute failed, because mCastPlayInfo is null");
            return false;
        } else {
            sLog.e("HiSight-HiSightSession", "castSetVolumeMute failed, because of state: " + getCurrentStateName());
            return false;
        }
    }

    public final boolean castSetVolume(int callingPid, int volume) {
        sLog.i("HiSight-HiSightSession", "castSetVolume in, callingPid: " + callingPid + ", volume: " + volume);
        if (isConnected()) {
            if (mCastPlayInfo != null){
                sendMessage(MSG_CAST_SET_VOLUME, callingPid, volume);
                sLog.i("HiSight-HiSightSession", "castSetVolume out");
                return true;
            }
            sLog.e("HiSight-HiSightSession", "castSetVolume failed, because mCastPlayInfo is null");
            return false;
        } else {
            sLog.e("HiSight-HiSightSession", "castSetVolume failed, because of state: " + getCurrentStateName());
            return false;
        }
    }

    /**
     * Clears mCastPlayInfo before queuing the stop, so play and pause switch back to mirror
     * messages at once. A second call returns false.
     */
    public final boolean castStop(int callingPid) {
        sLog.i("HiSight-HiSightSession", "castStop in, callingPid: " + callingPid);
        if (isConnected()) {
            if (mCastPlayInfo != null){
                mCastPlayInfo = null;
                sendMessage(MSG_CAST_STOP, callingPid);
                sLog.i("HiSight-HiSightSession", "castStop out");
                return true;
            }
            sLog.e("HiSight-HiSightSession", "castStop failed, because mCastPlayInfo is already null");
            return false;
        } else {
            sLog.e("HiSight-HiSightSession", "castStop failed, because of state: " + getCurrentStateName());
            return false;
        }
    }

    /**
     * A mirror pause carries the device as the message object. A cast pause carries only the
     * caller pid.
     */
    public final boolean pause(int callingPid, HiSightDevice hisightDevice) {
        sLog.i("HiSight-HiSightSession", "pause in," + callingPid + ", hisightDevice: " + hisightDevice);
        if (hisightDevice == null) {
            sLog.e("HiSight-HiSightSession", "pause device is null");
            return false;
        }

        if (isConnected()) {
            if (mCastPlayInfo != null){
                sLog.i("HiSight-HiSightSession", "send cast pause message");
                sendMessage(MSG_CAST_PAUSE, callingPid);
            } else{
                sLog.i("HiSight-HiSightSession", "send pause message");
                sendMessage(MSG_PAUSE, hisightDevice);
            }
            return true;
        } else {
            sLog.e("HiSight-HiSightSession", "pause failed, because of state: " + getCurrentStateName());
            return false;
        }
    }

    /**
     * Constant version code of this session implementation.
     */
    public static int getVersionCode() {
        return 1003;
    }

    /**
     * Needs a connected state, an RTSP controller and feature 103 in the peer's input features.
     * The event is always sent under module id 1001.
     */
    public final boolean sendModuleEvent(int callingPid, int event, String msg) {
        if (!isConnected() || mRtspServer == null) {
            sLog.e("HiSight-HiSightSession", "Send event change fail, state is not ready " + getCurrentStateName());
            return false;
        }
        Set inFeatureSet = mRtspServer.getInputFeatures();
        if (!containsFeature(inFeatureSet, 103)) {
            sLog.e("HiSight-HiSightSession", "The feature is not in the feature set.");
            return false;
        }
        sLog.i("HiSight-HiSightSession", "Module id 1001send event " + event);
        mRtspServer.sendEventChange(1001, event, msg);
        return true;
    }

    /**
     * Returns -1 when not connected. Otherwise it returns whatever the remote-control server
     * returns.
     */
    public final int sendRemoteData(int callingPid, int id, byte[] data) {
        if (isConnected()) {
            return mRemoteControlServer.sendData(callingPid, id, data);
        } else {
            return -1;
        }
    }

    /**
     * While not connected the callback is ignored and nothing signals it.
     */
    public final void sendRemoteEvent(MessageListener messageCallback) {
        if (isConnected()) {
            mRemoteControlServer.setEventProcessor(messageCallback);
        }
    }

    /**
     * Also accepted while connecting. The start time and registered flag are stamped on the device
     * before MSG_DISCONNECT is queued.
     */
    public final boolean disconnect(HiSightDevice device) {
        sLog.d("HiSight-HiSightSession", "disconnect " + device);
        if (device == null || (getCurrentState() instanceof DisconnectedState) || (getCurrentState() instanceof DisconnectingState)) {
            sLog.d("HiSight-HiSightSession", "disconnect return directly. ");
            return false;
        } else {
            device.setStartTime(System.currentTimeMillis());
            device.setRegistered(true);
            sendMessage(MSG_DISCONNECT, device);
            return true;
        }
    }

    final HiSightDevice getActiveDevice() {
        return activeDevice;
    }

    public final EProjectionMode getProjectionMode() {
        sLog.d("HiSight-HiSightSession", "getProjectionMode enter.");
        return mProjectionMode;
    }

    public final void destroy() {
        sLog.d("HiSight-HiSightSession", "destroy");
        // Mirrors the process check in the constructor, so only the owning process de-initialises
        // the shared ConnectionManager.
        if (mPid == Process.myPid()) {
            mCommonManager.deInit();
        }
        if (mMediaServer != null) {
            mMediaServer.destroy();
        }
        // The media stops as on a disconnect: once the state machine ends, nothing else stops it.
        // It stops on the machine's own thread, after a start under way there and before the end
        // that terminated() queues.
        post(mMediaManager::stop);
        mTerminateFlag = 0;
        // The helpers and both settings observers are released before terminated runs.
        mRemoteControlServer.quitSafely();
        mChannelManager.release();
        mContext.getContentResolver().unregisterContentObserver(mProjModeObserver);
        mContext.getContentResolver().unregisterContentObserver(mPcDisplayObserver);
        terminated();
    }

    public final HiSightManager.EhiSightDevStatus getDevStatus() {
        return mDevStatus;
    }

    /**
     * ConnectingState is excluded, so calls gated on this method are refused until the connection
     * completes.
     */
    final boolean isConnected() {
        if (getCurrentState() instanceof PlayingState || getCurrentState() instanceof PausedState
                || getCurrentState() instanceof ConnectedState || getCurrentState() instanceof AppStreamState) {
            return true;
        }
        return false;
    }

    /**
     * Same as isConnected, but ConnectingState also counts.
     */
    final boolean isConnectedOrConnecting() {
        if ((getCurrentState() instanceof PlayingState) || (getCurrentState() instanceof PausedState)
                || (getCurrentState() instanceof ConnectedState) || (getCurrentState() instanceof ConnectingState)
                || (getCurrentState() instanceof AppStreamState)) {
            return true;
        }
        return false;
    }

    /**
     * Caches the status for getDevStatus, then forwards it to the manager along with the session's
     * pid and projection mode.
     */
    void notifyDeviceStatus(HiSightDevice device, HiSightManager.EhiSightDevStatus devStatus, int value) {
        mDevStatus = devStatus;
        mHiSightManager.handleDevStatus(mPid, device, devStatus, value, mProjectionMode);
    }

    /**
     * Drops a code equal to the last accepted one, so for example a second STATE_CONNECTED only
     * logs. A new code is recorded in mState, mapped to a device status and forwarded. Entering
     * CONNECTED also reports a connection record.
     */
    void notifyStateChanged(HiSightDevice device, int state, int value) {
        String stateName;
        switch (state) {
        case STATE_DISCONNECTED:
            stateName = "STATE_DISCONNECTED";
            break;
        case STATE_CONNECTING:
            stateName = "STATE_CONNECTING";
            break;
        case STATE_CONNECTED:
            stateName = "STATE_CONNECTED";
            break;
        case STATE_PLAYING:
            stateName = "STATE_PLAYING";
            break;
        case STATE_PAUSED:
            stateName = "STATE_PAUSED";
            break;
        case STATE_DISCONNECTING:
            stateName = "STATE_DISCONNECTING";
            break;
        default:
            stateName = "unknown " + state;
            break;
        }
        sLog.d("HiSight-HiSightSession", "send state " + stateName);
        // A null manager returns here, before mState is updated, so the same code is tried again
        // on the next call.
        if (mState == state || mHiSightManager == null) {
            return;
        }
        mState = state;
        HiSightManager.EhiSightDevStatus devState = HiSightManager.EhiSightDevStatus.DISCONNECTED;
        switch (state) {
        case STATE_CONNECTED:
            devState = HiSightManager.EhiSightDevStatus.CONNECTED;
            // The host name is the display name for the owning pid. The device name comes from the
            // active device and is empty when there is none.
            String hostName = Utils.getDisplayName(mContext, mPid);
            String deviceName = "";
            if (activeDevice != null) {
                deviceName = activeDevice.getIndication();
            }
            sLog.d("HiSight-HiSightSession", "updateHiSightConnectSuccessReporter " + hostName);
            SessionInfo2 sessionInfo = new SessionInfo2();
            sessionInfo.setConnected(true);
            sessionInfo.setHost(hostName);
            sessionInfo.setRemoteAddress("HISIGHT");
            sessionInfo.setDeviceName(deviceName);
            sessionInfo.setStatus(1);
            // Type 7 devices are marked paired. A null device gives false.
            sessionInfo.setPaired(device != null && device.getDeviceType() == 7);
            sessionInfo.setAccessCode(localDeviceName);
            sessionInfo.setPin(localDeviceId);
            if (device != null) {
                sessionInfo.setStartTime(device.getConnectTime());
                sessionInfo.setEndTime(device.getEndTime());
                sessionInfo.setCapability(device.getCapability());
                sessionInfo.setDeviceSubtype(device.getDeviceSubtype());
            }
            ReporterUtil.reportConnectionStatus(mContext, sessionInfo);
            break;
        case STATE_DISCONNECTED:
            devState = HiSightManager.EhiSightDevStatus.DISCONNECTED;
            break;
        case STATE_CONNECTING:
            devState = HiSightManager.EhiSightDevStatus.CONNECTING;
            break;
        case STATE_PLAYING:
            devState = HiSightManager.EhiSightDevStatus.PLAYING;
            break;
        case STATE_PAUSED:
            devState = HiSightManager.EhiSightDevStatus.PAUSED;
            break;
        // STATE_DISCONNECTING and unknown codes stop here, having already been recorded in mState,
        // without any status being sent.
        default:
            return;
        }
        notifyDeviceStatus(device, devState, value);
    }

    /**
     * Same record as a successful connect, but with connected set to false and the reason's
     * constant name placed in the device-model field.
     */
    void reportConnectFailed(HiSightConnectFailedReason connectFailedReason, HiSightDevice device) {
        String hostName = Utils.getDisplayName(mContext, mPid);
        String deviceName = "";
        if (activeDevice != null) {
            deviceName = activeDevice.getIndication();
        }
        sLog.d("HiSight-HiSightSession", "updateHiSightConnectFailedReporter " + hostName + " reason " + connectFailedReason);
        SessionInfo2 sessionInfo = new SessionInfo2();
        sessionInfo.setConnected(false);
        sessionInfo.setHost(hostName);
        sessionInfo.setRemoteAddress("HISIGHT");
        sessionInfo.setDeviceName(deviceName);
        sessionInfo.setStatus(1);
        sessionInfo.setDeviceModel(String.valueOf(connectFailedReason));
        sessionInfo.setPaired(device != null && device.getDeviceType() == 7);
        sessionInfo.setAccessCode(localDeviceName);
        sessionInfo.setPin(localDeviceId);
        if (device != null) {
            sessionInfo.setStartTime(device.getConnectTime());
            sessionInfo.setEndTime(device.getEndTime());
            sessionInfo.setCapability(device.getCapability());
            sessionInfo.setDeviceSubtype(device.getDeviceSubtype());
        }
        ReporterUtil.reportConnectionStatus(mContext, sessionInfo);
    }

    /**
     * For example, code 4 maps to DEVICE_BUSY, codes 9, 18 and 19 to CONNECTION_FAILED, 10 and 11
     * to the two retry reasons, and any other code to NONE. The active device is also marked
     * registered before the report.
     */
    void onConnectFailed(int errorCode, HiSightDevice device) {
        HiSightConnectFailedReason reason = HiSightConnectFailedReason.NONE;
        switch (errorCode) {
        case 4:
            reason = HiSightConnectFailedReason.DEVICE_BUSY;
            break;
        case 9:
        case 18:
        case 19:
            reason = HiSightConnectFailedReason.CONNECTION_FAILED;
            break;
        case 10:
            reason = HiSightConnectFailedReason.OVER_RETRY_GENERIC;
            break;
        case 11:
            reason = HiSightConnectFailedReason.OVER_RETRY_PWD;
            break;
        default:
            break;
        }
        if (activeDevice != null) {
            activeDevice.setRegistered(true);
        }
        reportConnectFailed(reason, device);
    }

    /**
     * Only subtype 2562 is copied onto the active device. Any other value leaves its subtype
     * unchanged.
     */
    void updateDeviceSubtype(ParamInfo paramInfo) {
        if (paramInfo.getDeviceSubtype() == 2562) {
            activeDevice.setDeviceSubtype(2562);
        }
    }

    // Always checks feature 301, whatever feature is passed.
    boolean isFeatureSupported(Set features, int feature) {
        return containsFeature(features, 301);
    }

    /**
     * Builds the parameter offer for RTSP negotiation. As a side effect it stores the device's
     * type and subtype in mDeviceType and mDeviceSubType. VTP mode 2 is set only when the socket
     * layer supports it and the device is not a soft bus transfer.
     */
    ParamInfo initRtspParamInfo(HiSightDevice device) {
        ParamInfo paramInfo = new ParamInfo();
        paramInfo.setVersion(1.1);
        mDeviceType = device.getDeviceType();
        mDeviceSubType = device.getDeviceSubtype();
        paramInfo.setDeviceType(mDeviceType);
        paramInfo.setDeviceSubtype(mDeviceSubType);
        sLog.i("HiSight-HiSightSession",
                "device type = " + device.getDeviceType() + "subDeviceid = " + device.getDeviceSubtype());
        paramInfo.setProjectionMode(mProjectionMode);
        paramInfo.setAppId(device.getAppId());
        if (FtSocket.supportVtp() && !device.isSoftBusTransfer()) {
            paramInfo.setVtpMode(2);
            sLog.i("HiSight-HiSightSession", "Init source support vtp flag " + paramInfo.getVtpMode());
        }
        sLog.d("HiSight-HiSightSession",
                "Init source device: " + paramInfo.getDeviceType() + ",projection mode " + paramInfo.getProjectionMode()
                + ",support vtp flag " + paramInfo.getVtpMode());
        sLog.d("HiSight-HiSightSession", "Init source param info,device capability: " + device.getCapability());
        // Refreshes the cached metrics for variable-screen display modes.
        if (mDisplayMode > 0) {
            sLog.d("HiSight-HiSightSession", "update metrics and rotation for variable screen");
            mDisplayMetrics = Utils.getRealDisplayMetrics(mContext);
        }
        // With no metrics, no video size is set in the offer.
        if (mDisplayMetrics != null) {
            int rotation = Utils.getDisplayRotation(mContext);
            // Rotations 1 and 3 are landscape, so width and height are swapped.
            if (rotation != 1 && rotation != 3) {
                paramInfo.setVideoHeight(mDisplayMetrics.heightPixels);
                paramInfo.setVideoWidth(mDisplayMetrics.widthPixels);
            } else {
                paramInfo.setVideoHeight(mDisplayMetrics.widthPixels);
                paramInfo.setVideoWidth(mDisplayMetrics.heightPixels);
            }
            sLog.d("HiSight-HiSightSession",
                    "currRotation: " + rotation + ", height: " + paramInfo.getVideoHeight() + ", width: "
                    + paramInfo.getVideoWidth() + ", mDisplayMode: " + mDisplayMode + ", mIsH265EncoderSupport: "
                    + h265EncoderSupport);
        }
        // The audio codec is always 1. The video codec is 2 when H.265 encoding is available and 1
        // otherwise.
        paramInfo.setAudioCodecs(1);
        if (h265EncoderSupport) {
            paramInfo.setReservedInt1(h265Profile);
            paramInfo.setCodecs(2);
        } else {
            paramInfo.setReservedInt1(h264Profile);
            paramInfo.setCodecs(1);
        }
        // Device type 5 gets 60 fps, and every other type gets 30. The GOP is set equal to the fps
        // in both cases.
        if (paramInfo.getDeviceType() == 5) {
            paramInfo.setFps(60);
            paramInfo.setGop(60);
        } else {
            paramInfo.setFps(30);
            paramInfo.setGop(30);
        }
        // The cast is needed because featureSet is a raw Set. Every id in it was added as an
        // autoboxed Integer.
        for (Integer feature : (Set<Integer>) featureSet) {
            sLog.i("HiSight-HiSightSession", "FeatureSet " + feature.toString());
            paramInfo.getFeatureSet().add(feature);
        }
        // The remote-control server adds its own capability fields to the offer.
        if (mRemoteControlServer != null) {
            mRemoteControlServer.getRemoteControllerCapability(paramInfo);
        }
        sLog.d("HiSight-HiSightSession", "initRtspParamInfo done");
        return paramInfo;
    }

    /**
     * Turns on the RTSP keep-alive interval only when the negotiated feature set contains 102.
     */
    void executeFeatureSet(ParamInfo paramInfo) {
        sLog.i("HiSight-HiSightSession", "Execute feature set.");
        if (containsFeature(paramInfo.getFeatureSet(), 102)) {
            mRtspServer.setKeepAliveInterval();
        }
    }

    // The connect type is always reset to 1.
    int setConnectType(int connectType) {
        mConnectType = 1;
        return 1;
    }

    /**
     * Reports the active device with a value of 0.
     */
    void notifyActiveDeviceState(int state) {
        notifyStateChanged(activeDevice, state, 0);
    }

    /**
     * Reasons written into connection-failure reports, where String.valueOf gives the constant
     * name. onConnectFailed yields NONE, DEVICE_BUSY, CONNECTION_FAILED and the two retry reasons.
     */
    enum HiSightConnectFailedReason {
        NONE,
        DEVICE_MISSED,
        RTSP_START_FAILED,
        SETUP_MEDIA_FAILED,
        SETUP_RC_FAILED,
        SETUP_RC_MEDIA_FAILED,
        SETUP_CHANNEL_FAILED,
        OVER_RETRY_GENERIC,
        OVER_RETRY_PWD,
        DEVICE_BUSY,
        CONNECTION_FAILED
    }

    /**
     * Membership is checked with an autoboxed Integer, so it matches the Integer ids stored in the
     * feature sets.
     */
    private static boolean containsFeature(Set featureSet, int feature) {
        if (!featureSet.isEmpty() && featureSet.contains(feature)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegates straight to the player-control server.
     */
    public final PlayerCapability getPlayerCapability(){
        return mPlayerControlServer.getPlayerCapability();
    }

    /**
     * The data is recorded by the reporter before the player-control server processes it. The
     * return value is the server's result.
     */
    public final boolean notifyCastControlData(String data) {
        if (mPlayerControlServer == null)
        {
            sLog.e("HiSight-HiSightSession", "mPlayerControlServer is null");
            return false;
        }

        sLog.e("HiSight-HiSightSession", "notifyCastControlData in.");
        mNetworkReporter.updateAppStreamResponse(data);
        return mPlayerControlServer.processCastControlData(data);
    }

    /**
     * General codes are named here. Anything else goes to getCastMessageName, and an empty result
     * becomes "unknown" followed by the number. For example, 50 yields "MSG_CAST_PLAY" and 99
     * yields "unknown 99".
     */
    @Override
    public final String getWhatName(int what) {
        String result;
        switch (what) {
        case MSG_CONNECT:
            result = "MSG_CONNECT";
            break;
        case MSG_SETUP:
            result = "MSG_SETUP";
            break;
        case MSG_SETUP_SUCCESS:
            result = "MSG_SETUP_SUCCESS";
            break;
        case MSG_SETUP_FAILED:
            result = "MSG_SETUP_FAILED";
            break;
        case MSG_SETUP_DONE:
            result = "MSG_SETUP_DONE";
            break;
        case MSG_PEER_RENDER_READY:
            result = "MSG_PEER_RENDER_READY";
            break;
        case MSG_DISCONNECT:
            result = "MSG_DISCONNECT";
            break;
        case MSG_CONNECT_TIMEOUT:
            result = "MSG_CONNECT_TIMEOUT";
            break;
        case MSG_PROCESS_TRIGGER_REQ:
            result = "MSG_PROCESS_TRIGGER_REQ";
            break;
        case MSG_START_DISCOVERY:
            result = "MSG_START_DISCOVERY";
            break;
        case MSG_STOP_DISCOVERY:
            result = "MSG_STOP_DISCOVERY";
            break;
        case MSG_AUTH_CODE_RESULT:
            result = "MSG_AUTH_CODE_RESULT";
            break;
        case MSG_AUTH_SUCCESS:
            result = "MSG_AUTH_SUCCESS";
            break;
        case MSG_AUTH_FAILED:
            result = "MSG_AUTH_FAILED";
            break;
        case MSG_DISCOVERY_RETRY:
            result = "MSG_DISCOVERY_RETRY";
            break;
        case MSG_RESIZE_SOURCE_DISPLAY:
            result = "MSG_RESIZE_SOURCE_DISPLAY";
            break;
        case MSG_MEDIA_RECV_ACTION_FROM_PEERS:
            result = "MSG_MEDIA_RECV_ACTION_FROM_PEERS";
            break;
        case MSG_PC_PROJECTION_MODE_CHANGED:
            result = "MSG_PC_PROJECTION_MODE_CHANGED";
            break;
        case MSG_PC_DISPLAY_STATUS_CHANGED:
            result = "MSG_PC_DISPLAY_STATUS_CHANGED";
            break;
        case MSG_KIT_AUTH_CONTINUE:
            result = "MSG_KIT_AUTH_CONTINUE";
            break;
        case MSG_DISCONNECT_COMPLETED:
            result = "MSG_DISCONNECT_COMPLETED";
            break;
        case MSG_DISCONNECT_TIMEOUT:
            result = "MSG_DISCONNECT_TIMEOUT";
            break;
        default:
            result = getCastMessageName(what);
            if (TextUtils.isEmpty(result)) {
                result = "unknown " + what;
            }
        }
        return result;
    }

    /**
     * Returns an empty string for codes outside the cast and play set. getWhatName treats that as
     * unknown.
     */
    static String getCastMessageName(int what) {
        String result;
        switch (what) {
        case MSG_PLAY:
            result = "MSG_PLAY";
            break;
        case MSG_PAUSE:
            result = "MSG_PAUSE";
            break;
        case MSG_PLAY_REQ:
            result = "MSG_PLAY_REQ";
            break;
        case MSG_PLAY_RSP:
            result = "MSG_PLAY_RSP";
            break;
        case MSG_PAUSE_REQ:
            result = "MSG_PAUSE_REQ";
            break;
        case MSG_PAUSE_RSP:
            result = "MSG_PAUSE_RSP";
            break;
        case MSG_CAST_PLAY:
            result = "MSG_CAST_PLAY";
            break;
        case MSG_CAST_STOP:
            result = "MSG_CAST_STOP";
            break;
        case MSG_CAST_PAUSE:
            result = "MSG_CAST_PAUSE";
            break;
        case MSG_CAST_RESUME:
            result = "MSG_CAST_RESUME";
            break;
        case MSG_CAST_SEEK:
            result = "MSG_CAST_SEEK";
            break;
        case MSG_CAST_SET_VOLUME:
            result = "MSG_CAST_SET_VOLUME";
            break;
        case MSG_CAST_PREVIOUS:
            result = "MSG_CAST_PREVIOUS";
            break;
        case MSG_CAST_NEXT:
            result = "MSG_CAST_NEXT";
            break;
        case MSG_CAST_SET_REPEAT_MODE:
            result = "MSG_CAST_SET_REPEAT_MODE";
            break;
        case MSG_CAST_PLAY_MEDIA_ITEM:
            result = "MSG_CAST_PLAY_MEDIA_ITEM";
            break;
        case MSG_CAST_SET_VOLUME_MUTE:
            result = "MSG_CAST_SET_VOLUME_MUTE";
            break;
        case MSG_CAST_UPDATE_PLAY_INFO:
            result = "MSG_CAST_UPDATE_PLAY_INFO";
            break;
        default:
            result = "";
        }
        return result;
    }

    /**
     * Same value that initRtspParamInfo writes as the offer's version.
     */
    public static double getProtocolVersion() {
        return 1.1;
    }

    /**
     * Uses the same app-stream capability check as castPlay but does not need an active cast. The
     * app id travels as the message object.
     */
    public final boolean updateApplication(int callingPid, String appId) {
        sLog.i("HiSight-HiSightSession", "updateApplication in, callingPid: " + callingPid + ", appId: " + appId);
        if (isConnected()) {
            if (!isSupportAppStream()) {
                mHiSightManager.notifyErrorEvent(callingPid, 102, "peer device doesn't support app stream.");
                sLog.e("HiSight-HiSightSession", "updateApplication failed, because device don't support app stream");
                return false;
            }
            sendMessage(MSG_CAST_UPDATE_SOURCE, callingPid, appId);
        } else {
            sLog.e("HiSight-HiSightSession", "updateApplication failed, because of state: " + getCurrentStateName());
            return false;
        }
        sLog.i("HiSight-HiSightSession", "updateApplication out");
        return true;
    }
}
