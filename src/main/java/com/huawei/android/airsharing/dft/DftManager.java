/*
 * Collects projection diagnostics (connection and channel faults, disconnects, remote-control and
 * player errors, scan results, daily counters) into event records that it sends through HiViewEx,
 * plus short text reports sent through CastReporter. init must run before the report methods,
 * because it fills the record fields and loads the two daily statistics records from the database
 * when stored copies exist. Disconnect handling is stateful: markLocalDisconnect and
 * markRemoteDisconnect set flags that suppress later reports, markCastPlusDisconnect decides
 * whether a CastPlus disconnect is pending, and reportCastPlusDisconnect sends or drops it and
 * restores castPlusReady. Most report methods refresh Wi-Fi info on disconnectRecord first and
 * reset the reported record afterwards. HiTrace calls are wrapped so that a missing trace class
 * only logs an error.
 */
package com.huawei.android.airsharing.dft;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.connection.EProjectionProtocol;
import com.huawei.android.airsharing.database.DataBaseManager;
import com.huawei.android.airsharing.device.HuaweiDevice;
import com.huawei.android.airsharing.event.link.BluetoothEvent;
import com.huawei.android.airsharing.event.link.DeviceInfoEvent;
import com.huawei.android.airsharing.event.link.WifiInfoEvent;
import com.huawei.android.airsharing.stats.report.event.connect.ConnectResultEvent;
import com.huawei.android.airsharing.stats.report.event.connect.ConnectTimeEvent;
import com.huawei.android.airsharing.stats.report.event.connect.ScanEvent;
import com.huawei.android.airsharing.stats.report.event.session.ConnectEvent;
import com.huawei.android.airsharing.stats.report.event.session.ErrorReport;
import com.huawei.android.airsharing.stats.report.event.session.PlayEvent;
import com.huawei.android.airsharing.stats.report.event.session.StreamEvent;
import com.huawei.android.airsharing.event.stats.ConnectionEvent;
import com.huawei.android.airsharing.event.report.ConnectionStatsEvent;
import com.huawei.android.airsharing.event.report.DataTransferEvent;
import com.huawei.android.airsharing.event.report.FlowEvent;
import com.huawei.android.airsharing.event.report.SummaryEvent;
import com.huawei.android.airsharing.event.report.WifiErrorEvent;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.channel.ChannelType;
import com.huawei.android.airsharing.hisight.channel.Request;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.player.DeviceInfo2;
import com.huawei.android.app.HiEventEx;
import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.android.app.HiViewEx;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br> 类描述: dft上报管理类, 用于进行dft事件记录和上报 <br>
 */
public final class DftManager {
    /**
     * Shared logger; every message here uses the tag "DftManager".
     */
    private static final Logger logger = Logger.getInstance();

    /**
     * Created lazily by the synchronized getInstance, so only one instance exists per process.
     */
    private static DftManager sInstance = null;

    /**
     * Set by init and used for display-name lookups and Wi-Fi refreshes; while it is null,
     * setProjectionInfo does nothing.
     */
    private Context mContext;

    /**
     * Captured by beginTrace for the "castplus appstream" key and re-applied by
     * resumeCastPlusTrace.
     */
    private HiTraceId castPlusAppStreamTraceId = null;

    /**
     * Captured for the "castplus rtsp" key; markCastPlusDisconnect copies it into
     * pendingDisconnectTraceId, and buildCastPlusTraceInfo prints its chain id.
     */
    private HiTraceId castPlusRtspTraceId = null;

    /**
     * Captured for the "miracast trace" key and re-applied by resumeMiracastTrace.
     */
    private HiTraceId miracastTraceId = null;

    /**
     * Made the current trace id just before a pending CastPlus disconnect is reported, then
     * cleared so it is used once.
     */
    private HiTraceId pendingDisconnectTraceId = null;

    /**
     * When true, report methods fetch the extra dft info string from configStore before refreshing
     * Wi-Fi info; otherwise they pass an empty string. markCastPlusDisconnect clears it.
     */
    private boolean dftInfoEnabled = false;

    /**
     * Snapshot of dftInfoEnabled taken when a disconnect becomes pending; it decides both the info
     * query and the argument to isWifiInfoExpected in reportCastPlusDisconnect.
     */
    private boolean remoteDisconnect = false;

    /**
     * False from the moment markCastPlusDisconnect arms a pending disconnect until
     * reportCastPlusDisconnect has handled it.
     */
    private boolean castPlusReady = true;

    private ConnectEvent connFaultRecord = null;

    /**
     * Holds the first CastPlus error since the last reset; reportCastPlusError treats an error
     * code of -1 as "nothing recorded yet".
     */
    private ErrorReport castPlusEventRecord = null;

    /**
     * Its input and stream fields are filled by the setRtsp and recordRtspStream setters and are
     * sent with the next remote-control report.
     */
    private StreamEvent rtspRecord = null;

    private PlayEvent appStreamRecord = null;

    private ConnectResultEvent miracastDisconnRecord = null;

    private SummaryEvent deviceFoundRecord = null;

    private ScanEvent projectionRecord = null;

    private com.huawei.android.airsharing.event.stats.ScanEvent castPlusStatRecord = null;

    private ConnectTimeEvent miracastConnRecord = null;

    private ConnectionEvent miracastConnectRecord = null;

