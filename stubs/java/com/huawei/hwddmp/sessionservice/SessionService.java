package com.huawei.hwddmp.sessionservice;

import android.util.Log;

import com.huawei.android.os.BuildEx;
import com.huawei.hwddmp.client.NearbyNetwork;
import com.huawei.hwddmp.servicebus.SessionAttribute;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor soft bus SDK's session service. A session goes to an online node (one
 * with an open auth channel, see {@link NearbyNetwork}) over TCP at that node's address; the peer
 * answers the session hello with a status, 0 accepting. What arrives on an open session goes to
 * the listener of the opener's own session server, on the session's thread.
 */
public final class SessionService {
    public static final int ERROR_NO_PEER = 400001;

    public static final int ERROR_CANCELLED = 400007;

    private static final String TAG = "hwddmp-Session";

    private static final Map<String, ISessionListener> SERVERS = new ConcurrentHashMap<>();

    private static volatile int errorCode = 0;

    private SessionService() {
    }

    public static int createSessionServer(String pkgName, String sessionName, ISessionListener listener) {
        SERVERS.put(sessionName, listener);
        return 0;
    }

    public static int removeSessionServer(String pkgName, String sessionName) {
        return SERVERS.remove(sessionName) == null ? -1 : 0;
    }

    public static Session openSession(String mySessionName, String peerSessionName, String peerDeviceId,
            String groupId, SessionAttribute attribute) {
        Socket node = NearbyNetwork.nodeSocket(peerDeviceId);
        if (node == null) {
            errorCode = ERROR_NO_PEER;
            return null;
        }
        try {
            Socket socket = NearbyNetwork.connect(node.getInetAddress().getHostAddress(), node.getPort());
            NearbyNetwork.writeJson(socket, new JSONObject().put("type", "session").put("name", peerSessionName)
                    .put("udid", BuildEx.getUDID()).put("sessionType", attribute.getType()));
            int status = NearbyNetwork.readJson(socket).optInt("status", -1);
            if (status != 0) {
                socket.close();
                errorCode = status;
                return null;
            }
            Session session = new Session(mySessionName, peerSessionName, peerDeviceId, socket);
            ISessionListener listener = SERVERS.get(mySessionName);
            if (listener != null) {
                listener.onSessionOpened(session);
            }
            new Thread(() -> receive(session), "hwddmp-session-" + mySessionName).start();
            errorCode = 0;
            return session;
        } catch (IOException | JSONException e) {
            Log.i(TAG, "openSession failed: " + e.getMessage());
            errorCode = ERROR_NO_PEER;
            return null;
        }
    }

    private static void receive(Session session) {
        try {
            while (true) {
                byte[] data = session.receive();
                ISessionListener listener = SERVERS.get(session.getMySessionName());
                if (listener != null) {
                    listener.onBytesReceived(session, data);
                }
            }
        } catch (IOException e) {
            session.close();
            ISessionListener listener = SERVERS.get(session.getMySessionName());
            if (listener != null) {
                listener.onSessionClosed(session);
            }
        }
    }

    public static void closeSession(Session session) {
        if (session != null) {
            session.close();
        }
    }

    /**
     * No session is pending here once openSession has returned, so there is nothing to cancel.
     */
    public static int cancelSession(String mySessionName, String peerSessionName, String peerDeviceId,
            String groupId, SessionAttribute attribute) {
        errorCode = ERROR_CANCELLED;
        return 0;
    }

    public static int getErrorCode() {
        return errorCode;
    }
}
