/*
 * Stand-in for the native DLNA stack (the JNI library behind this bridge class) and for the
 * renderers on the network. The stack is a UPnP AV control point with a small media server; the
 * renderers are TVs and boxes. Neither can be had here, so this class does their part in memory:
 * a search finds the renderers that the system property "airsharing.dlna.renderers" names
 * ("name@host" entries separated by commas, the host resolved on this machine's network); each
 * renderer keeps its transport state, URI, position and volume; the control calls change them and
 * the get calls read them back; a volume change comes back as a renderer event through
 * DmcListenerManager.dmcSyncVolume; a renderer no longer named, or whose host no longer resolves,
 * is reported down at the next search. Local files are served over HTTP for the renderers. The
 * vendor remote-control and account-id calls are answered as by a renderer without those services.
 * Return codes: 0 success, -1 stack not started or device unknown, else the UPnP error code.
 */
package com.huawei.android.multiscreen.dlna.sdk.jni;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.DlnaManager;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.EDlnaProductType;
import com.huawei.android.multiscreen.dlna.sdk.dmc.DmcListenerManager;
import com.huawei.android.multiscreen.dlna.sdk.dmc.DmcManager;
import com.huawei.android.multiscreen.dlna.sdk.dmc.RemoteDmrDevice;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.DlnaNetworkInfo;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.NetworkStateReceiverManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlnaUniswitch {
    /** The setting that names the renderers on the network. */
    public static final String RENDERERS_PROPERTY = "airsharing.dlna.renderers";

    private static final int OK = 0;
    private static final int ERROR = -1;
    private static final int UPNP_INVALID_ACTION = 401;
    private static final int UPNP_INVALID_ARGS = 402;
    private static final int UPNP_TRANSITION_NOT_AVAILABLE = 701;
    private static final int UPNP_SEEK_MODE_NOT_SUPPORTED = 710;
    private static final int UPNP_ILLEGAL_SEEK_TARGET = 711;
    private static final int UPNP_PLAY_SPEED_NOT_SUPPORTED = 717;

    /** DLNATransportInfo state codes. */
    private static final int STOPPED = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED_PLAYBACK = 2;
    private static final int NO_MEDIA_PRESENT = 4;

    private static final int SEEK_MODE_REL_TIME = 2;
    private static final int CHANNEL_MASTER = 6;
    private static final int MAX_VOLUME = 100;
    private static final String SINK_PROTOCOLS = "http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,"
            + "http-get:*:video/mp4:*,http-get:*:video/mpeg:*,http-get:*:image/jpeg:*,http-get:*:image/png:*";
    private static final Pattern TIME = Pattern.compile("(?:([0-9]+):)?([0-9]{1,2}):([0-9]{1,2})(?:\\.([0-9]+))?");
    private static final Pattern DURATION = Pattern.compile("duration=\"([0-9:.]+)\"");

    private static DlnaUniswitch instance;

    /** Every renderer seen on the network, by its setting entry; they keep their state. */
    private final Map<String, Renderer> network = new HashMap<>();

    /** Renderers found since the stack started, by device id. */
    private final Map<Integer, Renderer> found = new LinkedHashMap<>();

    private final Map<String, File> servedFiles = new ConcurrentHashMap<>();

    /** The stack's own thread: search answers and renderer events arrive on it. */
    private ExecutorService stackThread;

    private HttpServer fileServer;

    private int nextDeviceId = 1;

    private static final class Renderer {
        final String name;
        final String udn;
        String ip;
        int deviceId;
        int state = NO_MEDIA_PRESENT;
        int volume = MAX_VOLUME / 2;
        int eventSeq;
        String uri;
        String metaData;
        String nextUri;
        String nextMetaData;
        long durationMs;
        long positionMs;
        long playingSinceNs;

        Renderer(String name, String entry) {
            this.name = name;
            // The UDN is a name-based UUID of the setting entry, so an entry keeps one UDN across
            // searches and stack restarts, as a UPnP device keeps the UDN it advertises.
            this.udn = "uuid:" + UUID.nameUUIDFromBytes(entry.getBytes(StandardCharsets.UTF_8));
        }

        long position() {
            return state == PLAYING ? positionMs + (System.nanoTime() - playingSinceNs) / 1000000 : positionMs;
        }

        void setMedia(String newUri, String newMetaData) {
            uri = newUri;
            metaData = newMetaData;
            Matcher matcher = newMetaData == null ? null : DURATION.matcher(newMetaData);
            // The duration is read only from a duration attribute in the metadata; without one it
            // stays 0 and the track never ends here, while a real renderer ends at the end of the
            // media it plays.
            durationMs = matcher != null && matcher.find() ? Math.max(0, parseTime(matcher.group(1))) : 0;
            positionMs = 0;
            playingSinceNs = System.nanoTime();
        }

        /** At the end of a track of known length, the next URI plays, or the renderer stops. */
        void advance() {
            if (state == PLAYING && durationMs > 0 && position() >= durationMs) {
                if (nextUri != null) {
                    setMedia(nextUri, nextMetaData);
                    nextUri = null;
                    nextMetaData = null;
                } else {
                    state = STOPPED;
                    positionMs = 0;
                }
            }
        }
    }

    public static synchronized DlnaUniswitch getInstance() {
        if (instance == null) {
            instance = new DlnaUniswitch();
        }
        return instance;
    }

    /** The stand-in never browses media servers on its own, whatever is set. */
    public int dlnaApiSetDmcAutoBrowseDisable(int disable) {
        return OK;
    }

    public synchronized int dlnaApiStackInit(int mode, String dbDir) {
        if (stackThread != null || mode < 7 || mode > 10 || dbDir == null || !new File(dbDir).isDirectory()) {
            return ERROR;
        }
        stackThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "DlnaStack");
            thread.setDaemon(true);
            return thread;
        });
        return OK;
    }

    public synchronized int dlnaApiStackDestroy() {
        if (stackThread == null) {
            return ERROR;
        }
        stackThread.shutdownNow();
        stackThread = null;
        found.clear();
        for (Renderer renderer : network.values()) {
            renderer.deviceId = 0;
        }
        if (fileServer != null) {
            fileServer.stop(0);
            fileServer = null;
        }
        servedFiles.clear();
        return OK;
    }

    public String dlnaApiGetVersion() {
        return "DLNA stack stand-in 1.0";
    }

    /** The stand-in writes no log of its own; only the level's range is checked. */
    public int dlnaApiSetLogLevel(int level) {
        return level < 0 || level > 3 ? ERROR : OK;
    }

    /** M-SEARCH: the renderers answer on the stack's thread. */
    public synchronized int dlnaApiDmcSearchDevice() {
        if (stackThread == null) {
            return ERROR;
        }
        stackThread.execute(this::search);
        return OK;
    }

    private void search() {
        Map<String, String> present = new LinkedHashMap<>();
        for (String entry : System.getProperty(RENDERERS_PROPERTY, "").split(",")) {
            int at = entry.lastIndexOf('@');
            if (at > 0) {
                try {
                    // Presence comes from resolving the host on this machine, not from SSDP
                    // answers to an M-SEARCH as on a real network.
                    present.put(entry.trim(), InetAddress.getByName(entry.substring(at + 1).trim()).getHostAddress());
                } catch (UnknownHostException e) {
                    // An unreachable renderer does not answer.
                }
            }
        }
        List<RemoteDmrDevice> up = new ArrayList<>();
        List<Integer> down = new ArrayList<>();
        synchronized (this) {
            if (stackThread == null) {
                return;
            }
            for (Map.Entry<String, String> entry : present.entrySet()) {
                String key = entry.getKey();
                Renderer renderer = network.computeIfAbsent(key,
                        k -> new Renderer(k.substring(0, k.lastIndexOf('@')).trim(), k));
                renderer.ip = entry.getValue();
                if (renderer.deviceId == 0) {
                    renderer.deviceId = nextDeviceId++;
                    found.put(renderer.deviceId, renderer);
                    up.add(describe(renderer));
                }
            }
            for (Map.Entry<String, Renderer> entry : network.entrySet()) {
                Renderer renderer = entry.getValue();
                if (renderer.deviceId != 0 && !present.containsKey(entry.getKey())) {
                    found.remove(renderer.deviceId);
                    down.add(renderer.deviceId);
                    renderer.deviceId = 0;
                }
            }
        }
        DmcManager dmcManager = (DmcManager) DlnaManager.getInstance().getDmcManager();
        for (RemoteDmrDevice device : up) {
            dmcManager.onDeviceUp(device);
        }
        for (int deviceId : down) {
            dmcManager.onDeviceDown(deviceId);
        }
    }

    /** The device description, as the stack reads it from the renderer. */
    private static RemoteDmrDevice describe(Renderer renderer) {
        RemoteDmrDevice device = new RemoteDmrDevice();
        device.setDeviceId(renderer.deviceId);
        device.setName(renderer.name);
        device.setUDN(renderer.udn);
        device.setIP(renderer.ip);
        // Manufacturer, model and product type are fixed here for every renderer, where a real
        // stack takes manufacturer and modelName from each renderer's UPnP device description.
        device.setManufacturer("Stand-in");
        device.setModelName("DLNA renderer");
        device.setProductType(EDlnaProductType.UNKNOWN);
        return device;
    }

    private Renderer renderer(int deviceId) {
        Renderer renderer = stackThread == null ? null : found.get(deviceId);
        if (renderer != null) {
            // A track end is applied only here, when a call reaches the renderer, and no event
            // goes out for it; a UPnP renderer reports such transport changes through LastChange
            // events.
            renderer.advance();
        }
        return renderer;
    }

    /**
     * Here and in the other control calls the instance id selects nothing, since each renderer has
     * a single transport, whereas UPnP lets a renderer run several AVTransport instances.
     */
    public synchronized int dlnaApiDMCSendStop(int deviceId, int instanceId) {
        Renderer renderer = renderer(deviceId);
        if (renderer == null) {
            return ERROR;
        }
        renderer.state = STOPPED;
        renderer.positionMs = 0;
        return OK;
    }

    public synchronized int dlnaApiDMCSendPlay(int deviceId, int instanceId, String speed) {
        Renderer renderer = renderer(deviceId);
        if (renderer == null) {
            return ERROR;
        }
        if (renderer.uri == null) {
            return UPNP_TRANSITION_NOT_AVAILABLE;
        }
        if (!"1".equals(speed)) {
            return UPNP_PLAY_SPEED_NOT_SUPPORTED;
        }
        if (renderer.state != PLAYING) {
            renderer.state = PLAYING;
            renderer.playingSinceNs = System.nanoTime();
        }
        return OK;
    }

    public synchronized int dlnaApiDmcPause(int deviceId, int instanceId) {
        Renderer renderer = renderer(deviceId);
        if (renderer == null) {
            return ERROR;
        }
        if (renderer.state != PLAYING) {
            return UPNP_TRANSITION_NOT_AVAILABLE;
        }
        renderer.positionMs = renderer.position();
        renderer.state = PAUSED_PLAYBACK;
        return OK;
    }

    public synchronized int dlnaApiDMCSendSetTransportUri(int deviceId, int instanceId, String url,
            String didlMetaData) {
        Renderer renderer = renderer(deviceId);
        if (renderer == null) {
            return ERROR;
        }
        if (url == null || url.isEmpty()) {
            return UPNP_INVALID_ARGS;
        }
        renderer.setMedia(url, didlMetaData);
        renderer.state = STOPPED;
        return OK;
    }

    /** Serves the local file, sets its URL on the renderer and returns that URL, or null. */
    public synchronized String dlnaApiDmcSetPrivateAVTransportURI(int deviceId, int instanceId, String localUrl) {
        String url = dlnaApiDmsUrlConvertion(localUrl);
        if (url == null || dlnaApiDMCSendSetTransportUri(deviceId, instanceId, url, null) != OK) {
            return null;
        }
        return url;
    }

    public synchronized int dlnaApiDmcSeek(int deviceId, int instanceId, int seekMode, int paraType, String target) {
        Renderer renderer = renderer(deviceId);
        if (renderer == null) {
            return ERROR;
        }
        if (renderer.uri == null) {
            return UPNP_TRANSITION_NOT_AVAILABLE;
        }
        if (seekMode != SEEK_MODE_REL_TIME) {
            return UPNP_SEEK_MODE_NOT_SUPPORTED;
        }
        long targetMs = parseTime(target);
        if (targetMs < 0 || (renderer.durationMs > 0 && targetMs > renderer.durationMs)) {
            return UPNP_ILLEGAL_SEEK_TARGET;
        }
        renderer.positionMs = targetMs;
        renderer.playingSinceNs = System.nanoTime();
        return OK;
    }

    public synchronized DLNATransportInfo dlnaApiDmcGetTransportInfo(int deviceId, int instanceId) {
        Renderer renderer = renderer(deviceId);
        if (renderer == null) {
            return null;
        }
        DLNATransportInfo info = new DLNATransportInfo();
        info.setReturnValue(OK);
        info.setTranState(renderer.state);
        // The transport status is always 0 here, while a UPnP renderer changes its TransportStatus
        // to ERROR_OCCURRED when playback fails.
        info.setTranStatus(0);
        return info;
    }

    public synchronized DLNAPositionInfo dlnaApiDmcGetPositionInfo(int deviceId, int instanceId) {
        Renderer renderer = renderer(deviceId);
        if (renderer == null) {
            return null;
        }
        DLNAPositionInfo info = new DLNAPositionInfo();
        info.setReturnValue(OK);
        info.setRelTime(ApiUtil.formatSeekTime((int) renderer.position()));
        info.setTrackDur(ApiUtil.formatSeekTime((int) renderer.durationMs));
        info.setTrackURI(renderer.uri == null ? "" : renderer.uri);
        info.setTrackMetaData(renderer.metaData);
        return info;
    }

    public synchronized DLNAProtocolInfo dlnaApiDmcGetProtocolInfo(int deviceId, int instanceId) {
        if (renderer(deviceId) == null) {
            return null;
        }
        DLNAProtocolInfo info = new DLNAProtocolInfo();
        info.setSink(SINK_PROTOCOLS);
        return info;
    }

    public synchronized DLNAVolumeInfo dlnaApiDmcGetVolume(int deviceId, int instanceId, int channel) {
        Renderer renderer = renderer(deviceId);
        if (renderer == null) {
            return null;
        }
        DLNAVolumeInfo info = new DLNAVolumeInfo();
        info.setReturnValue(channel == CHANNEL_MASTER ? OK : UPNP_INVALID_ARGS);
        info.setCurrentVolume(renderer.volume);
        return info;
    }

    /** Sets the volume; the renderer then sends its volume event, which arrives on the stack's thread. */
    public synchronized int dlnaApiDmcSetVolume(int deviceId, int instanceId, int channel, int volume) {
        Renderer renderer = renderer(deviceId);
        if (renderer == null) {
            return ERROR;
        }
        if (channel != CHANNEL_MASTER || volume < 0 || volume > MAX_VOLUME) {
            return UPNP_INVALID_ARGS;
        }
        renderer.volume = volume;
        int event = ++renderer.eventSeq;
        stackThread.execute(() -> DmcListenerManager.getInstance().dmcSyncVolume(deviceId, event, instanceId, volume));
        return OK;
    }

    public synchronized int dlnaApiDmcSetNextAVTransportURI(int deviceId, int instanceId, String url, String metaData) {
        Renderer renderer = renderer(deviceId);
        if (renderer == null) {
            return ERROR;
        }
        if (url == null || url.isEmpty()) {
            return UPNP_INVALID_ARGS;
        }
        renderer.nextUri = url;
        renderer.nextMetaData = metaData;
        return OK;
    }

    public synchronized int dlnaApiDmcSetNextLocalFileTransferURI(int deviceId, int instanceId, String localPath) {
        String url = dlnaApiDmsUrlConvertion(localPath);
        return url == null ? UPNP_INVALID_ARGS : dlnaApiDmcSetNextAVTransportURI(deviceId, instanceId, url, null);
    }

    /** A standard renderer has no vendor account service. */
    public synchronized DLNAHuaweiIdInfo dlnaApiDmcGetHuaweiId(int deviceId, int instanceId) {
        DLNAHuaweiIdInfo info = new DLNAHuaweiIdInfo();
        info.setReturnValue(renderer(deviceId) == null ? ERROR : UPNP_INVALID_ACTION);
        return info;
    }

    public synchronized int ruiRcuCPApiSendText(int deviceId, int instanceId, int sendType, String text) {
        return renderer(deviceId) == null ? ERROR : UPNP_INVALID_ACTION;
    }

    public synchronized int ruiRcuCPApiSendKey(int deviceId, int instanceId, String key) {
        return renderer(deviceId) == null ? ERROR : UPNP_INVALID_ACTION;
    }

    public String ruiRcuCPApiGetRemoteText(int deviceId, int instanceId) {
        return null;
    }

    public int ruiRcuCPApiGetRemoteCursorStatus(int deviceId, int instanceId) {
        return ERROR;
    }

    /** Serves a local file (a path or file:// URL) over HTTP and returns its URL, or null. */
    public synchronized String dlnaApiDmsUrlConvertion(String localPath) {
        File file = new File(localPath == null ? "" : localPath.replaceFirst("^file://", ""));
        if (stackThread == null || !file.isFile()) {
            return null;
        }
        try {
            if (fileServer == null) {
                fileServer = HttpServer.create(new InetSocketAddress(0), 0);
                fileServer.createContext("/", this::serveFile);
                fileServer.start();
            }
        } catch (IOException e) {
            return null;
        }
        String path = "/" + UUID.randomUUID() + "/" + file.getName().replaceAll("[^A-Za-z0-9._-]", "_");
        servedFiles.put(path, file);
        DlnaNetworkInfo network = NetworkStateReceiverManager.getInstance().getNetworkInfo();
        String host = network != null && network.getIpAddress() != null
                ? network.getIpAddress() : InetAddress.getLoopbackAddress().getHostAddress();
        return "http://" + host + ":" + fileServer.getAddress().getPort() + path;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = servedFiles.get(exchange.getRequestURI().getRawPath());
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
        exchange.close();
    }

    /** "h:mm:ss" or "mm:ss", with optional ".fff", to milliseconds; -1 when malformed. */
    private static long parseTime(String time) {
        Matcher matcher = TIME.matcher(time == null ? "" : time);
        if (!matcher.matches()) {
            return -1;
        }
        long seconds = (matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1))) * 3600
                + Long.parseLong(matcher.group(2)) * 60 + Long.parseLong(matcher.group(3));
        String fraction = matcher.group(4) == null ? "000" : matcher.group(4) + "00";
        return seconds * 1000 + Long.parseLong(fraction.substring(0, 3));
    }
}
