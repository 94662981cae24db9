package castsink;

import android.util.Log;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.hisight.auth.PinCodeProducer;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.RtspMessage;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.hmskit.utils.HexUtil;
import com.huawei.hwddmp.client.NearbyNetwork;
import com.huawei.security.deviceauth.ConfirmParams;
import com.huawei.security.deviceauth.HwDevAuthCallback;
import com.huawei.security.deviceauth.HwDeviceAuthManager;
import com.huawei.security.deviceauth.OperationCode;
import com.huawei.security.deviceauth.OperationParameter;
import com.huawei.security.deviceauth.SessionInfo;
import com.huawei.security.deviceauth.UserInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a Cast+ sink (a TV) on this machine: a device that the nearby SDK stand-in reaches
 * over TCP on loopback (see NearbyNetwork). It describes itself to discovery, takes one auth
 * channel at a time and answers the phone's connect handshake: it asks for the PIN it shows, or,
 * when it was given tag data to share (a tap to connect), for the user's consent only, with the
 * PIN both ends derive from that data and a salt; a peer it trusts authenticates without a PIN. It
 * binds through the device-authentication stand-in, counts wrong PINs (three end the attempt as
 * "over retry"), and answers the consultation by connecting to the phone's RTSP server port. There
 * it plays the sink's part of the RTSP exchange up to SETUP, connects the media and remote control
 * channels whose ports the phone answers (and reads what they carry), and keeps the actions the
 * phone triggers later (PLAY, PAUSE, TEARDOWN). Its remote pauses and plays the mirror with RTSP
 * requests of its own, and its touch screen sends touches over the remote control channel. In the
 * media-resource mode it opens no channels: its player (SinkPlayer) plays what the app casts.
 */
public final class CastSink {
    public static final int MAX_PIN_FAILURES = 3;

    private static final String TAG = "CastSink";

    private static final int RESULT_WRONG_PIN_GENERIC = 1;

    private static final int RESULT_OVER_RETRY_GENERIC = 10;

    private static final String CIPHERS = "AES_128_GCM,AES_128_CTR";

    static final String URL = "rtsp://localhost/hisight1.1";

    /**
     * A 720p screen; the source's own values stand for the rest. The player plays H.264 and H.265
     * video and AAC and MP3 audio; the decoder splices no slices.
     */
    private static final String CAPABILITIES = "his_version: 1.1\r\nhis_video_formats: codecs 1;fps 30;"
            + "width 1280;height 720;gop 30;bitrate 4000000;vbr-min 2000000;vbr-max 8000000;\r\n"
            + "his_uibc_capability: input_category_list=GENERIC;generic_cap_list=left_point_down, left_point_up, "
            + "left_move;\r\n"
            + "his_player_controller_capability: {\"VIDEO\":{\"H264\":1,\"H265\":1},\"AUDIO\":{\"AAC\":1,\"MP3\":1}}\r\n"
            + "his_media_capability: {\"slice_num_splice\":false}\r\n";

    private final String name;

