/*
 * Authenticates a cast peer and brings up its data path by combining a DeviceManager, an
 * AuthMsgService channel, a SessionService session and an HwDeviceGroupManager, each of which
 * reports back through the anonymous callbacks built in the constructor. connectDevice picks a
 * discovery record and opens an auth channel. The PIN path creates or joins a device group, then
 * runs verifyDevice, and a passed verification leads to connectVerifiedDevice, which posts work to
 * a private handler thread. Success is reported to ConnectionManager only after both a session is
 * open and a P2P or Wi-Fi link is connected; the synchronized notifyAuthResult checks the two
 * volatile flags that record this. Bytes received on either the channel or the session go to
 * ConnectionManager, and closeChannel resets the per-connection state and stops the handler
 * thread.
 */
package com.huawei.android.airsharing.hisight.auth;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.connection.ConnectionManager;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.os.BuildEx;
import com.huawei.hwddmp.authmsgservice.AuthMsgService;
import com.huawei.hwddmp.authmsgservice.IAuthMsgListener;
import com.huawei.hwddmp.client.DeviceManager;
import com.huawei.hwddmp.deviceinfo.BasicInfo;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfo;
import com.huawei.hwddmp.deviceinfo.VerifyCallback;
import com.huawei.hwddmp.discover.Capability;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectInfo;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;
import com.huawei.hwddmp.service.IConnectCallback;
import com.huawei.hwddmp.servicebus.SessionAttribute;
import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.security.deviceauth.GroupOperation;
import com.huawei.security.deviceauth.HwDeviceGroupManager;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays both roles for one peer at a time. As Authenticator it connects, verifies, answers trust
 * queries and manages group membership. As DataChannel it sends bytes over whichever link is open.
 * Per-connection state lives in package-visible fields shared with the callbacks and with
 * VerifyHandler.
 */
public final class VerifyManager implements Authenticator, DataChannel
{
    Logger sLog;
    /**
     * Worker handler and its thread, created lazily by getVerifyHandler and replaced whenever the
     * thread is no longer alive.
     */
    private VerifyHandler handler;
    private HandlerThread handlerThread;
    /**
     * Created in initAuthentication. verifyDevice, getNetworkIdByUdid and disconnectDevice
     * dereference it, so initAuthentication must run before any of them.
     */
    DeviceManager deviceManager;
    /**
     * Set by connectCallback.onConnected, returned by getConnectInfo, and handed to
     * deviceManager.disconnectDevice before being cleared.
     */
    ConnectInfo connectVerifyInfo;
    private Context mContext;
    /**
     * Peer id, taken from onChannelOpened on the normal path or from the device indication on the
     * retry path in connectDevice.
     */
    String remoteDeviceId;
    /**
     * -1 means no auth channel is open. closeChannel closes the channel only when this is not -1,
     * and onChannelClosed resets it.
     */
    long channelId;
    /**
     * When non-null, sendData writes through this session instead of the auth channel.
     */
    Session session;
    AuthMsgService authMsgService;
    HiSightDevice hiSightDevice;
    /**
     * The two readiness halves. They are written by callbacks and openSession and read together in
     * notifyAuthResult; volatile makes each write visible across threads.
     */
    volatile boolean sessionOpened;
    volatile boolean p2pOrWifiConnected;
    /**
     * Cached per-device trust settings read by getTrustStatus. connectDevice and closeChannel
     * reset it to null, and while it is null every trust query goes to the group manager.
     */
    PeerSettings trustInfo;
    /**
     * True from connectDevice until closeChannel. A success notification that arrives while this
     * is false tears the connection down instead of being reported.
     */
    boolean connecting;
    /**
     * Makes the success report happen at most once per connectDevice, even if both readiness
     * callbacks end up calling notifyAuthResult.
     */
    private boolean authSuccessReported;
    /**
     * Time of the last successful HwDeviceGroupManager.getInstance. 0 means none yet, and the
     * instance is reused for 60000 ms after it.
     */
    private long lastGroupManagerTime;
    /**
     * Phase timestamps for the current attempt. connectDevice creates a fresh record, and the
     * callbacks stamp its fields with System.currentTimeMillis().
     */
    ConnectionTimeRecord timings;
    /**
     * Discovery record chosen by connectDevice. verifyDevice and getConnParams read it.
     */
    DeviceInfo deviceInfo;
    /**
     * pinCode and authMode are stored by authenticateWithPin so that handleCreateGroupFinish,
     * which runs later in the group callback, can add the member. closeChannel clears both.
     */
    private String pinCode;
    private int authMode;
    /**
     * Local device id, used as addId when joining a group and excluded from trusted-peer lists and
     * deletions.
     */
    private String localUdid;
    private HwDeviceGroupManager groupManager;