    /**
     * Daily session counters; init may restore it from the database, and reportDailyStats persists
     * it and reports it once its period has passed.
     */
    private ConnectionStatsEvent castPlusSessionRecord = null;

    /**
     * Daily protocol and performance counters, restored and persisted the same way as
     * castPlusSessionRecord.
     */
    private DataTransferEvent protocolRecord = null;

    private WifiErrorEvent errorCodeRecord = null;

    private FlowEvent castPlusMiscRecord = null;

    private DeviceInfoEvent castPlusDisconnectRecord = null;

    /**
     * Wi-Fi state refreshed before most reports; it also judges whether a disconnect was expected.
     */
    private WifiInfoEvent disconnectRecord = null;

    private BluetoothEvent deviceScanRecord = null;

    private DataBaseManager deviceStore;

    private CastReporter configStore;

    /**
     * Builds the traffic text that reportVtpTraffic sends.
     */
    private VtpCounter vtpCounter;

    private EProjectionMode mProjectionMode;

    /**
     * Display name for the calling pid from setProjectionInfo; it is written into the trace info
     * string.
     */
    private String appName = "";

    /**
     * "phone-" plus a suffix chosen from the device type in setProjectionInfo; it is used as the
     * scenario in disconnect and VTP reports.
     */
    private String deviceScenario = "";

    /**
     * Together with the next two fields and lastRemoteTime, this forms the key reportRemoteControl
     * uses to drop repeats within one second.
     */
    private int lastRemoteEventCode = 0;

    private int lastRemoteControlId = 0;

    private int lastRemoteControlArg = 0;

    /**
     * Guards reportVtpTraffic, so lastVtpTime and the traffic counter are updated by one thread at
     * a time.
     */
    private final Object mLock = new Object();

    /**
     * "0" or "1" for two device types, otherwise empty; it is written into the trace info string.
     */
    private String deviceType = "";

    /**
     * elapsedRealtime of the last remote-control event that was actually reported.
     */
    private long lastRemoteTime = 0;

    /**
     * Wall-clock time of the last VTP traffic report, used for the ten-second rate limit.
     */
    private long lastVtpTime = 0;

    /**
     * Set by markLocalDisconnect and cleared only by markCastPlusDisconnect; while it is set, the
     * remote-control, app-stream and Miracast disconnect reports are skipped.
     */
    private boolean localDisconnect = false;

    /**
     * Remote counterpart of localDisconnect, with the same lifetime and effect on the
     * remote-control and app-stream reports.
     */
    private boolean remoteDisconnectFlag = false;

    /**
     * Session device from setProjectionInfo; recordProtocolStart and recordProjectionMode read it,
     * so setProjectionInfo must run before them.
     */
    private DeviceInfo2 playerSession;

    private int mMode;

    private DftManager() {
    }

    public static synchronized DftManager getInstance() {
        if (sInstance == null) {
            sInstance = new DftManager();
        }
        return sInstance;
    }

    /**
     * Fills the record fields from their singletons; a second call rebinds the context and reloads
     * the stored daily records.
     */
    public synchronized void init(Context context) {
        mContext = context;
        connFaultRecord = ConnectEvent.getInstance();
        castPlusEventRecord = ErrorReport.getInstance();
        rtspRecord = StreamEvent.getInstance();
        appStreamRecord = PlayEvent.getInstance();
        miracastDisconnRecord = ConnectResultEvent.getInstance();
        projectionRecord = ScanEvent.getInstance();
        castPlusStatRecord = com.huawei.android.airsharing.event.stats.ScanEvent.getInstance();
        miracastConnectRecord = ConnectionEvent.getInstance();
        miracastConnRecord = ConnectTimeEvent.getInstance();
        deviceStore = DataBaseManager.getInstance(context);

        // A stored KPI record is preferred, so daily counters carry over a process restart instead
        // of starting from zero.
        Optional<ConnectionStatsEvent> kpiStatCache = deviceStore.queryKpiStatRecord();
        if (!kpiStatCache.isPresent()) {
            castPlusSessionRecord = ConnectionStatsEvent.getInstance();
        } else {
            castPlusSessionRecord = kpiStatCache.get();
        }

        Optional<DataTransferEvent> perfStatCache = deviceStore.queryPerfStatRecord();
        if (!perfStatCache.isPresent()) {
            protocolRecord = DataTransferEvent.getInstance();
        } else {
            protocolRecord = perfStatCache.get();
        }

        castPlusDisconnectRecord = DeviceInfoEvent.getInstance();
        disconnectRecord = WifiInfoEvent.getInstance();
        deviceScanRecord = BluetoothEvent.getInstance();
        configStore = CastReporter.getInstance(context);
        vtpCounter = VtpCounter.getInstance();
        errorCodeRecord = WifiErrorEvent.getInstance();
        castPlusMiscRecord = FlowEvent.getInstance();
        deviceFoundRecord = SummaryEvent.getInstance();
    }

