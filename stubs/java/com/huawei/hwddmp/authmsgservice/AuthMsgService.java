package com.huawei.hwddmp.authmsgservice;

import android.util.Log;

import com.huawei.android.os.BuildEx;
import com.huawei.hwddmp.client.NearbyNetwork;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor nearby SDK's auth message service: a message channel to a found device
 * before it is trusted. Only LAN addresses (WIFI_IP, WIFI_PORT) can be reached here. Opening
 * connects over TCP and exchanges device ids in a hello; the listener then hears of the open
 * channel, of each message and of the close, on the channel's own thread. While the channel is
 * open the peer is an online node.
 */
public final class AuthMsgService {
    private static final String TAG = "hwddmp-AuthMsg";

    private static final Map<String, AuthMsgService> INSTANCES = new HashMap<>();

    private static final AtomicLong CHANNEL_IDS = new AtomicLong();

    private final String busName;

    private final Map<Long, Socket> channels = new ConcurrentHashMap<>();

    private volatile IAuthMsgListener listener;

    private AuthMsgService(String busName) {
        this.busName = busName;
    }

    public static synchronized AuthMsgService getInstance(String pkgName, String busName) {
        return INSTANCES.computeIfAbsent(busName, AuthMsgService::new);
    }

    public int addListener(IAuthMsgListener authMsgListener) {
        listener = authMsgListener;
        return 0;
    }

    public void removeListener() {
        listener = null;
    }

    /**
     * Returns the new channel's id, or -1 when the address is not a LAN one.
     */
    public long openChannel(JSONObject authInfo, String type) {
        String ip = authInfo.optString("WIFI_IP");
        int port = authInfo.optInt("WIFI_PORT");
        if (ip.isEmpty() || port <= 0) {
            Log.w(TAG, "openChannel: no LAN address, no other medium here");
            return -1;
        }
        long channelId = CHANNEL_IDS.incrementAndGet();
        new Thread(() -> runChannel(channelId, ip, port), "hwddmp-auth-" + channelId).start();
        return channelId;
    }

    private void runChannel(long channelId, String ip, int port) {
        String peerUdid = null;
        try (Socket socket = NearbyNetwork.connect(ip, port)) {
            NearbyNetwork.writeJson(socket, new JSONObject().put("type", "channel").put("udid", BuildEx.getUDID())
                    .put("busName", busName));
            peerUdid = NearbyNetwork.readJson(socket).getString("udid");
            channels.put(channelId, socket);
            NearbyNetwork.setOnline(peerUdid, socket);
            IAuthMsgListener current = listener;
            if (current != null) {
                current.onChannelOpened(channelId, ip, peerUdid, true);
            }
            while (true) {
                byte[] data = NearbyNetwork.readFrame(socket);
                current = listener;
                if (current != null) {
                    current.onMsgReceived(channelId, data);
                }
            }
        } catch (IOException | JSONException e) {
            Log.i(TAG, "channel " + channelId + " ends: " + e.getMessage());
        } finally {
            channels.remove(channelId);
            if (peerUdid != null) {
                NearbyNetwork.setOnline(peerUdid, null);
            }
            IAuthMsgListener current = listener;
            if (current != null) {
                current.onChannelClosed(channelId, "closed");
            }
        }
    }

    /**
     * Returns 0 when the message was sent.
     */
    public int sendMsg(long channelId, byte[] data) {
        return NearbyNetwork.sendFrame(channels.get(channelId), data);
    }

    public void closeChannel(long channelId) {
        Socket socket = channels.remove(channelId);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed");
            }
        }
    }
}