    /**
     * Builds every callback object and resolves the local device id. No service is bound here;
     * deviceManager stays null until initAuthentication.
     */
    public VerifyManager()
    {
        sLog = Logger.getInstance();
        connectVerifyInfo = null;
        mContext = null;
        remoteDeviceId = null;
        // -1 is the "no channel" sentinel tested in closeChannel.
        channelId = -1L;
        session = null;
        lastGroupManagerTime = 0L;
        // Both methods only log; connection state of the device manager service is not tracked.
        serviceConnectionListener = new DeviceManager.ServiceConnectionListener()
        {

            public final void onServiceConnected()
            {
                sLog.d("Hisight-VerifyManager", "DeviceManagerService: onServiceConnected");
            }

            public final void onServiceDisconnected()
            {
                sLog.d("Hisight-VerifyManager", "disconnect nearby device manager service");
            }
        };
        authMsgListener = new IAuthMsgListener()
        {

            // Stamps the end of the auth-channel phase and the start of the handshake, and records
            // the peer id as display name and indication. It stores channelId before posting
            // message 2, so the field already holds the new id when the handler thread runs that
            // message.
            public final void onChannelOpened(long openedChannelId, String channelInfo, String peerDeviceId, boolean isInitiator)
            {
                timings.authChannelEnd = System.currentTimeMillis();
                timings.handshakeStart = System.currentTimeMillis();
                sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("onChannelOpened, channelId is ").append(openedChannelId).toString());
                remoteDeviceId = peerDeviceId;
                hiSightDevice.setDisplayName(peerDeviceId);
                hiSightDevice.setIndication(peerDeviceId);
                channelId = openedChannelId;
                getVerifyHandler().sendEmptyMessage(2);
                // getNetworkIdByUdid yields "" when the peer is not among the remote nodes.
                hiSightDevice.setNetworkId(getNetworkIdByUdid(peerDeviceId));
            }

            public final void onChannelClosed(long closedChannelId, String channelInfo)
            {
                sLog.d("Hisight-VerifyManager", "onChannelClosed");
                // Resetting to -1 keeps closeChannel from closing a channel the service already
                // closed.
                channelId = -1L;
            }

            public final void onMsgReceived(long receivedChannelId, byte[] data)
            {
                sLog.d("Hisight-VerifyManager", "onMsgReceived in");
                // Stamped on every incoming message, so handshakeEnd ends up holding the time of
                // the latest one.
                timings.handshakeEnd = System.currentTimeMillis();
                // Received bytes are handed to ConnectionManager; a false result is escalated
                // through handleException, which reports a timeout.
                boolean handled = ConnectionManager.getInstance().handleReceiveData(data);
                if (!handled)
                {
                    sLog.e("Hisight-VerifyManager", "handle receive data fail");
                    handleException();
                }
            }

            public final void onServiceDied()
            {
                sLog.d("Hisight-VerifyManager", "Error: onServiceDied");
                // Death of the auth message service is escalated the same way as undecodable data.
                handleException();
            }
        };
        verifyCallback = new VerifyCallback.Stub()
        {

            public final void onDeviceVerifyPass(BasicInfo basicInfo)
                throws RemoteException
            {
                sLog.d("Hisight-VerifyManager", "onDeviceVerifyPass: start connectVerifiedDevice and open session");
                timings.verifyEnd = System.currentTimeMillis();
                // Each pass generates a fresh 16-byte key before networking starts, so any key
                // from an earlier attempt is replaced.
                hiSightDevice.setSessionKey(generateSessionKey());
                timings.networkingStart = System.currentTimeMillis();
                // Continues with the node id from the verification result; connectVerifiedDevice
                // posts messages 3 and 4 to the handler.
                connectVerifiedDevice(basicInfo.getNodeId());
            }

            public final void onDeviceVerifyFail(String reason)
                throws RemoteException
            {
                sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("onDeviceVerifyFail, reason: ").append(reason).toString());
                // Code 18 marks verification failure here, and 19 below marks connect failure;
                // both reach ConnectionManager through onConnectionException.
                onConnectionException(18);
            }
        };
        connectCallback = new IConnectCallback.Stub()
        {

            public final void onConnected(int connectId, ConnectInfo connectInfo)
                throws RemoteException
            {
                sLog.i("Hisight-VerifyManager", (new StringBuilder()).append("ConnectVerifiedCallback onConnected, type:").append(connectInfo.getType().name()).toString());
                // Kept so disconnectDevice can pass the same connection back to
                // deviceManager.disconnectDevice.
                connectVerifyInfo = connectInfo;
                timings.p2pEnd = System.currentTimeMillis();
                hiSightDevice.setLocalIpAddress(connectInfo.getLocalAddr());
                hiSightDevice.setRemoteIpAddress(connectInfo.getRemoteAddr());
                // This is one of the two readiness halves. notifyAuthResult reports success only
                // if sessionOpened is already true; otherwise the later openSession call reports
                // it.
                p2pOrWifiConnected = true;
                notifyAuthResult(true);
            }

            public final void onConnectFailed(int errorCode, String reason)
                throws RemoteException
            {
                sLog.i("Hisight-VerifyManager", (new StringBuilder()).append("ConnectVerifiedCallback onConnectFailed: ").append(errorCode).append(", reason: ").append(reason).toString());
                onConnectionException(19);
            }

            public final void onDisconnected(int connectId)
                throws RemoteException
            {
                sLog.i("Hisight-VerifyManager", "connectVerifiedCallback disconnected");
                // Disconnect completion is reported here when the device manager tears down a
                // known connection; disconnectDevice reports it directly when there is no connect
                // info.
                ConnectionManager.getInstance().notifyReportDisconnectCompleted();
            }
        };
        sessionListener = new ISessionListener()
        {

            public final int onSessionOpened(Session openedSession)
            {
                sLog.d("Hisight-VerifyManager", "cast+ onSessionOpened");
                // Resolves the network id from the peer's device id, as onChannelOpened does for
                // the auth channel.
                hiSightDevice.setNetworkId(getNetworkIdByUdid(openedSession.getPeerDeviceId()));
                return 0;
            }

            public final void onSessionClosed(Session closedSession)
            {
                sLog.d("Hisight-VerifyManager", "onSessionClosed");
            }

            public final void onMessageReceived(Session receivedSession, byte[] data)
            {
                sLog.d("Hisight-VerifyManager", "onMessageReceived");
            }

            public final void onBytesReceived(Session receivedSession, byte[] data)
            {
                sLog.d("Hisight-VerifyManager", "onBytesReceived in");
                // Session bytes follow the same route as auth-channel messages: ConnectionManager
                // first, handleException on failure.
                boolean handled = ConnectionManager.getInstance().handleReceiveData(data);
                if (!handled)
                {
                    sLog.e("Hisight-VerifyManager", "onBytesReceived handle receive data fail");
                    handleException();
                }
            }

            public final boolean onDataAvailable(Session availableSession, int status)
            {
                sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("onDataAvailable, status ").append(status).toString());
                return false;
            }
        };
        groupCallback = new HwDeviceGroupManager.HichainGroupCallback()
        {

            public final void onFinish(long requestId, GroupOperation operation, String result)
            {
                sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("onFinish requestId is ").append(requestId).append(", operation ").append(operation).toString());
                // PIN authentication chains through this switch. CREATE leads to adding this
                // device to the new group, and INVITE (member added) leads to verifyDevice.
                switch (operation)
                {
                case CREATE:
                    // handleCreateGroupFinish returns false when the result carries no group id or
                    // the add request is refused.
                    boolean added = handleCreateGroupFinish(result);
                    if (!added)
                    {
                        sLog.e("Hisight-VerifyManager", "create group fail");
                        handleException();
                    }
                    break;
                case INVITE:
                    sLog.d("Hisight-VerifyManager", "INVITE: add member to group finish");
                    timings.addMemberEnd = System.currentTimeMillis();
                    // Verification starts only after group membership finishes, which keeps the
                    // create, invite and verify steps in order.
                    verifyDevice();
                    break;
                case DELETE:
                    sLog.e("Hisight-VerifyManager", "error: we don't need DELETE operation callback");
                    break;
                default:
                    sLog.e("Hisight-VerifyManager", (new StringBuilder()).append("error: group operation").append(operation).toString());
                    break;
                }
            }

            public final void onError(long requestId, GroupOperation operation, int errorCode, String errorInfo)
            {
                // wrong pin code entered by the user, a retry is expected
                if (errorCode == 0xff00000d)
                {
                    sLog.w("Hisight-VerifyManager", "user input pin code error and retry");
                    return;
                }
                sLog.e("Hisight-VerifyManager", (new StringBuilder()).append("onError begin, requestId ").append(requestId).append(",operation ").append(operation).append(",errorCode:").append(errorCode).toString());
                // Every other error, whatever the operation, is reported as connection failure 17
                // before the switch, which only logs.
                ConnectionManager.getInstance().notifyConnectionFailed(17);
                switch (operation)
                {
                case INVITE:
                    sLog.d("Hisight-VerifyManager", "onError: INVITE device error");
                    break;
                default:
                    sLog.e("Hisight-VerifyManager", (new StringBuilder()).append("onError: useless group operation ").append(operation).append(" and we do nothing").toString());
                    break;
                }
            }

            public final String onRequest(long requestId, GroupOperation operation, String reqParams)
            {
                sLog.e("Hisight-VerifyManager", (new StringBuilder()).append("error:onRequest begin, reqParams is: ").append(reqParams).append(",operation ").append(operation).toString());
                // Every request is answered with the fixed JSON from getOnRequestParams, whatever
                // reqParams contains.
                return getOnRequestParams();
            }
        };
        localUdid = BuildEx.getUDID();
        if (TextUtils.isEmpty(localUdid))
            localUdid = BuildEx.getHarmonyUDID();
        sLog.i("Hisight-VerifyManager", (new StringBuilder()).append("Local ID ").append(UtilTools.maskString(localUdid)).toString());
    }

    /**
     * Forwards a failure code to ConnectionManager without touching local state.
     */
    void onConnectionException(int reason)
    {
        sLog.e("Hisight-VerifyManager", (new StringBuilder()).append("exception happened with reason: ").append(reason).toString());
        ConnectionManager.getInstance().notifyConnectionException(reason);
    }

    /**
     * Registers a session server and opens a session to the peer. On success it marks the session
     * half ready and calls notifyAuthResult(true). A false return sends no auth result. info must
     * have at least one connect address, because selectConnectAddr falls back to element 0.
     */
    boolean openSession(DeviceInfo info, String peerDeviceId)
    {
        // Removing first means createSessionServer starts with no registration under these names;
        // the create result is only logged.
        SessionService.removeSessionServer("com.huawei.android.airsharing", "CastPlusSessionName");
        int createResult = SessionService.createSessionServer("com.huawei.android.airsharing", "CastPlusSessionName", sessionListener);
        sLog.i("Hisight-VerifyManager", (new StringBuilder()).append("createSessionServer result ").append(createResult).toString());
        // Default link preference list. A BLE address narrows it to {5, 4} and adds the converted
        // MAC as attribute 3.
        int[] linkTypes = {1, 2, 5, 4};
        SessionAttribute attribute = new SessionAttribute(2);
        ConnectAddr connectAddr = selectConnectAddr(info);
        if (connectAddr.getConnectType() == ConnectType.BLE)
        {
            int[] bleMac = bleMacToBytes(connectAddr.getAddress());
            // An empty array from bleMacToBytes means the MAC did not parse, so the session is not
            // attempted.
            if (bleMac.length == 0)
            {
                sLog.d("Hisight-VerifyManager", "openSession with ble fail, ble mac format wrong");
                return false;
            }
            attribute.setAttribute(3, bleMac);
            linkTypes = new int[]{5, 4};
        }
        attribute.setAttribute(1, linkTypes);
        session = SessionService.openSession("CastPlusSessionName", "CastPlusSessionName", peerDeviceId, "", attribute);
        // A null session leaves sessionOpened false, so success can still not be reported.
        if (session == null)
        {
            sLog.e("Hisight-VerifyManager", "openSession fail, the return value for opening a session is null");
            return false;
        }
        sLog.i("Hisight-VerifyManager", "cast+ openSession success");
        hiSightDevice.setDisplayName(session.getPeerDeviceId());
        timings.openSessionEnd = System.currentTimeMillis();
        // The flag must be set before notifyAuthResult runs so its readiness check sees this half
        // as done.
        sessionOpened = true;
        notifyAuthResult(true);
        return true;
    }

    /**
     * Linear scan of the remote nodes, asking the device manager for each node's udid. It returns
     * the first node id whose udid equals the argument, or "" when none matches.
     */
    String getNetworkIdByUdid(String udid)
    {
        sLog.i("Hisight-VerifyManager", (new StringBuilder()).append("target udid is ").append(UtilTools.maskString(udid)).toString());
        for (Iterator iterator = deviceManager.getRemoteNodesBasicInfo().getList().iterator(); iterator.hasNext();)
        {
            NodeBasicInfo nodeBasicInfo = (NodeBasicInfo) iterator.next();
            String nodeId = nodeBasicInfo.getNodeId();
            if (Objects.equals(udid, deviceManager.getUdidByNodeId(nodeId)))
            {
                sLog.i("Hisight-VerifyManager", (new StringBuilder()).append("get right networkId ").append(UtilTools.maskString(nodeId)).toString());
                return nodeId;
            }
        }
        return "";
    }

    /**
     * Looks up the auth message service singleton for this package and bus name. If it is null the
     * field stays null, and connectDevice later fails with false.
     */
    void bindAuthService()
    {
        sLog.d("Hisight-VerifyManager", "bind auth service");
        authMsgService = AuthMsgService.getInstance("com.huawei.android.airsharing", "com.huawei.android.airsharing+CastPlusDiscoveryModule");
        if (authMsgService == null)
        {
            sLog.e("Hisight-VerifyManager", "mAuthMsgService is null");
        }
    }

    /**
     * Must run before connecting. It creates the device manager and, only when the auth message
     * service is present, binds the device monitor and posts message 5 to the handler thread.
     * Connection records are initialised either way.
     */
    public final void initAuthentication(Context context)
    {
        mContext = context;
        sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("initAuthentication ").append(mContext).toString());
        deviceManager = new DeviceManager(context, serviceConnectionListener);
        if (UtilTools.isAuthMsgServiceExists())
        {
            deviceManager.bindDevMonitor();
            getVerifyHandler().sendEmptyMessage(5);
        }
        ConnectionManager.getInstance().initConnectionRecords();
    }

    /**
     * Returns true once channel opening (or the retry networking path) has started, not when
     * authentication completes. The outcome arrives later through the callbacks and
     * notifyAuthResult.
     */
    @Override
    public final boolean connectDevice(HiSightDevice device)
    {
        boolean result = false;
        sLog.d("Hisight-VerifyManager", "connectDevice hiSightDevice");
        if (device == null)
        {
            sLog.d("Hisight-VerifyManager", "connect: HiSightDevice is null");
            result = false;
            return result;
        }
        Map deviceInfoMap = device.getDeviceInfo();
        DeviceInfo selectedInfo;
        // Record preference is LAN, then BLE, then COAP. For example, a device with BLE and COAP
        // records connects with its BLE record.
        if (deviceInfoMap.containsKey(ConnectType.LAN))
            selectedInfo = (DeviceInfo) deviceInfoMap.get(ConnectType.LAN);
        else
        if (deviceInfoMap.containsKey(ConnectType.BLE))
            selectedInfo = (DeviceInfo) deviceInfoMap.get(ConnectType.BLE);
        else
        if (deviceInfoMap.containsKey(ConnectType.COAP))
        {
            selectedInfo = (DeviceInfo) deviceInfoMap.get(ConnectType.COAP);
        } else
        {
            sLog.e("Hisight-VerifyManager", "hiSightDevice does not contain available device");
            selectedInfo = null;
        }
        deviceInfo = selectedInfo;
        if (deviceInfo == null)
        {
            sLog.e("Hisight-VerifyManager", "DeviceInfo is null, connect fail");
            result = false;
        } else
        {
            List connectAddrs = deviceInfo.getConnectAddrs();
            // At least one connect address is required; later helpers read element 0 of this list.
            if (connectAddrs == null || deviceInfo.getConnectAddrs().isEmpty())
            {
                sLog.e("Hisight-VerifyManager", "the address of deviceInfo is null, connect fail");
                result = false;
            } else
            {
                String channelMessage = (new StringBuilder()).append("choose auth channel: ").append(deviceInfo.getConnectAddrs().get(0)).toString();
                sLog.d("Hisight-VerifyManager", channelMessage);
                // State is reset before either path, so flags left by an earlier attempt cannot
                // combine with this one in notifyAuthResult.
                connecting = true;
                p2pOrWifiConnected = false;
                sessionOpened = false;
                authSuccessReported = false;
                hiSightDevice = device;
                timings = new ConnectionTimeRecord(this);
                trustInfo = null;
                // A retry count of exactly 101 skips the auth channel and verification. It creates
                // a session key, takes the device indication as the peer id, and goes straight to
                // networking.
                if (device.getRetryCount() == 101)
                {
                    String indication = device.getIndication();
                    sLog.d("Hisight-VerifyManager", "start verified device and build connection.");
                    byte[] sessionKey = generateSessionKey();
                    hiSightDevice.setSessionKey(sessionKey);
                    remoteDeviceId = indication;
                    timings.networkingStart = System.currentTimeMillis();
                    connectVerifiedDevice(remoteDeviceId);
                    result = true;
                } else
                {
                    DeviceInfo targetInfo = deviceInfo;
                    ConnectAddr connectAddr = selectConnectAddr(targetInfo);
                    ConnectType connectType;
                    if (connectAddr != null)
                        connectType = connectAddr.getConnectType();
                    else
                        connectType = null;
                    // For a COAP address no message 1 is posted, but the auth channel below is
                    // still opened.
                    if (connectType == ConnectType.COAP)
                    {
                        sLog.d("Hisight-VerifyManager", "return because connectType is coap");
                    } else
                    {
                        Message message = Message.obtain();
                        message.what = 1;
                        message.obj = targetInfo;
                        getVerifyHandler().sendMessage(message);
                    }
                    DeviceInfo authTargetInfo = deviceInfo;
                    timings.authChannelStart = System.currentTimeMillis();
                    if (authMsgService == null)
                    {
                        sLog.e("Hisight-VerifyManager", "mAuthMsgService is null, disconnect device");
                        result = false;
                    } else
                    {
                        // Removing before adding leaves only this class's listener registered on
                        // the service.
                        authMsgService.removeListener();
                        int addListenerResult = authMsgService.addListener(authMsgListener);
                        JSONObject authInfo = buildAuthInfo(authTargetInfo);
                        // buildAuthInfo returns an empty object when no usable address exists, so
                        // no channel is opened.
                        if (authInfo.length() == 0)
                        {
                            sLog.e("Hisight-VerifyManager", "authInfo is null, channel open failed!");
                            result = false;
                        } else
                        {
                            // -1 signals failure; any other value counts as started. channelId
                            // itself is assigned later in onChannelOpened.
                            long openChannelResult = authMsgService.openChannel(authInfo, "1");
                            sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("add AuthMsgService listener result is ").append(addListenerResult).append(",open channel result is ").append(openChannelResult).toString());
                            if (openChannelResult != -1L)
                                result = true;
                            else
                                result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    private JSONObject buildAuthInfo(DeviceInfo info)
    {
        JSONObject authInfo = new JSONObject();
        ConnectAddr connectAddr = selectConnectAddr(info);
        if (connectAddr == null)
        {
            return authInfo;
        }
        byte[] castPlusData = null;
        if (info.getCustDataMap() != null)
            castPlusData = (byte[]) info.getCustDataMap().get(Capability.CAST_PLUS);
        if (castPlusData != null && castPlusData.length > 0)
        {
            // High four bits of the first byte, used only for logging. The byte is signed, so 0x25
            // gives 2 while 0x90 (-112) gives -7.
            int version = castPlusData[0] >> 4;
            sLog.i("Hisight-VerifyManager", (new StringBuilder()).append("device version number:").append(version).toString());
        }
        sLog.i("Hisight-VerifyManager", (new StringBuilder()).append("deviceInfo connect type is ").append(String.valueOf(connectAddr.getConnectType())).toString());
        try
        {
            switch (connectAddr.getConnectType())
            {
            case LAN:
                sLog.i("Hisight-VerifyManager", "select wifi ip and port channel info");
                // A LAN entry needs a non-empty address and a port above 0; otherwise the empty
                // object is returned and BUS_NAME is never added.
                if (!TextUtils.isEmpty(connectAddr.getAddress()) && connectAddr.getPort() > 0)
                {
                    authInfo.put("WIFI_IP", connectAddr.getAddress());
                    authInfo.put("WIFI_PORT", connectAddr.getPort());
                    break;
                }
                sLog.e("Hisight-VerifyManager", "address is empty or port is less than 0");
                return authInfo;
            case BLE:
                sLog.i("Hisight-VerifyManager", "select ble channel info");
                authInfo.put("DEVICE_ID", info.getDevIdHash());
                authInfo.put("BLE_MAC", connectAddr.getAddress());
                authInfo.put("IS_PERFORMANCE_MODE", true);
                break;
            case COAP:
                sLog.i("Hisight-VerifyManager", "select coap channel info COAP_DEVICE_ID");
                authInfo.put("COAP_DEVICE_ID", info.getDevIdHash());
                break;
            default:
                sLog.e("Hisight-VerifyManager", (new StringBuilder()).append("getAuthInfo, deviceType is not supported,deviceType:").append(String.valueOf(connectAddr.getConnectType())).toString());
                return authInfo;
            }
            // Reached only after one of the three supported types filled its keys.
            authInfo.put("BUS_NAME", "com.huawei.android.airsharing+CastPlusDiscoveryModule");
        }
        catch (JSONException e)
        {
            sLog.e("Hisight-VerifyManager", "JSONException: create auth channel fail");
        }
        return authInfo;
    }

    /**
     * Converts a colon-separated MAC to six ints, parsing each part as hex. For example,
     * "0A:1B:2C:3D:4E:5F" gives [10, 27, 44, 61, 78, 95]. It returns an empty array when there are
     * not exactly six parts or any part is not hex.
     */
    final int[] bleMacToBytes(String bleMac)
    {
        String[] parts = bleMac.split(":");
        if (parts.length != 6)
        {
            sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("bleMac length is less than 6, ").append(bleMac).toString());
            return new int[0];
        }
        int[] bytes = new int[parts.length];
        for (int index = 0; index < parts.length; index++)
        {
            try
            {
                bytes[index] = Integer.parseInt(parts[index], 16);
            }
            catch (NumberFormatException e)
            {
                sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("NumberFormatException: ").append(parts[index]).toString());
                return new int[0];
            }
        }
        return bytes;
    }

    /**
     * Mode 1 uses the PIN-code group and any other mode the password group. If the group is
     * missing it is created asynchronously and the member is added later in onFinish CREATE. If it
     * exists, the member is added right away. Each failure goes through handleException.
     */
    @Override
    public final void authenticateWithPin(int mode, String deviceId, String pin)
    {
        sLog.d("Hisight-VerifyManager", "bindController");
        // Stored before the asynchronous create so handleCreateGroupFinish can read them in the
        // callback.
        pinCode = pin;
        authMode = mode;
        // getGroupManagerInstance reuses an instance for 60 seconds and otherwise makes up to two
        // attempts.
        if (!getGroupManagerInstance())
        {
            sLog.e("Hisight-VerifyManager", "bindController:HwDeviceGroupManager instance is null");
            handleException();
        } else
        {
            String groupName;
            if (mode == 1)
                groupName = "CastPlusPinCodeGroup";
            else
                groupName = "CastPlusPwdGroup";
            String groupId = getGroupId(256, groupName);
            if (TextUtils.isEmpty(groupId))
            {
                StringBuilder stringBuilder = (new StringBuilder()).append(groupName).append(" don't exist, and create group");
                sLog.i("Hisight-VerifyManager", stringBuilder.toString());
                timings.createGroupStart = System.currentTimeMillis();
                String createParams = getCreateGroupParams();
                int createResult = groupManager.createGroup("com.huawei.android.airsharing+CastPlusDiscoveryModule", groupName, 256, createParams);
                String resultMessage = (new StringBuilder()).append("create group result is ").append(createResult).toString();
                sLog.d("Hisight-VerifyManager", resultMessage);
                // Only -1 counts as immediate failure; other results wait for onFinish or onError.
                if (createResult == -1)
                {
                    sLog.e("Hisight-VerifyManager", "create device group fail");
                    handleException();
                }
            } else
            {
                sLog.i("Hisight-VerifyManager", (new StringBuilder()).append("add a new device to exist group ").append(groupName).toString());
                if (!addToGroup(groupId, groupName, pinCode))
                {
                    sLog.e("Hisight-VerifyManager", "add a new device to exist group fail directly");
                    handleException();
                }
            }
        }
    }

    /**
     * Skips the group steps and starts device verification directly.
     */
    @Override
    public final void authenticatePeer(int mode, String deviceId)
    {
        sLog.d("Hisight-VerifyManager", "start authController");
        verifyDevice();
    }

    /**
     * Requires deviceManager (set by initAuthentication) and deviceInfo (set by connectDevice).
     * The outcome comes back through verifyCallback.
     */
    final void verifyDevice()
    {
        sLog.d("Hisight-VerifyManager", "start verifyDevice");
        timings.verifyStart = System.currentTimeMillis();
        deviceManager.verifyDevice("com.huawei.android.airsharing", deviceInfo, verifyCallback);
    }

    /**
     * Posts message 3 with the peer id, then message 4. Both go to the same handler, so the
     * handler thread receives them in that order. An empty id only logs; nothing is posted and no
     * failure is reported.
     */
    final void connectVerifiedDevice(String peerDeviceId)
    {
        if (TextUtils.isEmpty(peerDeviceId))
        {
            sLog.e("Hisight-VerifyManager", "remoteDeviceId is empty, connect fail");
        } else
        {
            Message message = Message.obtain();
            message.what = 3;
            message.obj = peerDeviceId;
            getVerifyHandler().sendMessage(message);
            getVerifyHandler().sendEmptyMessage(4);
        }
    }

    /**
     * Synchronized so the check and set of authSuccessReported cannot interleave between two
     * callers. A failure is reported with the current session key. When the attempt is no longer
     * connecting, the connection is torn down. Otherwise success is reported once, the first time
     * both halves are ready; for example, onConnected alone does nothing and the later openSession
     * call reports.
     */
    final synchronized void notifyAuthResult(boolean success)
    {
        String stateMessage = (new StringBuilder()).append("notifyAuthResult isSessionOpened:").append(sessionOpened).append(",isP2pOrWifiConnected:").append(p2pOrWifiConnected).toString();
        sLog.i("Hisight-VerifyManager", stateMessage);
        if (!success)
        {
            byte[] sessionKey = hiSightDevice.getSessionKey();
            ConnectionManager.getInstance().notifyAuthResult(false, sessionKey, "");
        } else
        if (!connecting)
        {
            sLog.i("Hisight-VerifyManager", "device not in connecting state and stop connecting");
            // disconnectDevice calls closeChannel, which also stops the handler thread.
            disconnectDevice();
        } else
        if (sessionOpened && p2pOrWifiConnected && !authSuccessReported)
        {
            authSuccessReported = true;
            timings.networkingEnd = System.currentTimeMillis();
            timings.show();
            byte[] sessionKey = hiSightDevice.getSessionKey();
            ConnectionManager.getInstance().notifyAuthResult(true, sessionKey, "");
        }
    }

    /**
     * Returns true when a usable instance is cached from the last 60000 ms or a new one is
     * obtained. Otherwise it tries at most twice: attempt 0 and attempt 1 call getInstance, and at
     * attempt 2 the loop gives up with false. It returns false at once when the auth message
     * service is absent.
     */
    private boolean getGroupManagerInstance()
    {
        boolean result = true;
        sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("getGroupManagerInstance, lastTime is ").append(lastGroupManagerTime).toString());
        // an instance obtained within the last minute is reused
        if (lastGroupManagerTime == 0L || System.currentTimeMillis() - lastGroupManagerTime >= 60000L)
        {
            if (UtilTools.isAuthMsgServiceExists())
            {
                int attempt = 0;
                do
                {
                    int nextAttempt = attempt + 1;
                    if (attempt > 1)
                    {
                        sLog.e("Hisight-VerifyManager", "retry to get DeviceGroupManager instance: null !");
                        result = false;
                        break;
                    }
                    Context context = UtilTools.getApplicationContext();
                    groupManager = HwDeviceGroupManager.getInstance(context, "com.huawei.android.airsharing+CastPlusDiscoveryModule", groupCallback);
                    if (groupManager != null)
                    {
                        groupManager.getLocalConnectInfo();
                        // The timestamp is set only on success, so a failed fetch is retried on
                        // the next call.
                        lastGroupManagerTime = System.currentTimeMillis();
                        sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("getGroupManagerInstance finish, lastTime is ").append(lastGroupManagerTime).toString());
                        break;
                    }
                    attempt = nextAttempt;
                } while (true);
            } else
            {
                result = false;
            }
        } else
        {
            // Cached path: groupManager still holds the instance from the last successful fetch.
            long elapsed = System.currentTimeMillis() - lastGroupManagerTime;
            sLog.i("Hisight-VerifyManager", (new StringBuilder()).append("There is no need to get instances, ").append(elapsed).append("ms").toString());
        }
        return result;
    }

    /**
     * Reads groupId from the create result. On a parse failure groupId stays null, addToGroup
     * rejects it, and onFinish then calls handleException. The group name follows the stored
     * authMode just as in authenticateWithPin.
     */
    final boolean handleCreateGroupFinish(String result)
    {
        String groupId = null;
        sLog.i("Hisight-VerifyManager", "onCreate group finish");
        try
        {
            JSONObject resultJson = new JSONObject(result);
            groupId = resultJson.getString("groupId");
        }
        catch (JSONException e)
        {
            sLog.e("Hisight-VerifyManager", (new StringBuilder()).append("JSONException onFinish: ").append(e.getLocalizedMessage()).toString());
        }
        timings.createGroupEnd = System.currentTimeMillis();
        String groupName;
        if (authMode == 1)
            groupName = "CastPlusPinCodeGroup";
        else
            groupName = "CastPlusPwdGroup";
        return addToGroup(groupId, groupName, pinCode);
    }

    /**
     * Returns false for any empty argument or when no group manager is available. Otherwise it
     * sends an add-member request with a random request id and returns whether the call returned
     * 0. Completion arrives later in onFinish INVITE or onError.
     */
    private boolean addToGroup(String groupId, String groupName, String pin)
    {
        boolean result;
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(groupName) || TextUtils.isEmpty(pin))
        {
            String emptyMessage = (new StringBuilder()).append("Empty String, groupId:").append(TextUtils.isEmpty(groupId)).append(",groupName:").append(TextUtils.isEmpty(groupName)).append(",pin:").append(TextUtils.isEmpty(pin)).toString();
            sLog.e("Hisight-VerifyManager", emptyMessage);
            result = false;
        } else
        if (!getGroupManagerInstance())
        {
            sLog.e("Hisight-VerifyManager", "addToGroup:HwDeviceGroupManager instance is null");
            result = false;
        } else
        {
            timings.addMemberStart = System.currentTimeMillis();
            long requestId = (new SecureRandom()).nextLong();
            String addMessage = (new StringBuilder()).append("add new device to ").append(groupName).append(",requestId is ").append(requestId).toString();
            sLog.i("Hisight-VerifyManager", addMessage);
            // Join parameters describe the group and PIN; connection parameters describe how to
            // reach the peer from deviceInfo.
            int addResult = groupManager.addMemberToGroup("com.huawei.android.airsharing+CastPlusDiscoveryModule", requestId, getAddParams(groupId, groupName, pin), getConnParams(deviceInfo), 256);
            String resultMessage = (new StringBuilder()).append("addMemberToGroup result is: ").append(addResult).toString();
            sLog.i("Hisight-VerifyManager", resultMessage);
            if (addResult != 0)
                result = false;
            else
                result = true;
        }
        return result;
    }

    /**
     * Builds the join request: group id and name, the local id as addId, the PIN, and isAdmin
     * true. It returns "" when the group id is empty, and after a JSONException returns the keys
     * put so far.
     */
    private String getAddParams(String groupId, String groupName, String pin)
    {
        String params;
        if (TextUtils.isEmpty(groupId))
        {
            sLog.e("Hisight-VerifyManager", "Error groupId is null");
            params = "";
        } else
        {
            JSONObject paramsJson = new JSONObject();
            try
            {
                paramsJson.put("groupId", groupId);
                paramsJson.put("groupName", groupName);
                paramsJson.put("addId", localUdid);
                paramsJson.put("pinCode", pin);
                paramsJson.put("isAdmin", true);
                sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("device group getAddParams ").append(groupName).toString());
            }
            catch (JSONException e)
            {
                String errorMessage = (new StringBuilder()).append("getAddParams: ").append(e.getMessage()).toString();
                sLog.d("Hisight-VerifyManager", errorMessage);
            }
            params = paramsJson.toString();
        }
        return params;
    }

    /**
     * Returns "{}" for a null record, a null address or an unsupported address type. LAN adds the
     * id hash, IP and port. BLE adds the id hash and MAC, with the string "0" for both IP and
     * port.
     */
    private String getConnParams(DeviceInfo info)
    {
        JSONObject paramsJson = new JSONObject();
        if (info == null)
            return paramsJson.toString();
        ConnectAddr connectAddr = selectConnectAddr(info);
        if (connectAddr == null)
            return paramsJson.toString();
        sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("getConnParams: connect type ").append(String.valueOf(connectAddr.getConnectType())).toString());
        try
        {
            if (connectAddr.getConnectType() == ConnectType.LAN)
            {
                paramsJson.put("DEVICE_ID", info.getDevIdHash());
                paramsJson.put("WIFI_IP", connectAddr.getAddress());
                paramsJson.put("WIFI_PORT", connectAddr.getPort());
            } else
            if (connectAddr.getConnectType() == ConnectType.BLE)
            {
                paramsJson.put("DEVICE_ID", deviceInfo.getDevIdHash());
                paramsJson.put("BLE_MAC", connectAddr.getAddress());
                paramsJson.put("WIFI_IP", "0");
                paramsJson.put("WIFI_PORT", "0");
            } else
            {
                sLog.e("Hisight-VerifyManager", (new StringBuilder()).append("getConnParams: connect type error").append(String.valueOf(connectAddr.getConnectType())).toString());
            }
        }
        catch (JSONException e)
        {
            sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("getConnParams: ").append(e.getMessage()).toString());
        }
        return paramsJson.toString();
    }

    /**
     * Create-group parameters containing only groupVisibility -1.
     */
    private String getCreateGroupParams()
    {
        JSONObject paramsJson = new JSONObject();
        try
        {
            paramsJson.put("groupVisibility", -1);
            sLog.i("Hisight-VerifyManager", "create group info");
        }
        catch (JSONException e)
        {
            String errorMessage = Objects.requireNonNull(e.getMessage());
            sLog.e("Hisight-VerifyManager", errorMessage);
        }
        return paramsJson.toString();
    }

    /**
     * Fixed reply to group onRequest callbacks: an empty pinCode and a constant confirmation
     * value.
     */
    final String getOnRequestParams()
    {
        JSONObject paramsJson = new JSONObject();
        try
        {
            paramsJson.put("pinCode", "");
            paramsJson.put("confirmation", 0x80000005);
        }
        catch (JSONException e)
        {
            String errorMessage = (new StringBuilder()).append("getOnRequestParams: ").append(e.getMessage()).toString();
            sLog.d("Hisight-VerifyManager", errorMessage);
        }
        return paramsJson.toString();
    }

    /**
     * Resets state through closeChannel first, then asks the device manager to disconnect. With no
     * connect info it reports disconnect completion at once; otherwise completion is left to
     * connectCallback.onDisconnected. It returns true whatever the outcome.
     */
    @Override
    public final boolean disconnectDevice()
    {
        sLog.d("Hisight-VerifyManager", "disconnect device");
        closeChannel();
        if (connectVerifyInfo != null)
        {
            StringBuilder stringBuilder = (new StringBuilder()).append("mConnectVerifyInfo is type ");
            String typeName = String.valueOf(connectVerifyInfo.getType());
            sLog.d("Hisight-VerifyManager", stringBuilder.append(typeName).toString());
        } else
        {
            sLog.d("Hisight-VerifyManager", "ConnectVerifyInfo is null, notify channel disconnected");
            ConnectionManager.getInstance().notifyReportDisconnectCompleted();
        }
        deviceManager.disconnectDevice("com.huawei.android.airsharing", 1, connectVerifyInfo, connectCallback);
        // Cleared after the call so a later disconnect does not pass the same connection again.
        connectVerifyInfo = null;
        return true;
    }

    /**
     * Resets every per-connection flag, closes the auth channel if one is open and the session if
     * one exists, removes the session server, and stops the handler thread. getVerifyHandler
     * starts a new thread once this one is no longer alive. It returns true.
     */
    @Override
    public final boolean closeChannel()
    {
        authMode = 0;
        pinCode = null;
        connecting = false;
        trustInfo = null;
        sessionOpened = false;
        p2pOrWifiConnected = false;
        sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("close channel ").append(channelId).toString());
        if (channelId != -1L && authMsgService != null)
        {
            authMsgService.closeChannel(channelId);
            channelId = -1L;
        }
        if (session != null)
        {
            SessionService.closeSession(session);
            session = null;
        }
        int removeResult = SessionService.removeSessionServer("com.huawei.android.airsharing", "CastPlusSessionName");
        String resultMessage = (new StringBuilder()).append("removeSessionServer result ").append(removeResult).toString();
        sLog.d("Hisight-VerifyManager", resultMessage);
        quitVerifyThread();
        return true;
    }

    /**
     * Internal errors are reported to ConnectionManager as a timeout rather than with a specific
     * failure code.
     */
    final void handleException()
    {
        sLog.e("Hisight-VerifyManager", "exception happened and disconnect!");
        ConnectionManager.getInstance().notifyTimeout();
    }

    /**
     * An open session takes priority. Without one the bytes go over the auth channel identified by
     * channelId. A non-zero return from either send gives false.
     */
    @Override
    public final boolean sendData(byte[] data)
    {
        boolean result = true;
        if (session != null)
        {
            sLog.d("Hisight-VerifyManager", "sending data through a session");
            int sendResult = session.sendBytes(data);
            if (sendResult != 0)
                result = false;
        } else
        {
            int sendResult = authMsgService.sendMsg(channelId, data);
            if (sendResult != 0)
                result = false;
            else
                result = true;
        }
        return result;
    }

    /**
     * Incoming data arrives through the listeners built in the constructor, so this entry point
     * only logs.
     */
    @Override
    public final void processData(int type, String deviceId, byte[] data)
    {
        sLog.e("Hisight-VerifyManager", "Error: don't need to call processReceivedData method");
    }

    /**
     * Lists trusted devices of the PIN group for mode 1, or the password group otherwise. The
     * local id is removed and duplicates are collapsed through a HashSet, which does not keep the
     * order; for example, [A, local, A, B] becomes A and B. A null or empty list gives
     * Optional.empty().
     */
    @Override
    public final Optional getTrustedPeers(int mode)
    {
        sLog.d("Hisight-VerifyManager", "listTrustPeers method in");
        Optional result;
        if (!getGroupManagerInstance())
        {
            sLog.e("Hisight-VerifyManager", "listTrustPeers:HwDeviceGroupManager instance is null");
            result = Optional.empty();
        } else
        {
            String groupName = "CastPlusPwdGroup";
            if (mode == 1)
                groupName = "CastPlusPinCodeGroup";
            String groupId = getGroupId(256, groupName);
            List trustedDevices = groupManager.listTrustedDevices(groupId);
            if (trustedDevices == null || trustedDevices.isEmpty())
            {
                result = Optional.empty();
            } else
            {
                trustedDevices.remove(localUdid);
                // drop duplicate device ids
                Set uniqueDevices = new HashSet();
                uniqueDevices.addAll(trustedDevices);
                trustedDevices.clear();
                trustedDevices.addAll(uniqueDevices);
                // The list can be empty here if it held only the local id, and it is still wrapped
                // with Optional.of.
                result = Optional.of(trustedDevices);
            }
        }
        return result;
    }

    /**
     * Checks the cached status first: 1 means trusted and any other non-zero value means not
     * trusted. Otherwise it asks the group manager. Mode 1 checks every joined PIN-type group
     * except the password group, mode 2 checks the password group, and other modes give false. A
     * missing group manager triggers handleException and returns false.
     */
    @Override
    public final boolean isPeerTrusted(int mode, String peerDeviceId)
    {
        boolean trusted = false;
        sLog.d("Hisight-VerifyManager", "isTrustPeer method in");
        if (TextUtils.isEmpty(peerDeviceId))
        {
            sLog.e("Hisight-VerifyManager", "isTrustPeer remote device id is empty");
            return trusted;
        }
        int status = getTrustStatus(trustInfo, mode, peerDeviceId);
        if (status != 0)
        {
            sLog.i("Hisight-VerifyManager", (new StringBuilder()).append("isTrustPeer :").append(PeerSettings.toStatusString(status)).toString());
            trusted = false;
            if (status == 1)
                trusted = true;
        } else
        if (!getGroupManagerInstance())
        {
            sLog.e("Hisight-VerifyManager", "isTrustPeer: HwDeviceGroupManager instance is null");
            handleException();
        } else
        if (mode == 1)
        {
            trusted = isPinCodeTrustPeer(peerDeviceId);
            sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("pincode is trust peer ").append(trusted).toString());
        } else
        if (mode == 2)
        {
            String groupId = getGroupId(256, "CastPlusPwdGroup");
            if (!TextUtils.isEmpty(groupId))
            {
                if (groupManager.isDeviceInGroup(groupId, peerDeviceId))
                    trusted = true;
                else
                    sLog.d("Hisight-VerifyManager", "device id is not trust peer in CastPlusPwdGroup");
            }
            sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("password is trust peer ").append(trusted).toString());
        }
        return trusted;
    }

    // 0 means no cached trust state for this device and mode
    private int getTrustStatus(PeerSettings peerSettings, int mode, String peerDeviceId)
    {
        if (peerSettings != null && peerDeviceId != null && Objects.equals(peerDeviceId, peerSettings.deviceId))
        {
            // settings maps a mode to a status; a mode missing from the map yields 0, so the
            // caller falls through to the group manager.
            int status = (Integer) peerSettings.settings.getOrDefault(mode, 0);
            sLog.i("Hisight-VerifyManager", (new StringBuilder()).append("TrustInfo: current authMode:").append(mode).append(",isTrusted:").append(PeerSettings.toStatusString(status)).toString());
            return status;
        } else
        {
            return 0;
        }
    }

    /**
     * Uses cached mode 3 first, on the same rules as isPeerTrusted. Otherwise it returns true for
     * the first joined group of type 1 that contains the peer, and false when there are no such
     * groups or the peer is in none of them.
     */
    @Override
    public final boolean isPeerValid(String peerDeviceId)
    {
        boolean result;
        int status = getTrustStatus(trustInfo, 3, peerDeviceId);
        if (status != 0)
        {
            String statusMessage = (new StringBuilder()).append("TrustInfo: isSameAccount ").append(PeerSettings.toStatusString(status)).toString();
            sLog.i("Hisight-VerifyManager", statusMessage);
            result = false;
            if (status == 1)
                result = true;
        } else
        if (!getGroupManagerInstance())
        {
            result = false;
        } else
        {
            List groupIds = groupManager.listJoinedGroups(1);
            if (groupIds == null)
            {
                sLog.d("Hisight-VerifyManager", "same account group id is null");
                result = false;
            } else
            {
                for (Iterator iterator = groupIds.iterator(); iterator.hasNext();)
                {
                    String groupId = (String) iterator.next();
                    if (groupManager.isDeviceInGroup(groupId, peerDeviceId))
                    {
                        sLog.d("Hisight-VerifyManager", "peer device is same account");
                        return true;
                    }
                }
                sLog.d("Hisight-VerifyManager", "peer device is not same account");
                result = false;
            }
        }
        return result;
    }

    /**
     * Callers must have obtained groupManager first. The password group is removed from the joined
     * list so only the remaining groups count. If that group does not exist getGroupId returns "",
     * and removing "" leaves the list unchanged.
     */
    private boolean isPinCodeTrustPeer(String peerDeviceId)
    {
        List groupIds = groupManager.listJoinedGroups(256);
        if (groupIds == null)
        {
            sLog.d("Hisight-VerifyManager", "listJoinedGroups result is null");
            return false;
        }
        String pwdGroupId = getGroupId(256, "CastPlusPwdGroup");
        groupIds.remove(pwdGroupId);
        for (Iterator iterator = groupIds.iterator(); iterator.hasNext();)
        {
            String groupId = (String) iterator.next();
            sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("isPinCodeTrustPeer : groupId ").append(ApiUtil.maskId(groupId)).append(", uuid ").append(ApiUtil.maskId(peerDeviceId)).toString());
            if (groupManager.isDeviceInGroup(groupId, peerDeviceId))
                return true;
        }
        sLog.i("Hisight-VerifyManager", "PinCode mode check: device is not trusted peer");
        return false;
    }

    /**
     * Queries groups by name with group type 256 in the query. It returns the id of the first
     * entry whose groupName matches exactly, or "" for a null result, no match, or malformed JSON.
     */
    private String getGroupId(int groupType, String groupName)
    {
        JSONObject query = new JSONObject();
        try
        {
            query.put("groupType", 256);
            query.put("groupName", groupName);
            sLog.i("Hisight-VerifyManager", (new StringBuilder()).append("query param is ").append(query).toString());
            List groupInfos = groupManager.getGroupInfo(query.toString());
            if (groupInfos == null)
            {
                sLog.e("Hisight-VerifyManager", "getGroupId, groupInfos is null");
                return "";
            }
            for (Iterator iterator = groupInfos.iterator(); iterator.hasNext();)
            {
                JSONObject groupInfo = new JSONObject((String) iterator.next());
                String groupId = groupInfo.optString("groupId");
                if (groupName.equals(groupInfo.optString("groupName")))
                {
                    sLog.d("Hisight-VerifyManager", (new StringBuilder()).append("we get the group id of ").append(groupName).toString());
                    return groupId;
                }
            }
            return "";
        }
        catch (JSONException e)
        {
            sLog.e("Hisight-VerifyManager", "getGroupId JSONException");
        }
        return "";
    }

    /**
     * Sixteen bytes from a new SecureRandom on each call, so every connection attempt gets its own
     * key.
     */
    static byte[] generateSessionKey()
    {
        byte[] sessionKey = new byte[16];
        (new SecureRandom()).nextBytes(sessionKey);
        return sessionKey;
    }

    // prefers a LAN address, then a BLE address, else the first one
    static ConnectAddr selectConnectAddr(DeviceInfo info)
    {
        // Two passes over the list. For example, [COAP, BLE, LAN] gives LAN, [COAP, BLE] gives BLE
        // and [COAP] gives COAP. An empty list makes get(0) throw IndexOutOfBoundsException.
        for (Iterator iterator = info.getConnectAddrs().iterator(); iterator.hasNext();)
        {
            ConnectAddr connectAddr = (ConnectAddr) iterator.next();
            if (connectAddr.getConnectType() == ConnectType.LAN)
                return connectAddr;
        }
        for (Iterator iterator = info.getConnectAddrs().iterator(); iterator.hasNext();)
        {
            ConnectAddr connectAddr = (ConnectAddr) iterator.next();
            if (connectAddr.getConnectType() == ConnectType.BLE)
                return connectAddr;
        }
        return (ConnectAddr) info.getConnectAddrs().get(0);
    }

    /**
     * Delete request for one member, with isForceDelete set to true.
     */
    private String getDeleteParams(String groupId, String deleteId)
    {
        JSONObject paramsJson = new JSONObject();
        try
        {
            paramsJson.put("groupId", groupId);
            paramsJson.put("deleteId", deleteId);
            paramsJson.put("isForceDelete", true);
        }
        catch (JSONException e)
        {
            sLog.e("Hisight-VerifyManager", "JSONException: getDeleteParams");
        }
        return paramsJson.toString();
    }

    /**
     * Removes a peer from the PIN group for mode 1, or the password group otherwise, but never
     * when the id equals the local id. The deletion result is only logged and null is passed as
     * the final argument.
     */
    @Override
    public final void removeAuthInfo(int mode, String peerDeviceId)
    {
        String startMessage = (new StringBuilder()).append("deleteLocalAuthInfo method in ").append(UtilTools.maskString(peerDeviceId)).toString();
        sLog.i("Hisight-VerifyManager", startMessage);
        if (!getGroupManagerInstance())
        {
            sLog.e("Hisight-VerifyManager", "deleteLocalAuthInfo: HwDeviceGroupManager instance is null");
        } else
        {
            // An empty id passes this check, as does any id other than the local one.
            if (TextUtils.isEmpty(peerDeviceId) || !Objects.equals(localUdid, peerDeviceId))
            {
                String groupName;
                if (mode == 1)
                    groupName = "CastPlusPinCodeGroup";
                else
                    groupName = "CastPlusPwdGroup";
                String groupId = getGroupId(256, groupName);
                long requestId = (new SecureRandom()).nextLong();
                String deleteParams = getDeleteParams(groupId, peerDeviceId);
                int deleteResult = groupManager.deleteMemberFromGroup("com.huawei.android.airsharing+CastPlusDiscoveryModule", requestId, deleteParams, null);
                String resultMessage = (new StringBuilder()).append("deleteMemberFromGroup result is ").append(deleteResult).toString();
                sLog.i("Hisight-VerifyManager", resultMessage);
            } else
            {
                sLog.i("Hisight-VerifyManager", "don't delete local device id");
            }
        }
    }

    /**
     * Only stops the handler thread; the channel, session and group manager are left untouched.
     */
    public final void deInit()
    {
        sLog.d("Hisight-VerifyManager", "deInit");
        quitVerifyThread();
    }

    public final ConnectInfo getConnectInfo()
    {
        return connectVerifyInfo;
    }

    /**
     * Creates the thread and handler on first use or after the old thread has ended.
     * HandlerThread.getLooper waits until the new thread's looper exists, so the handler is bound
     * to a running looper.
     */
    final VerifyHandler getVerifyHandler()
    {
        if (handlerThread == null || !handlerThread.isAlive())
        {
            handlerThread = new HandlerThread("VerifyThread");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            handler = new VerifyHandler(looper, this);
            sLog.i("Hisight-VerifyManager", "start new handlerThread");
        }
        return handler;
    }

    /**
     * Looper.quit drops any messages still queued. The field is kept, and getVerifyHandler detects
     * the ended thread through isAlive.
     */
    private void quitVerifyThread()
    {
        if (handlerThread != null)
        {
            handlerThread.quit();
            sLog.i("Hisight-VerifyManager", "quit verify handlerThread");
        }
    }

    /**
     * These callback objects are declared here but assigned in the constructor. They are passed to
     * the device manager, the auth message service, the session service and the group manager.
     */
    private DeviceManager.ServiceConnectionListener serviceConnectionListener;
    private IAuthMsgListener authMsgListener;
    private VerifyCallback verifyCallback;
    IConnectCallback connectCallback;
    ISessionListener sessionListener;
    private HwDeviceGroupManager.HichainGroupCallback groupCallback;
}