    /**
     * Only the three known keys keep their id in a field; any other key still starts a trace but
     * its id is not kept.
     */
    public void beginTrace(String key) {
        String traceKey = key;
        try {
            // A valid current id is cleared first, so the new trace starts with no current id.
            if (HiTrace.getId().isValid()) {
                HiTrace.clearId();
            }
            HiTraceId hiTraceId = HiTrace.begin(traceKey, 65);
            HiTrace.tracePoint(3, 0, HiTrace.createSpan(), traceKey);
            if ("castplus appstream".equals(traceKey)) {
                castPlusAppStreamTraceId = hiTraceId;
            }
            if ("castplus rtsp".equals(traceKey)) {
                castPlusRtspTraceId = hiTraceId;
            }
            if ("miracast trace".equals(traceKey)) {
                miracastTraceId = hiTraceId;
            }
            logger.d("DftManager", traceKey + " trace " + hiTraceId.toString());
        } catch (NoClassDefFoundError ex) {
            logger.e("DftManager", "No Class Def Found Error");
        }
    }

    /**
     * Ends only a valid current id; with no active trace it does nothing.
     */
    public static void endTrace() {
        try {
            HiTraceId hiTraceId = HiTrace.getId();
            if (hiTraceId.isValid()) {
                HiTrace.end(hiTraceId);
            }
        } catch (NoClassDefFoundError ex) {
            logger.e("DftManager", "No Class Def Found Error");
        }
    }

    public void restoreTraceId(String id) {
        String tid = id;
        if (tid != null) {
            // Drops the first two characters before hex decoding, for example "0x1a2b" becomes
            // "1a2b"; the string therefore needs at least two characters.
            String strippedId = tid.substring(2);
            byte[] byteId = Utils.hexToBytes(strippedId);
            try {
                setTraceId(new HiTraceId(byteId));
            } catch (NoClassDefFoundError ex) {
                logger.e("DftManager", "No Class Def Found Error");
            }
        }
    }

    /**
     * A null id is ignored, so callers can pass an unset field.
     */
    private static void setTraceId(HiTraceId hiTraceId) {
        HiTraceId hiTraceValue = hiTraceId;
        if (hiTraceValue != null) {
            try {
                HiTrace.setId(hiTraceValue);
            } catch (NoClassDefFoundError ex) {
                logger.e("DftManager", "No Class Def Found Error");
            }
        }
    }

    public static void clearTrace() {
        try {
            HiTrace.clearId();
        } catch (NoClassDefFoundError ex) {
            logger.e("DftManager", "No Class Def Found Error");
        }
    }

    /**
     * Returns an empty string when the trace classes are missing.
     */
    public static String getTraceIdString() {
        String traceId = "";
        try {
            traceId = HiTrace.getId().toString();
        } catch (NoClassDefFoundError ex) {
            logger.e("DftManager", "No Class Def Found Error");
        }
        return traceId;
    }

    /**
     * <br> 功能简述: 获取dft数据 <br>
     */
    public HiEventEx getHiEvent(int id) {
        // Only these three event ids are supported. Any other id returns an empty event with id 0.
        HiEventEx event;
        // Each case converts the record's current state without resetting it, so repeated calls
        // return the same data until something else resets the record.
        switch (id) {
            case 950005010:
                event = deviceScanRecord.toHiEvent();
                break;
            case 950005006:
                event = castPlusDisconnectRecord.toHiEvent();
                break;
            case 950005007:
                event = disconnectRecord.toHiEvent();
                break;
            default:
                event = new HiEventEx(0);
                break;
        }

        return event;
    }

    /**
     * Switches the current trace only when the ids differ by string form, which avoids clearing a
     * trace that is already active; with no valid current id it is set directly, and a null
     * argument does nothing.
     */
    private void resumeTrace(HiTraceId newId) {
        HiTraceId newTraceId = newId;
        if (newTraceId != null) {
            try {
                HiTraceId idValue = HiTrace.getId();
                if ((idValue != null) && idValue.isValid()) {
                    if (!idValue.toString().equals(newTraceId.toString())) {
                        clearTrace();
                        setTraceId(newTraceId);
                    }
                } else {
                    setTraceId(newTraceId);
                }
            } catch (NoClassDefFoundError ex) {
                logger.e("DftManager", "No Class Def Found Error");
            }
        }
    }

    public void resumeMiracastTrace() {
        resumeTrace(miracastTraceId);
    }

    public void resumeCastPlusTrace() {
        resumeTrace(castPlusAppStreamTraceId);
    }


    /**
     * <br> 功能简述: 上报castplus连接过程中失败信息 <br>
     */
    public void reportCastPlusConnFault(int errorType, int errorCode, int errorDetail) {
        int castPlusTimeout = errorType;
        int castPlusError = errorCode;
        int castPlusTimeoutType = errorDetail;
        logger.i("DftManager", "uploadCastPlusConnFaultEvent, error: " + castPlusTimeout
                + " subError: " + castPlusError + " extInfo: " + castPlusTimeoutType);

        // The extra info is fetched only when dft info is enabled; otherwise the Wi-Fi refresh
        // gets an empty string.
        String wifiInfoStr = dftInfoEnabled
                ? configStore.queryDftInfo("nc_dft_info", 950005007) : "";
        disconnectRecord.refreshWifiInfo(mContext, wifiInfoStr);

        connFaultRecord.setState(castPlusTimeout, castPlusError, castPlusTimeoutType);
        // The fault record and the two disconnect-related records are reset right after the
        // report, so the next connection attempt starts with clean data.
        HiViewEx.report(connFaultRecord);
        connFaultRecord.reset();
        castPlusDisconnectRecord.reset();
        disconnectRecord.reset();

        // Also sends a text report with the scenario, using the error type and code as ErrCode and
        // SubErrCode.
        reportDisconnectEvent("connect fail", castPlusTimeout, castPlusError);
    }

