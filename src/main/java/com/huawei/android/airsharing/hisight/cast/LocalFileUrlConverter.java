/*
 * Turns local file paths into URLs that a cast sink can fetch from a small HTTP server on this
 * device. The first path that needs converting starts a CastServer on the session's local IP. Each
 * path is made canonical, keyed by a Base64 HMAC-SHA256 under a fresh random key, and stored in a
 * map that the server's request callback reads. The caller gets "local:" followed by the Base64 of
 * the http URL. The server answers a request only when its hash is in that map, and stop() drops
 * the map and shuts the server down.
 */
package com.huawei.android.airsharing.hisight.cast;

import android.text.TextUtils;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.looper.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class LocalFileUrlConverter {
    private static Logger sLog = Logger.getInstance();
    private CastServer castServer = null;
    private HiSightDevice castSession;
    private String localIp = null;

    private int port = 0;

    private boolean started = false;

    // Maps HMAC hash codes to the canonical file paths served by the cast server
    private Map hashToPath;

    /**
     * Set when a caller passes clearOnNext; the next successful hash empties the map before adding
     * its own entry, so paths hashed earlier stop resolving.
     */
    private boolean clearOnNextHash = false;

    private static final Pattern localFilePattern = Pattern.compile("^/(.+)$");

    /**
     * Sink type from ParamInfo, passed to writeFile for every file the server sends.
     */
    private int mode;

    public LocalFileUrlConverter(HiSightDevice castSession, ParamInfo paramInfo) {
        sLog.i("HiSight-CastServer", "CastServer create ");
        this.castSession = castSession;

        this.localIp = this.castSession.getLocalIpAddress();
        mode = paramInfo.getSinkType();
    }

    public final void stop() {
        if (this.started) {
            sLog.i("HiSight-CastServer", "stop server");
            this.hashToPath = null;
            this.castSession = null;
            this.castServer.stop();
            this.castServer = null;
            this.started = false;
        }
    }

    @SuppressWarnings("unchecked")
    public final String convertUrlIfNeeded(int type, String url,
            boolean clearOnNext) {
        // Only ever sets the flag, so a later false argument does not cancel an earlier request.
        if (clearOnNext) {
            this.clearOnNextHash = true;
        }

        Matcher localFileMatcher = localFilePattern.matcher(url);
        if (!localFileMatcher.find()) {
            sLog.d("HiSight-CastServer",
                    "convertUrlIfNeeded: url is not local file request, return as it is");
            return url;
        }

        String filePath = localFileMatcher.group(1);
        if (TextUtils.isEmpty(filePath)) {
            sLog.e("HiSight-CastServer", "convertUrlIfNeeded: path is empty");
            return "";
        }

        if (!started && !this.started) {
            // The map and session are held in locals so the request callback keeps its own
            // references even after stop() nulls the fields.
            final Map map = new ConcurrentHashMap();
            final HiSightDevice session = this.castSession;
            this.hashToPath = map;
            this.castServer = new CastServer((responseStream, request) -> {
                // Requests arrive as "/files/<hash>". An unknown hash yields a null path, which is
                // left unanswered.
                String hash = request.getPath().replace("/files/", "");
                String path = (String) map.get(hash);
                sLog.i("HiSight-CastServer",
                        "getFilePathOfRequest: get file by hashcode["
                                + hash
                                + "] is "
                                + (TextUtils.isEmpty(path) ? "null" : "matched"));
                if (path != null) {
                    request.writeFile(responseStream, path, session.getSessionKey(), mode);
                }
            });
            // The port returned by start is reused in every URL built from then on.
            this.port = castServer.start(this.localIp);
            this.started = true;
            sLog.i("HiSight-CastServer", "server started");
        }

        try {
            String codedPath = new File(filePath).getCanonicalPath();
            String encodedPath = cacheHashCode(codedPath);
            if (TextUtils.isEmpty(encodedPath)) {
                sLog.e("HiSight-CastServer",
                        "convertUrlIfNeeded: get hash-coded path failed");
                return "";
            }
            String rspStream = ("http://" + this.localIp + ":" + this.port
                    + "/files/" + encodedPath);
            url = "local:"
                    + toBase64(rspStream.getBytes(StandardCharsets.UTF_8));
            sLog.i("HiSight-CastServer", "convertUrlIfNeeded convert success:"
                    + encodedPath);
        } catch (UnsupportedEncodingException e) {
            sLog.e("HiSight-CastServer",
                    "convertUrlIfNeeded: encounter unsupported encoding");
            url = "";
        } catch (IOException e) {
            sLog.e("HiSight-CastServer",
                    "convertUrlIfNeeded: encounter io exception");
            // Any IO failure, including the canonical-path lookup, gives an empty string rather
            // than the original url.
            url = "";
        }
        return url;
    }

    /**
     * Generates a new 32-byte key on every call, so hashing the same path twice gives two
     * different codes, and both stay in the map until it is cleared. If the MAC cannot be set up,
     * nothing is stored and the empty string is returned, which the caller treats as failure.
     */
    private String cacheHashCode(String path) {
        byte[] secretKey = ApiUtil.generateRandomBytes(32);

        String hashCode = "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey, "HmacSHA256"));

            byte[] hashBytes = mac.doFinal(path
                    .getBytes(StandardCharsets.UTF_8));

            hashCode = toBase64(hashBytes);
            if (clearOnNextHash) {
                hashToPath.clear();
                this.clearOnNextHash = false;
            }
            sLog.d("HiSight-CastServer",
                    "cacheHashCode: hashcode[" + hashCode + "]="
                            + (TextUtils.isEmpty(path) ? "null" : "****"));
            // Added after any pending clear, so the entry just created always survives.
            hashToPath.put(hashCode, path);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            sLog.e("HiSight-CastServer",
                    "getFilePathHash: failed with exception");
        }
        return hashCode;
    }

    private static String toBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
