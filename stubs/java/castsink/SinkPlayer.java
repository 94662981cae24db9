package castsink;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.RtspMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the Cast+ sink stand-in: the TV's media player, which plays what an app casts in the
 * media-resource mode. It reports itself ready, reads the player commands that the phone sends as
 * event changes of the player control module, keeps each with its values, plays the media list
 * they name (a media that the phone serves from its own file server, a "local:" URL, is fetched
 * from there and decrypted with the session key; media on the internet are not fetched), and
 * answers each command as a player does, with its state, position, volume or list item. It has no
 * clock: the position moves only on a seek.
 */
public final class SinkPlayer {
    private static final String MODULE = "1003";

    // player states as the app's listeners read them
    private static final int STOPPED = 1;

    private static final int PLAYING = 2;

    private static final int PAUSED = 3;

    private final RtspLink rtsp;

    private final byte[] sessionKey;

    private final AtomicInteger cseq;

    private final List<String> commands = new CopyOnWriteArrayList<>();

    private final Map<String, byte[]> fetched = new ConcurrentHashMap<>();

    private volatile boolean mediaMode;

    private volatile JSONArray media = new JSONArray();

    private int item;

    private int position;

    private int volume = 50;

    private boolean muted;

    SinkPlayer(RtspLink rtsp, byte[] sessionKey, AtomicInteger cseq) {
        this.rtsp = rtsp;
        this.sessionKey = sessionKey.clone();
        this.cseq = cseq;
    }

    /**
     * The player commands taken, in order: each one's type and its parameter values.
     */
    public List<String> getCommands() {
        return Collections.unmodifiableList(commands);
    }