    /**
     * <br> 功能简述: 上报castplus连接过程中通道错误事件, RTCP通道不上报 <br>
     */
    public void reportChannelFault(int errorCode, Request rtspError, int extInfo) {
        int castPlusSubError = errorCode;
        Request castPlusRtspTimeout = rtspError;
        int castPlusExtInfo = extInfo;
        int castPlusError = 0;
        // The channel selects the error type: RTSP 3, VIDEO 16, AUDIO 17, CONTROL 18, any other 0.
        // For example, an AUDIO request failing with code 7 becomes reportCastPlusConnFault(17, 7,
        // extInfo).
        switch (castPlusRtspTimeout.getChannelType()) {
            case RTSP:
                castPlusError = 3;
                break;
            case VIDEO:
                castPlusError = 16;
                break;
            case AUDIO:
                castPlusError = 17;
                break;
            case CONTROL:
                castPlusError = 18;
                break;
            default:
                break;
        }
        // RTCP channel failures produce no report at all.
        if (castPlusRtspTimeout.getChannelType() != ChannelType.RTCP) {
            reportCastPlusConnFault(castPlusError, castPlusSubError, castPlusExtInfo);
        }
    }

    /**
     * <br> 功能简述: 上报miracast连接结果 <br>
     */
    public synchronized void reportMiracastConnectResult(boolean connectResult, int errorCode) {
        // Reports on every call; resetMiracastConnStat clears the record before a new attempt, and
        // reportMiracastDisconnect uses its hasConnected state.
        miracastConnectRecord.setConnectInfo(connectResult, errorCode);
        HiViewEx.report(miracastConnectRecord);
    }

    public synchronized void resetMiracastConnStat() {
        miracastConnectRecord.reset();
    }

    public synchronized void reportMiracastConnStat(boolean errorType, int subError) {
        miracastConnRecord.setConnectInfo(errorType, subError);
        HiViewEx.report(miracastConnRecord);
    }

    public synchronized void reportMiracastDisconnStat(boolean errorType, int subError) {
        miracastDisconnRecord.setConnectSuccess(errorType, subError);
        HiViewEx.report(miracastDisconnRecord);
    }

    /**
     * Only stores the scan time and sends nothing.
     */
    public synchronized void reportDeviceCount(int time) {
        projectionRecord.setScanTime(time);
    }

    public synchronized void reportCastPlusStat(int time) {
        castPlusStatRecord.setScanTime(time);
        HiViewEx.report(castPlusStatRecord);
    }

    public synchronized void reportMiracastDisconnect(boolean wifiDisconnected) {
        // The checks run in order: a local disconnect, then a Wi-Fi P2P state judged as expected,
        // then a connection that never succeeded; each of them skips the report. localDisconnect
        // is not cleared here.
        if (localDisconnect) {
            logger.d("DftManager", "skip miracast disconnect event when local disconnect device");
            return;
        }

        String info = configStore.queryDftInfo("nc_dft_info", 950005007);
        disconnectRecord.refreshWifiInfo(mContext, info);
        if (disconnectRecord.isWifiInfoExpected(true)) {
            logger.d("DftManager",
                    "skip miracast disconnect event when wifi p2p is disconnected as expected");
            return;
        }

        // When no connection succeeded, the connect-failure event covers the case, so a disconnect
        // event would be a duplicate.
        if (!miracastConnectRecord.hasConnected()) {
            logger.d("DftManager",
                    "miracastConnFailEvent will be reported, skip miracast disconnect event");
            return;
        }

        miracastDisconnRecord.setConnectFailure(wifiDisconnected);
        HiViewEx.report(miracastDisconnRecord);
    }

    /**
     * <br> 功能简述: 记录castplus异常断开的错误信息, 仅在尚未记录错误时生效 <br>
     */
    public void reportCastPlusError(int errorCode, int errorDetail, int errorSet) {
        // Keeps only the first error since the last reset; later calls are ignored until
        // reportCastPlusDisconnect resets the record.
        if ((castPlusEventRecord != null)
                && (castPlusEventRecord.getErrorCode() == -1)) {
            castPlusEventRecord.setErrorInfo(errorCode, errorDetail, 0);
        }
    }

    /**
     * Meant to follow markCastPlusDisconnect, which sets remoteDisconnect and
     * pendingDisconnectTraceId.
     */
    public void reportCastPlusDisconnect() {
        if ((castPlusEventRecord == null) || (disconnectRecord == null)
                || (castPlusDisconnectRecord == null)) {
            logger.d("DftManager", "invalid param when upload cast plus disconnect event");
            return;
        }
        String info = remoteDisconnect
                ? configStore.queryDftInfo("nc_dft_info", 950005007) : "";
        disconnectRecord.refreshWifiInfo(mContext, info);

        // An unexpected disconnect is reported both as a HiView event and as an "abnormal
        // disconnect" text report carrying the recorded error code and detail.
        if (!disconnectRecord.isWifiInfoExpected(remoteDisconnect)) {
            logger.i("DftManager", "upload unexpected cast plus disconnect event");
            // Puts the saved RTSP trace in place so the report is tied to that session, then drops
            // it so it is not reused.
            setTraceId(pendingDisconnectTraceId);
            pendingDisconnectTraceId = null;
            HiViewEx.report(castPlusEventRecord);
            reportDisconnectEvent("abnormal disconnect", castPlusEventRecord.getErrorCode(),
                    castPlusEventRecord.getErrorDetail());
        } else {
            logger.d("DftManager", "cast plus is disconnected as remote action, skip this event");
        }

        // The records are reset and the flags restored whether or not anything was reported, which
        // makes castPlusReady true again.
        castPlusEventRecord.reset();
        castPlusDisconnectRecord.reset();
        disconnectRecord.reset();
        remoteDisconnect = false;
        castPlusReady = true;
    }