    private final String udid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);

    private final HwDeviceAuthManager authManager = HwDeviceAuthManager.getInstance(null, null);

    private final UserInfo selfUser = new UserInfo("generic", udid.getBytes(StandardCharsets.UTF_8), 1);

    private final String pin = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1000000));

    private ServerSocket server;

    private volatile String tagData;

    private volatile int pinFailures;

    private volatile boolean virgin = true;

    private volatile Socket busyChannel;

    private volatile RtspLink rtspLink;

    private volatile Socket remoteControl;

    private volatile SinkPlayer player;

    private final AtomicInteger cseq = new AtomicInteger();

    private final List<String> triggers = new CopyOnWriteArrayList<>();

    public CastSink(String name) {
        this.name = name;
        authManager.registerNewUser(selfUser, 0, null, null);
    }

    /**
     * Starts listening on a free loopback port; returns "host:port" for the nearby peers setting.
     */
    public String start() throws IOException {
        server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        new Thread(this::accept, TAG + "-accept").start();
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        RtspLink rtsp = rtspLink;
        if (rtsp != null) {
            rtsp.socket.close();
        }
    }

    public String getUdid() {
        return udid;
    }

    /**
     * The PIN this sink shows on its screen.
     */
    public String getDisplayedPin() {
        return pin;
    }

    /**
     * With tag data, a connect needs the user's consent only (the data is read from the sink's tag).
     */
    public void setTagData(String data) {
        tagData = data;
    }

    public int getPinFailures() {
        return pinFailures;
    }

    /**
     * Whether the phone's RTSP server took this sink's connection after the consultation.
     */
    public boolean isRtspConnected() {
        RtspLink rtsp = rtspLink;
        return rtsp != null && rtsp.socket.isConnected() && !rtsp.socket.isClosed();
    }

    /**
     * The media player of the last session.
     */
    public SinkPlayer getPlayer() {
        return player;
    }

    /**
     * The actions the phone triggered on this sink after SETUP, in order.
     */
    public List<String> getTriggers() {
        return Collections.unmodifiableList(triggers);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), TAG + "-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket peer = socket) {
            JSONObject hello = NearbyNetwork.readJson(peer);
            switch (hello.optString("type")) {
                case "discover":
                    NearbyNetwork.writeJson(peer, describe());
                    break;
                case "channel":
                    serveChannel(peer, hello.getString("udid"));
                    break;
                default:
                    // no soft bus sessions on this sink
                    NearbyNetwork.writeJson(peer, new JSONObject().put("status", -1));
                    break;
            }
        } catch (IOException | JSONException e) {
            Log.i(TAG, "connection ends: " + e.getMessage());
        }
    }

    private JSONObject describe() throws JSONException {
        // mirror (0x08) and app stream (0x04), auth version 1.0, product id "01A2"
        byte[] custData = {0x0C, 0, '0', '1', 'A', '2'};
        return new JSONObject().put("devIdHash", udid).put("name", name).put("deviceType", "9C")
                .put("port", server.getLocalPort())
                .put("custData", new JSONObject().put("CAST_PLUS", HexUtil.toHexString(custData, false)));
    }

    private void serveChannel(Socket channel, String phoneUdid) throws IOException, JSONException {
        NearbyNetwork.writeJson(channel, new JSONObject().put("udid", udid));
        if (busyChannel != null) {
            send(channel, 1, new JSONObject().put("handshakeResult", 4));
            return;
        }
        busyChannel = channel;
        try {
            Exchange exchange = new Exchange(channel, phoneUdid);
            while (true) {
                JSONObject envelope = NearbyNetwork.readJson(channel);
                String data = envelope.optString("data");
                switch (envelope.optInt("operType")) {
                    case 1:
                        exchange.handshake(new JSONObject(data));
                        break;
                    case 2:
                        authManager.processReceivedData(exchange.operation, data.getBytes(StandardCharsets.UTF_8));
                        break;
                    case 3:
                        exchange.consult(new JSONObject(data));
                        break;
                    default:
                        break;
                }
            }
        } finally {
            busyChannel = null;
        }
    }

    private void serveRtsp(RtspLink rtsp, SinkPlayer player) {
        List<Socket> streams = new ArrayList<>();
        try (Socket phone = rtsp.socket) {
            rtsp.send("ANNOUNCE " + URL + " RTSP/1.0\r\nCSeq: " + cseq.incrementAndGet()
                    + "\r\nencrypt_description: encrypt_list=" + CIPHERS + ";\r\n\r\n");
            Socket video = new Socket();
            video.bind(new InetSocketAddress(phone.getLocalAddress(), 0));
            streams.add(video);
            while (true) {
                String message = rtsp.next();
                RtspMessage parsed = RtspMessage.parse(message);
                if (message.startsWith("RTSP/")) {
                    String transport = parsed.getHeaders().get("transport");
                    if (transport != null && player.isMediaMode()) {
                        // the TV's player plays the app's media itself: no mirror to receive
                        player.ready();
                    } else if (transport != null) {
                        // the answer to SETUP: the media and remote control ports
                        int mediaPort = RtspMessage.parseIntField(RtspMessage.getTargetString(transport,
                                "server_port=", ";"));
                        int controlPort = RtspMessage.parseIntField(RtspMessage.getTargetString(transport,
                                "remotectl_port=", null));
                        video.connect(new InetSocketAddress(phone.getInetAddress(), mediaPort));
                        streams.add(NearbyNetwork.connect(phone.getInetAddress().getHostAddress(), mediaPort));
                        remoteControl = NearbyNetwork.connect(phone.getInetAddress().getHostAddress(), controlPort);
                        streams.add(remoteControl);
                        for (Socket stream : streams) {
                            new Thread(() -> drain(stream), TAG + "-stream").start();
                        }
                    }
                    continue;
                }
                String trigger = parsed.getHeaders().get("his_trigger_method");
                if (trigger != null && !"SETUP".equals(trigger) && !"SEND_EVENT_CHANGE".equals(trigger)) {
                    triggers.add(trigger);
                }
                if (message.startsWith("OPTIONS")) {
                    rtsp.answer(message, "Public: GET_PARAMETER, SET_PARAMETER\r\n");
                    rtsp.send("OPTIONS * RTSP/1.0\r\nCSeq: " + cseq.incrementAndGet() + "\r\nRequire: hisight\r\n\r\n");
                } else if (message.startsWith("GET_PARAMETER") && message.contains("his_video_formats")) {
                    rtsp.answer(message, CAPABILITIES);
                } else {
                    rtsp.answer(message);
                }
                if (message.startsWith("ANNOUNCE")) {
                    // from here on the messages are encrypted with the control cipher of the list
                    rtsp.key = ApiUtil.getAlgorithmId(ApiUtil.selectControlAlgorithm(ApiUtil.parseCipherList(CIPHERS)));
                } else if ("SETUP".equals(trigger)) {
                    rtsp.send("SETUP " + URL + "/streamid=0 RTSP/1.0\r\nCSeq: " + cseq.incrementAndGet()
                            + "\r\nTransport: RTP/AVP/TCP;unicast;client_port=" + video.getLocalPort() + "\r\n\r\n");
                }
                player.take(parsed);
            }
        } catch (IOException | JSONException e) {
            Log.i(TAG, "rtsp ends: " + e.getMessage());
        } finally {
            for (Socket stream : streams) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.w(TAG, "cannot close a stream");
                }
            }
        }
    }

    /**
     * Sends the phone a request of the TV's remote: PAUSE or PLAY of the mirror.
     */
    public void request(String method) throws IOException {
        rtspLink.send(method + " " + URL + "/streamid=0 RTSP/1.0\r\nCSeq: " + cseq.incrementAndGet() + "\r\n\r\n");
    }

    /**
     * Sends the phone a touch of one finger on the TV's screen, at x, y of the picture's pixels:
     * a generic input (0 down, 1 up, 2 move) in a remote control packet whose header (version 0,
     * input category 0, packet length) goes in the clear and the rest encrypted with the session key.
     */
    public void touch(int type, int x, int y) throws IOException {
        // the header's last 6 bytes, then the input: type, body length, 1 pointer (id 0, x, y), the TV's time
        byte[] payload = rtspLink.encrypt(ByteBuffer.allocate(19).put(new byte[6]).put((byte) type)
                .putShort((short) 10).put((byte) 1).put((byte) 0).putShort((short) x).putShort((short) y)
                .putInt((int) (System.currentTimeMillis() & Integer.MAX_VALUE)).array());
        remoteControl.getOutputStream().write(ByteBuffer.allocate(4 + payload.length).putShort((short) 0)
                .putShort((short) (4 + payload.length)).put(payload).array());
    }

    /**
     * Reads what the phone sends on a media or remote control channel until it closes.
     */
    private static void drain(Socket stream) {
        byte[] buffer = new byte[65536];
        try {
            while (stream.getInputStream().read(buffer) >= 0) {
                // the sink's decoder and screen are not stood in for
            }
        } catch (IOException e) {
            Log.i(TAG, "stream ends: " + e.getMessage());
        }
    }

    private static void send(Socket channel, int operType, JSONObject data) throws IOException, JSONException {
        JSONObject envelope = new JSONObject().put("version", "1.0").put("operType", operType)
                .put("sequenceNumber", new SecureRandom().nextInt()).put("data", data.toString());
        NearbyNetwork.writeJson(channel, envelope);
    }

    /**
     * One phone's connect attempt over an auth channel.
     */
    private final class Exchange implements HwDevAuthCallback {
        final Socket channel;

        final String phoneUdid;

        final OperationParameter operation;

        String agreedPin;

        byte[] sessionKey;

        Exchange(Socket channel, String phoneUdid) {
            this.channel = channel;
            this.phoneUdid = phoneUdid;
            operation = new OperationParameter(new SessionInfo(UUID.randomUUID().toString(), "generic",
                    udid.getBytes(StandardCharsets.UTF_8), 1, phoneUdid.getBytes(StandardCharsets.UTF_8), 0, null));
            operation.setCallbackHandler(this);
        }

        void handshake(JSONObject phone) throws IOException, JSONException {
            boolean trusted = phone.optBoolean("isGenericTrusted") && authManager.isTrustPeer(
                    new UserInfo("generic", phoneUdid.getBytes(StandardCharsets.UTF_8), 0), null, true);
            askForAuth(trusted);
        }

        private void askForAuth(boolean trusted) throws IOException, JSONException {
            JSONObject reply = new JSONObject().put("handshakeResult", 0).put("packageName", "castsink")
                    .put("castpluskitVersionName", "1.0").put("productName", name).put("productId", "01A2")
                    .put("allowedAlways", true).put("authMode", 1).put("isGenericTrusted", trusted)
                    .put("isConfirmed", true);
            String tag = tagData;
            if (tag == null) {
                agreedPin = pin;
                reply.put("triggerType", 0);
            } else {
                String salt = UUID.randomUUID().toString();
                agreedPin = PinCodeProducer.generatePinCode(tag, salt);
                reply.put("triggerType", 1).put("salt", salt);
            }
            send(channel, 1, reply);
        }

        void consult(JSONObject consultation) throws IOException, JSONException {
            byte[] port = ApiUtil.decrypt(1, consultation.getString("port").getBytes(StandardCharsets.ISO_8859_1),
                    sessionKey);
            if (port.length != 4) {
                send(channel, 3, new JSONObject().put("consultResult", 9));
                return;
            }
            int rtspPort = Utils.byteArrayToInt(port);
            send(channel, 3, new JSONObject().put("consultResult", 0).put("isVirginSink", virgin));
            virgin = false;
            RtspLink rtsp = new RtspLink(NearbyNetwork.connect(channel.getInetAddress().getHostAddress(), rtspPort),
                    sessionKey);
            rtspLink = rtsp;
            SinkPlayer tv = new SinkPlayer(rtsp, sessionKey, cseq);
            player = tv;
            new Thread(() -> serveRtsp(rtsp, tv), TAG + "-rtsp").start();
        }

        @Override
        public void onOperationFinished(String sessionId, OperationCode operationCode, int result, byte[] data) {
            if (result == 0) {
                return;
            }
            try {
                pinFailures++;
                if (pinFailures >= MAX_PIN_FAILURES) {
                    send(channel, 3, new JSONObject().put("consultResult", RESULT_OVER_RETRY_GENERIC));
                } else {
                    send(channel, 3, new JSONObject().put("consultResult", RESULT_WRONG_PIN_GENERIC));
                }
            } catch (IOException | JSONException e) {
                Log.w(TAG, "cannot answer the failed authentication");
            }
        }

        @Override
        public boolean onDataTransmit(String sessionId, byte[] data) {
            try {
                send(channel, 2, new JSONObject(new String(data, StandardCharsets.UTF_8)));
                return true;
            } catch (IOException | JSONException e) {
                return false;
            }
        }

        @Override
        public void onSessionKeyReturned(String sessionId, byte[] key) {
            sessionKey = key;
        }

        @Override
        public ConfirmParams onReceiveRequest(String sessionId, OperationCode operationCode) {
            return new ConfirmParams(HwDeviceAuthManager.ACCEPTED, agreedPin, 16);
        }
    }
}
