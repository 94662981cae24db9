package castsink;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.RtspMessage;
import com.huawei.hwddmp.client.NearbyNetwork;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Part of the Cast+ sink stand-in: the sink's end of the phone's RTSP channel. Messages are
 * length-prefixed, and encrypted with the session key once a cipher is chosen.
 */
public class RtspLink {
    public final Socket socket;

    /** The chosen cipher's id; 0 while the messages go in the clear. */
    public int key;

    private final byte[] sessionKey;

    public RtspLink(Socket socket, byte[] sessionKey) {
        this.socket = socket;
        this.sessionKey = sessionKey.clone();
    }

    public void send(String message) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        NearbyNetwork.writeFrame(socket, key > 0 ? encrypt(data) : data);
    }

    /**
     * Encrypts data for the phone with the session key and the chosen cipher.
     */
    public byte[] encrypt(byte[] data) {
        return ApiUtil.encrypt(key, data, sessionKey);
    }

    public String next() throws IOException {
        byte[] data = NearbyNetwork.readFrame(socket);
        return new String(key > 0 ? ApiUtil.decrypt(key, data, sessionKey) : data, StandardCharsets.UTF_8);
    }

    /**
     * Answers a request with 200 OK, echoing its CSeq, with the given header lines.
     */
    public void answer(String request, String... headers) throws IOException {
        send("RTSP/1.0 200 OK\r\nCSeq: " + RtspMessage.parse(request).getCseq() + "\r\n" + String.join("", headers)
                + "\r\n");
    }
}