    public void markCastPlusDisconnect() {
        // With uninitialised records, only the disconnect flags are cleared.
        if ((castPlusEventRecord == null) || (disconnectRecord == null)
                || (castPlusDisconnectRecord == null)) {
            localDisconnect = false;
            remoteDisconnectFlag = false;
        } else {
            // A disconnect that the user or the peer started is not an error, so the collected
            // data is discarded.
            if (localDisconnect || remoteDisconnectFlag) {
                logger.d("DftManager", "no need to upload disconnect event because local("
                        + localDisconnect + ") or remote(" + remoteDisconnectFlag
                        + ") disconnect");
                castPlusEventRecord.reset();
                castPlusDisconnectRecord.reset();
                disconnectRecord.reset();
            } else {
                // Otherwise the disconnect is armed for reportCastPlusDisconnect, and the current
                // dft-info setting is kept for it.
                pendingDisconnectTraceId = castPlusRtspTraceId;
                remoteDisconnect = dftInfoEnabled;
                castPlusReady = false;
            }

            // Both branches clear the flags, so the next session starts unsuppressed;
            // dftInfoEnabled is cleared as well, so later reports skip the info query until
            // setDftInfoEnabled is called again.
            localDisconnect = false;
            remoteDisconnectFlag = false;
            dftInfoEnabled = false;
        }
    }

    public boolean isCastPlusReady() {
        return castPlusReady;
    }

    public void reportCastPlusMisc(int resolution, int inputType, int rtspError, int timeout,
            int remoteAction) {
        // The flow record is reported and reset; disconnectRecord is refreshed here but not reset.
        castPlusMiscRecord.setFlowInfo(3, inputType, rtspError, timeout, 0);

        String info = dftInfoEnabled
                ? configStore.queryDftInfo("nc_dft_info", 950005007) : "";
        disconnectRecord.refreshWifiInfo(mContext, info);
        HiViewEx.report(castPlusMiscRecord);
        castPlusMiscRecord.reset();
    }

    /**
     * <br> 功能简述: 上报远控事件, 1秒内相同的事件只上报一次 <br>
     */
    public void reportRemoteControl(int id, int arg) {
        int eventCode = id;
        int eventArg = arg;
        if (localDisconnect || remoteDisconnectFlag) {
            logger.d("DftManager", "skip remote control event when local or remote disconnect "
                    + "device");
            return;
        }

        // elapsedRealtime is monotonic, so wall-clock changes cannot affect the one-second window.
        long currTime = SystemClock.elapsedRealtime();
        boolean record = true;
        // A repeat is dropped only when id and arg match and it arrives 1 to 1000 ms after the
        // last reported event. For example, id 5 arg 1 at 10000, again at 10600 (dropped,
        // lastRemoteTime stays 10000), then at 11100 (1100 ms later, reported). An equal timestamp
        // is reported again.
        if ((950005002 == lastRemoteEventCode)
                && (lastRemoteControlId == eventCode) && (lastRemoteControlArg == eventArg)
                && (currTime > lastRemoteTime)
                && ((currTime - lastRemoteTime) <= 1000L)) {
            record = false;
        } else {
            lastRemoteTime = currTime;
            lastRemoteEventCode = 950005002;
            lastRemoteControlId = eventCode;
            lastRemoteControlArg = eventArg;
        }

        if (record) {
            String info = dftInfoEnabled
                    ? configStore.queryDftInfo("nc_dft_info", 950005007) : "";
            disconnectRecord.refreshWifiInfo(mContext, info);
            // The code and argument are put into rtspRecord together with any stream info set
            // earlier, and the record is reset after the report.
            rtspRecord.setErrorCode(eventCode, eventArg);
            HiViewEx.report(rtspRecord);
            rtspRecord.reset();
            disconnectRecord.reset();
        }
    }

    public void updateAppStreamResponse(final String content) {
        //解析播放器的返回消息
        int errorCode = -1;
        try {
            JSONObject jsonResponse = new JSONObject(content);
            final String actionType = jsonResponse.getString("RESPONSE_ACTION_TYPE");
            // A player error takes its code from the error-code parameter; a missing key throws
            // JSONException and ends the method.
            if ("PLAYER_ERROR".equals(actionType)) {
                errorCode = jsonResponse.getInt("RESPONSE_PARAMETER_ERROR_CODE");
            } else if ("CMD_EXEC_RESULT".equals(actionType)) {
                errorCode = jsonResponse.getInt("RESPONSE_PARAMETER_RESULT_CODE");
                protocolRecord.onAppStreamEnd();
                if ((errorCode == 1000)
                        || (errorCode == 1001)) {
                    recordProjectionAction(11);
                    return;
                }
            } else {
                return;
            }
            // Codes -1 and 205 are not reported as errors.
            if ((errorCode == -1)
                    || (errorCode == 205)) {
                return;
            }
        } catch (JSONException ex) {
            logger.e("DftManager", "updateAppStreamResponse throw JSONException ");
            return;
        }

        // The disconnect flags are checked only after parsing, so the protocol end and action 11
        // are still counted during a disconnect.
        if (localDisconnect || remoteDisconnectFlag) {
            logger.d("DftManager", "skip remote control event when local or remote disconnect "
                    + "device");
            return;
        }

        final String wifiInfoStr = dftInfoEnabled
                ? configStore.queryDftInfo("nc_dft_info", 950005007)
                : "";
        disconnectRecord.refreshWifiInfo(mContext, wifiInfoStr);
        appStreamRecord.setErrorCode(errorCode);
        HiViewEx.report(appStreamRecord);
        appStreamRecord.reset();
        disconnectRecord.reset();
    }