    /**
     * The URLs of the media list it plays, as the phone gave them.
     */
    public List<String> getMedia() {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < media.length(); i++) {
            urls.add(media.optJSONObject(i).optString("MEDIA_URL"));
        }
        return urls;
    }

    /**
     * What it fetched of a media from the phone's file server, or null.
     */
    public byte[] getFetched(String url) {
        return fetched.get(url);
    }

    boolean isMediaMode() {
        return mediaMode;
    }

    /**
     * Tells the phone that the player is ready for the app's media.
     */
    void ready() throws IOException {
        rtsp.send("RENDER_READY " + CastSink.URL + " RTSP/1.0\r\nCSeq: " + cseq.incrementAndGet() + "\r\nreadyflag: 1\r\n\r\n");
    }

    /**
     * Takes a request of the phone: the projection mode that its parameters set, or a player command.
     */
    void take(RtspMessage request) throws IOException, JSONException {
        String extended = request.getHeaders().get("his_extended_field");
        if (extended != null) {
            mediaMode = "MEDIA_RESOURCE".equals(RtspMessage.getTargetString(extended, "projection_mode ", ";"));
        }
        String param = request.getHeaders().get("param");
        if (MODULE.equals(request.getHeaders().get("module_id")) && param != null) {
            command(new JSONObject(param));
        }
    }

    private void command(JSONObject command) throws IOException, JSONException {
        String type = command.getString("CONTROLER_ACTION_TYPE");
        StringBuilder kept = new StringBuilder(type);
        for (Iterator<String> keys = command.keys(); keys.hasNext();) {
            String key = keys.next();
            if (key.startsWith("CONTROLER_ACTION_PARAMETER_")) {
                kept.append(' ').append(command.get(key));
            }
        }
        commands.add(kept.toString());
        switch (type) {
            case "CAST_PLAY":
                media = command.getJSONArray("CONTROLER_ACTION_BODY");
                play(0);
                break;
            case "CAST_PAUSE":
                status(PAUSED);
                break;
            case "CAST_RESUME":
                status(PLAYING);
                break;
            case "CAST_STOP":
                status(STOPPED);
                break;
            case "CAST_SEEK":
                position = command.getInt("CONTROLER_ACTION_PARAMETER_SEEK_POSITION");
                answer("PLAYER_POSITION_CHANGED", "RESPONSE_PARAMETER_POSITION", position);
                break;
            case "CAST_SET_VOLUME":
                volume = command.getInt("CONTROLER_ACTION_PARAMETER_VOLUME");
                answer("PLAYER_VOLUME_CHANGED", "RESPONSE_PARAMETER_VOLUME", volume);
                break;
            case "CAST_SET_VOLUME_MUTE":
                muted = command.getBoolean("CONTROLER_ACTION_PARAMETER_VOLUME_MUTE");
                answer("PLAYER_VOLUME_MUTE_CHANGED", "RESPONSE_PARAMETER_VOLUME_MUTE", muted);
                break;
            case "CAST_SET_REPEAT_MODE":
                answer("PLAYER_REPEAT_MODE_CHANGED", "RESPONSE_PARAMETER_REPEAT_MODE",
                        command.getString("CONTROLER_ACTION_PARAMETER_REPEAT_MODE"));
                break;
            case "CAST_NEXT":
                play(item + 1);
                break;
            case "CAST_PREVIOUS":
                play(item - 1);
                break;
            case "CAST_PLAY_MEDIA_ITEM":
                play(command.getInt("CONTROLER_ACTION_PARAMETER_MEDIA_ITEM"));
                break;
            default:
                break;
        }
    }

    /**
     * Plays an item of the list from its start; past either end of the list the player stops.
     */
    private void play(int index) throws IOException, JSONException {
        if (index < 0 || index >= media.length()) {
            status(STOPPED);
            return;
        }
        item = index;
        position = 0;
        String url = media.getJSONObject(index).optString("MEDIA_URL");
        if (url.startsWith("local:")) {
            fetched.put(url, fetch(new String(Base64.getDecoder().decode(url.substring(6)), StandardCharsets.UTF_8)));
        }
        answer("PLAYER_MEDIA_ITEM_CHANGED", "RESPONSE_PARAMETER_LIST_INDEX", item);
        status(PLAYING);
    }

    /**
     * Gets a media from the phone's file server, which encrypts each slice of 8192 bytes in counter
     * mode with the nonce asked for as the key and the session key as the counter's start.
     */
    private byte[] fetch(String url) throws IOException {
        byte[] nonce = ApiUtil.generateRandomBytes(16);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        connection.setRequestProperty("X-Nonce", Base64.getEncoder().encodeToString(nonce));
        byte[] body;
        try (InputStream in = connection.getInputStream()) {
            body = in.readAllBytes();
        }
        byte[] content = new byte[body.length];
        for (int at = 0; at < body.length; at += 8192) {
            byte[] slice = ApiUtil.encrypt(1, Arrays.copyOfRange(body, at, Math.min(at + 8192, body.length)),
                    sessionKey, nonce);
            System.arraycopy(slice, 0, content, at, slice.length);
        }
        return content;
    }

    private void status(int state) throws IOException, JSONException {
        send(new JSONObject().put("RESPONSE_ACTION_TYPE", "PLAYER_STATUS_CHANGED")
                .put("RESPONSE_PARAMETER_PLAYER_STATE", state).put("RESPONSE_PARAMETER_CURRENT_POSITION", position)
                .put("RESPONSE_PARAMETER_SYSTEM_CURRENT_VOLUME", volume).put("RESPONSE_PARAMETER_VOLUME_MUTE", muted));
    }

    private void answer(String type, String key, Object value) throws IOException, JSONException {
        send(new JSONObject().put("RESPONSE_ACTION_TYPE", type).put(key, value));
    }

    /**
     * Sends a player answer to the phone as an event change of the player control module.
     */
    private void send(JSONObject response) throws IOException {
        rtsp.send("SET_PARAMETER " + CastSink.URL + " RTSP/1.0\r\nCSeq: " + cseq.incrementAndGet()
                + "\r\nhis_trigger_method: SEND_EVENT_CHANGE\r\nmodule_id: " + MODULE + "\r\nevent: 0\r\nparam: "
                + response + "\r\n\r\n");
    }
}
