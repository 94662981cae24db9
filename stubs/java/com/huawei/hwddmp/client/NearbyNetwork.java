package com.huawei.hwddmp.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the vendor nearby (soft bus) SDK: what the SDK's service reaches of the
 * network. The devices nearby are the addresses listed in the setting {@code hwddmp.nearby.peers}
 * (a Java system property, "host:port" entries separated by commas); the host and tests point it
 * at sinks on this machine. Every exchange with them is a TCP connection carrying length-prefixed
 * frames whose first frame is a JSON hello. The devices with an open auth channel are the online
 * nodes.
 */
public final class NearbyNetwork {
    public static final String PEERS_SETTING = "hwddmp.nearby.peers";

    private static final int CONNECT_TIMEOUT_MS = 2000;

    private static final int MAX_FRAME = 1 << 20;

    /**
     * Online nodes: peer UDID to the socket of its auth channel.
     */
    static final Map<String, Socket> ONLINE_NODES = new ConcurrentHashMap<>();

    private NearbyNetwork() {
    }

    static List<InetSocketAddress> peers() {
        List<InetSocketAddress> peers = new ArrayList<>();
        for (String entry : System.getProperty(PEERS_SETTING, "").split(",")) {
            int colon = entry.trim().lastIndexOf(':');
            if (colon > 0) {
                try {
                    peers.add(new InetSocketAddress(entry.trim().substring(0, colon),
                            Integer.parseInt(entry.trim().substring(colon + 1))));
                } catch (NumberFormatException e) {
                    // not an address: skipped
                }
            }
        }
        return peers;
    }

    public static Socket connect(String host, int port) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        socket.setTcpNoDelay(true);
        return socket;
    }

    public static void writeFrame(Socket socket, byte[] data) throws IOException {
        synchronized (socket) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
    }

    /**
     * Sends one frame; 0 when it was sent, -1 when there is no socket or no data or sending fails.
     */
    public static int sendFrame(Socket socket, byte[] data) {
        if (socket == null || data == null) {
            return -1;
        }
        try {
            writeFrame(socket, data);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static byte[] readFrame(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = in.readInt();
        if (length < 0 || length > MAX_FRAME) {
            throw new IOException("bad frame length " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    public static JSONObject readJson(Socket socket) throws IOException {
        try {
            return new JSONObject(new String(readFrame(socket), java.nio.charset.StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("not a JSON frame", e);
        }
    }

    public static void writeJson(Socket socket, JSONObject json) throws IOException {
        writeFrame(socket, json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static String nodeIdOf(String udid) {
        return "node-" + Integer.toHexString(udid.hashCode());
    }

    static String udidOfNode(String nodeId) {
        for (String udid : ONLINE_NODES.keySet()) {
            if (nodeIdOf(udid).equals(nodeId) || udid.equals(nodeId)) {
                return udid;
            }
        }
        return null;
    }

    /**
     * The auth channel socket of an online node, by node id or UDID, or null.
     */
    public static Socket nodeSocket(String nodeOrUdid) {
        String udid = nodeOrUdid == null ? null : udidOfNode(nodeOrUdid);
        return udid == null ? null : ONLINE_NODES.get(udid);
    }

    /**
     * Marks a peer online while its auth channel is open (the auth message service calls this).
     */
    public static void setOnline(String udid, Socket socket) {
        if (socket == null) {
            ONLINE_NODES.remove(udid);
        } else {
            ONLINE_NODES.put(udid, socket);
        }
    }
}