    public void handlePlayerMessage(Message msg) {
        if (msg != null) {
            // arg1 is used as a pid to look up the display name that the app-stream record stores
            // with the message.
            int deviceId = msg.arg1;
            String displayName = Utils.getDisplayName(mContext, deviceId);
            appStreamRecord.recordMessage(displayName, msg);
            protocolRecord.onAppStreamStart(msg.what);

            // Message codes 50 through 62 inclusive each count action 10; for example, what 55
            // counts it and what 63 does not.
            if ((msg.what >= 50)
                    && (msg.what <= 62)) {
                recordProjectionAction(10);
            }
        }
    }

    /**
     * 判断记录时间距当前时间是否已超过上报周期(特殊用户2小时, 其他1天).
     */
    private static boolean isExpired(Date currentDate, String lastDate) {
        // The current time is formatted and parsed again so that both values are cut to whole
        // minutes. For a special user, a record at 10:00 and a current time of 12:00 give exactly
        // 7,200,000 ms, which is not expired, while 12:01 is. A null or unparsable record time
        // returns false.
        final long msOf2Hour = 2 * 60 * 60 * 1000;
        boolean result = false;

        if (lastDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            long currentTime;
            long recordTime;
            try {
                recordTime = sdf.parse(lastDate).getTime();
                currentTime = sdf.parse(sdf.format(currentDate)).getTime();
            } catch (ParseException ex) {
                logger.e("DftManager", "parse datetime exception");
                return result;
            }
            if (Utils.isSpecialUserType()) {
                result = ((currentTime - recordTime) <= msOf2Hour) ? false : true;
            } else {
                result = ((currentTime - recordTime) <= 86400000L) ? false : true;
            }
        }

        return result;
    }

    /**
     * Returns early before init. For each of the two daily records: once expired, it is reported,
     * deleted from the database, reset, given a new record time and stored again; otherwise only
     * its current counts are stored.
     */
    public void reportDailyStats() {
        if ((castPlusSessionRecord == null) || (protocolRecord == null) || (deviceStore == null)) {
            return;
        }

        String lastKpiRecordTime = castPlusSessionRecord.getRecordTime();
        if (isExpired(new Date(), lastKpiRecordTime)) {
            HiViewEx.report(castPlusSessionRecord);
            deviceStore.deleteKpiStatRecord();
            castPlusSessionRecord.reset();
            castPlusSessionRecord.updateRecordTime();
            deviceStore.addOrUpdateKpiStatRecord(castPlusSessionRecord);
        } else {
            deviceStore.addOrUpdateKpiStatRecord(castPlusSessionRecord);
        }

        String lastPerfRecordTime = protocolRecord.getRecordTime();
        if (isExpired(new Date(), lastPerfRecordTime)) {
            HiViewEx.report(protocolRecord);
            deviceStore.deletePerfStatRecord();
            protocolRecord.reset();
            protocolRecord.updateRecordTime();
            deviceStore.addOrUpdatePerfStatRecord(protocolRecord);
        } else {
            deviceStore.addOrUpdatePerfStatRecord(protocolRecord);
        }
    }

    public void recordProjectionAction(int id) {
        int action = id;
        castPlusSessionRecord.addCounter(action, 1);
    }

    /**
     * Adds eventArg, not 1, to counter 12, so a single call can add more than one.
     */
    public void recordRemoteAction(int eventCode, int eventArg) {
        castPlusSessionRecord.addCounter(12, eventArg);
    }

    public void recordProtocolStart(EProjectionProtocol type) {
        // MIRACAST counts 1 when the session device is a HuaweiDevice and 2 otherwise; both DLNA
        // variants count 4; CASTPLUS counts 5; other protocols count nothing.
        switch (type) {
            case MIRACAST:
                if (playerSession instanceof HuaweiDevice) {
                    recordProjectionAction(1);
                } else {
                    recordProjectionAction(2);
                }
                break;
            case DLNA_OVER_LAN:
                // Fall through.
            case DLNA_OVER_P2P:
                recordProjectionAction(4);
                break;
            case CASTPLUS:
                recordProjectionAction(5);
                break;
            default:
                break;
        }
    }

    public void setDeviceInfo(HiSightDevice device) {
        castPlusDisconnectRecord.setDeviceInfo(device);
    }

    public void setProjectionInfo(int callingPid, DeviceInfo2 device, EProjectionMode mode) {
        if (mContext != null) {
            appName = Utils.getDisplayName(mContext, callingPid);
            playerSession = device;
            // The state becomes 5 for mirror mode and 3 for other modes, and stays 0 when there is
            // no HiSight device or no mode.
            int proMode = 0;
            if ((playerSession != null) && (mode != null)
                    && playerSession.hasHisightDevice()) {
                mProjectionMode = mode;
                if (mProjectionMode == EProjectionMode.MIRROR) {
                    proMode = 5;
                } else {
                    proMode = 3;
                }
            }
            protocolRecord.setCurrentState(proMode);

            // Without a HiSight device, deviceType and deviceScenario keep their values from the
            // previous call.
            if ((playerSession != null)
                    && playerSession.hasHisightDevice()) {
                HiSightDevice hisightDevice = playerSession.getHisightDevice();
                if (hisightDevice.getDeviceType() == 6) {
                    deviceType = "0";
                } else if (hisightDevice.getDeviceType() == 5) {
                    deviceType = "1";
                } else {
                    deviceType = "";
                }

                // Type 5 gives "phone-pad" when the subtype is 51 and "phone-pc" otherwise; type 7
                // gives "phone-cast+"; type 4 gives "phone-car"; any other type leaves "phone-".
                deviceScenario = "phone-";
                if (hisightDevice.getDeviceType() == 5) {
                    deviceScenario += (hisightDevice.getDeviceSubtype() == 51)
                            ? "pad" : "pc";
                } else if (hisightDevice.getDeviceType() == 7) {
                    deviceScenario += "cast+";
                } else if (hisightDevice.getDeviceType() == 4) {
                    deviceScenario += "car";
                }
            }
        }

    }

    public void setDftInfoEnabled(boolean status) {
        dftInfoEnabled = status;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public String getAppName() {
        return appName;
    }

    public int getMode() {
        return mMode;
    }

    public void recordProjectionMode(int mode, int timeMs) {
        // Steps are recorded only for HiSight sessions. Mode 1 goes to the session record, mode 2
        // to the protocol record, mode 3 to both, and any other mode to neither.
        if ((playerSession == null) || !playerSession.hasHisightDevice()) {
            return;
        }

        if ((mode == 1) || (mode == 3)) {
            castPlusSessionRecord.onConnectStep(timeMs);
        }

        if ((mode == 2) || (mode == 3)) {
            protocolRecord.onConnectStep(timeMs);
        }
    }

    public static int mapErrorCode(int errorCode, int subErrorCode) {
        int stateValue;
        // For example, (4, 4) gives 24 and (4, 0) gives 25; (11, 1) gives 15 and any other sub
        // code with 11 gives 16; codes without a case give -1.
        switch (errorCode) {
            case 1:
                stateValue = 17;
                break;
            case 4:
                stateValue = (subErrorCode == 4) ? 24 : 25;
                break;
            case 5:
                stateValue = 26;
                break;
            case 11:
                stateValue = (subErrorCode == 1) ? 15 : 16;
                break;
            default:
                stateValue = -1;
                break;
        }

        return stateValue;
    }

    /**
     * These setters only fill rtspRecord; the values go out with the next reportRemoteControl and
     * are cleared when it resets the record.
     */
    public void setRtspInputCategory(int inputCategory) {
        rtspRecord.setInputCategory(inputCategory);
    }

    public void setRtspInputType(int inputType) {
        rtspRecord.setInputType(inputType);
    }

    public void recordRtspStream(int remoteWidth, int remoteHeight, int screenWidth, int screenHeight,
            ParamInfo paramInfo) {
        rtspRecord.setStreamInfo(remoteWidth, remoteHeight, screenWidth, screenHeight, paramInfo);
    }

    public void reportVtpTraffic(int size) {
        synchronized (mLock) {
            // The size is added to the protocol record before the zero check, so a zero size
            // reaches that counter too.
            protocolRecord.addErrorCount(size);
            if (size == 0) {
                return;
            }

            String deviceType = deviceScenario;
            long currTime = System.currentTimeMillis();
            // Sends at most one report per ten seconds: with last at 100000, a call at 105000 is
            // skipped and one at 110000 is sent. A clock that moved backwards also allows a
            // report.
            if ((currTime <= lastVtpTime) || ((currTime - lastVtpTime) >= 10000)) {
                String trafficInfo = vtpCounter.buildTrafficInfo(deviceType, currTime, size);
                if (!TextUtils.isEmpty(trafficInfo)) {
                    configStore.report("castplus-vtp", 0, trafficInfo);
                    // The timestamp moves only when text was built, so an empty result lets the
                    // next call try again.
                    lastVtpTime = currTime;
                }
            }
        }
    }

    public String buildCastPlusTraceInfo(int size) {
        long traceId = 0;
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // The chain id stays 0 when no RTSP trace was started or the trace classes are missing,
        // which prints "#HTID:<0x0>".
        if (castPlusRtspTraceId != null) {
            try {
                traceId = castPlusRtspTraceId.getChainId();
            } catch (NoClassDefFoundError ex) {
                logger.e("DftManager", "No Class Def Found Error");
            }
        }

        StringBuilder builder =                 new StringBuilder();
        // Each field is written as "#KEY:<value>"; the size fills both SK and BFSZ, RTT is always
        // 0 and TDMP is always 1, for example "#SK:<512>#RTT:<0>#BFSZ:<512>".
        builder.append("#HTID:<0x")
                        .append(Long.toHexString(traceId))
                        .append(">")
                        .append("#P:")
                        .append("<").append(appName).append(">")
                        .append("#COTYP:")
                        .append("<").append(deviceType).append(">")
                        .append("#TDMP:")
                        .append("<").append('1').append(">")
                        .append("#SK:")
                        .append("<").append(size).append(">")
                        .append("#RTT:")
                        .append("<").append(0).append(">")
                        .append("#BFSZ:")
                        .append("<").append(size).append(">")
                        .append("#DNT:")
                        .append("<").append(sdf.format(date)).append(">");

        return builder.toString();
    }

    private void reportDisconnectEvent(String errType, int errorCode, int subErrorCode) {
        // Nothing is sent before init has set configStore.
        if (configStore != null) {
            // Codes are written as quoted strings; for example, scenario "phone-car" with "connect
            // fail", 3, 7 gives {"Scenario":"phone-car","ErrType":"connect
            // fail","ErrCode":"3","SubErrCode":"7"}.
            String event = String.format(Locale.ENGLISH,
                    "{\"Scenario\":\"%s\",\"ErrType\":\"%s\",\"ErrCode\":\"%d\","
                            + "\"SubErrCode\":\"%d\"}",
                    deviceScenario, errType, errorCode, subErrorCode);
            configStore.report("castplus-disconnect", 0, event);
        }
    }

    public void updateVtpState(int state) {
        vtpCounter.updateState(state);
    }

    public void markLocalDisconnect(boolean stopByUser) {
        localDisconnect = true;
    }

    public void markRemoteDisconnect(boolean stopByUser) {
        remoteDisconnectFlag = true;
    }

    public void reportErrorCode(int errorCode) {
        // Values from recordCastPlusCmd and recordCastPlusStatData go out with this report and are
        // cleared by the reset afterwards, so they have to be recorded before it.
        errorCodeRecord.setErrorCode(errorCode);

        String info = dftInfoEnabled
                ? configStore.queryDftInfo("nc_dft_info", 950005007) : "";
        disconnectRecord.refreshWifiInfo(mContext, info);

        HiViewEx.report(errorCodeRecord);
        errorCodeRecord.reset();
    }

    public void recordCastPlusCmd(int cmd, int subCmd) {
        errorCodeRecord.setDbdc(cmd, subCmd);
    }

    /**
     * <br> 功能简述: 记录castplus通道信息 <br>
     */
    public void recordCastPlusStatData(int recStaChannel, int recP2pChannel, int locStaChannel,
            int locP2pChannel) {
        // Stored only; they are sent with the next reportErrorCode.
        errorCodeRecord.setChannels(recStaChannel, recP2pChannel, locStaChannel, locP2pChannel);
    }

    public Map<Integer, Long> reportDeviceFound(Map<Integer, Long> lastDftTimes,
            List<DeviceInfo2> devList) {
        // The returned map holds only updated entries: key 0 for HiSight and key 1 for Miracast,
        // with times in seconds and -1 meaning the entry is stale.
        Map<Integer, Long> result = new HashMap<>();
        int[] devCount = countDevices(devList);
        long currentTime = System.currentTimeMillis() / 1000;

        if (devCount[0] == 0 && devCount[1] == 0) {            // Cast Plus & Miracast both not found
            boolean needReport = false;
            // Entries with a non-positive time are skipped. For example, {0: now-3600, 1:
            // now-90000} returns {1: -1} and still reports, because key 0 was seen within the last
            // day.
            for (Map.Entry<Integer, Long> entry : lastDftTimes.entrySet()) {
                long lastScanTime = entry.getValue();

                if (lastScanTime > 0) {
                    if (currentTime - lastScanTime > 86400L) {
                        result.put(entry.getKey(), -1L);
                    } else {
                        needReport = true;
                    }
                }
            }
            // The HiView report goes out only if some device type was seen within the last 86400
            // seconds; the device-found record is reset afterwards.
            if (needReport) {
                String info = dftInfoEnabled
                        ? configStore.queryDftInfo("nc_dft_info", 950005007)
                        : "";
                disconnectRecord.refreshWifiInfo(mContext, info);
                deviceScanRecord.updateSwitchState(mContext);
                HiViewEx.report(deviceFoundRecord);
                deviceFoundRecord.reset();
                logger.i("DftManager", "miracast device or hisight device not found, do dft "
                        + "report.");
            } else {
                logger.i("DftManager", "last time found device over one day, not do dft "
                        + "report.");
            }

        } else {
            // Found types get the current time in the result, which keeps their entries fresh for
            // the next check.
            if (devCount[0] > 0) {
                result.put(0, currentTime);
            }
            if (devCount[1] > 0) {
                result.put(1, currentTime);
            }
            logger.i("DftManager", "device found, not do dft report.");
        }

        return result;
    }

    private static int[] countDevices(List<DeviceInfo2> devices) {
        int hisightCnt = 0;
        int miracastCnt = 0;

        // One device can count toward both totals. Index 0 is the HiSight count and index 1 the
        // Miracast count.
        for (DeviceInfo2 device : devices) {
            if (device.hasHisightDevice()) {
                hisightCnt += 1;
            }
            if (device.hasMiracastDevice()) {
                miracastCnt += 1;
            }
        }

        return new int[]{hisightCnt, miracastCnt};
    }
}
