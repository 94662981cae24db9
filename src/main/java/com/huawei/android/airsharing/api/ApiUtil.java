package com.huawei.android.airsharing.api;

import android.content.Context;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.util.PackageCopy;
import com.huawei.android.multiscreen.dlna.sdk.dlnamanager.DlnaManager;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the API and the engines: log masking, the channel ciphers negotiated
 * with the sink, and the time formats of DLNA.
 */
public final class ApiUtil {
    /** AES in counter mode: the output is a 16-byte IV followed by ciphertext of the input's length. */
    public static final String ALGORITHM_AES_CTR = "AES_128_CTR";

    /** AES-GCM: the output is a 12-byte IV followed by the ciphertext and its 16-byte tag. */
    public static final String ALGORITHM_AES_GCM = "AES_128_GCM";

    private static final Logger sLog = Logger.getInstance();
    private static final String TAG = "ApiUtil";
    private static final int ALGORITHM_ID_CTR = 1;
    private static final int ALGORITHM_ID_GCM = 2;
    private static final int CTR_IV_LEN = 16;
    private static final int GCM_IV_LEN = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String DEFAULT_IMAGE = "dlna_default_image.png";

    private ApiUtil() {
    }

    /** Keeps the first and the last character and hides the rest. */
    public static String anonymize(String text) {
        return mask(text, 1, 1);
    }

    /** Keeps the first two groups of an IPv4 address ("192.168.*.*"). */
    public static String anonymizeIp(String ip) {
        if (ip == null) {
            return null;
        }
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return mask(ip, 2, 0);
        }
        return parts[0] + "." + parts[1] + ".*.*";
    }

    public static String maskIp(String ip) {
        return anonymizeIp(ip);
    }

    /** Keeps four characters at each end of an id. */
    public static String maskId(String id) {
        return mask(id, 4, 4);
    }

    /** Keeps the first character of a device name. */
    public static String maskName(String name) {
        return mask(name, 1, 0);
    }

    /** Shows only the last four characters of an id or name that is logged for a package. */
    public static String convertIdForPackage(String id) {
        return mask(id, 0, 4);
    }

    private static String mask(String text, int head, int tail) {
        if (text == null) {
            return null;
        }
        int length = text.length();
        if (length <= head + tail) {
            char[] stars = new char[length];
            Arrays.fill(stars, '*');
            return new String(stars);
        }
        StringBuilder builder = new StringBuilder(text.substring(0, head));
        for (int i = head; i < length - tail; i++) {
            builder.append('*');
        }
        return builder.append(text.substring(length - tail)).toString();
    }

    /** Key names of the fields of a connection report. */
    public static String name(int index) {
        return "FIELD_" + index;
    }

    public static byte[] generateRandomBytes(int length) {
        byte[] bytes = new byte[Math.max(length, 0)];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** Splits the sink's "encrypt_list" value ("A,B,...") into names; null when there is none. */
    public static List<String> parseCipherList(String encryptList) {
        if (encryptList == null) {
            return null;
        }
        List<String> ciphers = new ArrayList<>();
        for (String item : encryptList.split(",")) {
            String cipher = item.trim();
            if (!cipher.isEmpty()) {
                ciphers.add(cipher);
            }
        }
        return ciphers;
    }

    /** The control channel prefers GCM, whose tag also protects the commands. */
    public static String selectControlAlgorithm(List<String> ciphers) {
        return select(ciphers, ALGORITHM_AES_GCM, ALGORITHM_AES_CTR);
    }

    /** The media channel prefers CTR, which adds only the IV to each packet. */
    public static String selectMediaAlgorithm(List<String> ciphers) {
        return select(ciphers, ALGORITHM_AES_CTR, ALGORITHM_AES_GCM);
    }

    private static String select(List<String> ciphers, String... preferred) {
        if (ciphers != null) {
            for (String algorithm : preferred) {
                for (String cipher : ciphers) {
                    if (algorithm.equalsIgnoreCase(cipher)) {
                        return algorithm;
                    }
                }
            }
        }
        return null;
    }

    /** 1 for CTR, 2 for GCM, 0 for an unknown or null name. */
    public static int getAlgorithmId(String algorithm) {
        if (ALGORITHM_AES_CTR.equalsIgnoreCase(algorithm)) {
            return ALGORITHM_ID_CTR;
        }
        if (ALGORITHM_AES_GCM.equalsIgnoreCase(algorithm)) {
            return ALGORITHM_ID_GCM;
        }
        return 0;
    }

    /**
     * Encrypts with a fresh IV that leads the result. Returns an empty array on any failure (an
     * unknown algorithm, a null input or a bad key).
     */
    public static byte[] encrypt(int algorithmId, byte[] data, byte[] key) {
        if (data == null || key == null) {
            return new byte[0];
        }
        try {
            boolean gcm = algorithmId == ALGORITHM_ID_GCM;
            if (!gcm && algorithmId != ALGORITHM_ID_CTR) {
                sLog.e(TAG, "encrypt: unknown algorithm " + algorithmId);
                return new byte[0];
            }
            byte[] iv = generateRandomBytes(gcm ? GCM_IV_LEN : CTR_IV_LEN);
            byte[] body = cipher(Cipher.ENCRYPT_MODE, gcm, key, iv).doFinal(data);
            byte[] result = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, result, iv.length, body.length);
            return result;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            sLog.e(TAG, "encrypt failed: " + e.getClass().getSimpleName());
            return new byte[0];
        }
    }

    /** Reverses encrypt(int, byte[], byte[]). Returns an empty array on any failure. */
    public static byte[] decrypt(int algorithmId, byte[] data, byte[] key) {
        boolean gcm = algorithmId == ALGORITHM_ID_GCM;
        int ivLength = gcm ? GCM_IV_LEN : CTR_IV_LEN;
        if (data == null || key == null || data.length < ivLength || (!gcm && algorithmId != ALGORITHM_ID_CTR)) {
            sLog.e(TAG, "decrypt: bad input for algorithm " + algorithmId);
            return new byte[0];
        }
        try {
            return cipher(Cipher.DECRYPT_MODE, gcm, key, Arrays.copyOf(data, ivLength))
                    .doFinal(data, ivLength, data.length - ivLength);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            sLog.e(TAG, "decrypt failed: " + e.getClass().getSimpleName());
            return new byte[0];
        }
    }

    /**
     * Encrypts a slice of a stream in counter mode with the given IV (mode 1, the only one), so
     * the result has the length of the input. Returns an empty array on failure.
     */
    public static byte[] encrypt(int mode, byte[] data, byte[] iv, byte[] key) {
        if (mode != ALGORITHM_ID_CTR || data == null || iv == null || key == null) {
            return new byte[0];
        }
        try {
            return cipher(Cipher.ENCRYPT_MODE, false, key, iv).doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            sLog.e(TAG, "stream encrypt failed: " + e.getClass().getSimpleName());
            return new byte[0];
        }
    }

    private static Cipher cipher(int opMode, boolean gcm, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(gcm ? "AES/GCM/NoPadding" : "AES/CTR/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        if (gcm) {
            cipher.init(opMode, keySpec, new GCMParameterSpec(GCM_TAG_BITS, iv));
        } else {
            cipher.init(opMode, keySpec, new IvParameterSpec(iv));
        }
        return cipher;
    }

    /** Milliseconds as the DLNA seek target "H:MM:SS"; a negative value counts as 0. */
    public static String formatSeekTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** "H:MM:SS[.fff]" in milliseconds, or -1 when the text is no such time. */
    public static int parseTimeToMillis(String time) {
        if (time == null) {
            return -1;
        }
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            double seconds = Double.parseDouble(parts[2]);
            if (hours < 0 || minutes < 0 || minutes > 59 || seconds < 0 || seconds >= 60) {
                return -1;
            }
            return (int) ((hours * 3600L + minutes * 60L) * 1000 + Math.round(seconds * 1000));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** "H:MM:SS[.fff]" in whole seconds, or -1 when the text is no such time. */
    public static int parseTimeToSeconds(String time) {
        int millis = parseTimeToMillis(time);
        return millis < 0 ? -1 : millis / 1000;
    }

    /**
     * The URL under which the DLNA media server offers the picture a renderer shows while it has
     * nothing to play: the asset dlna_default_image.png, copied once to the app's files. "" when
     * the copy fails or the server has no URL for it.
     */
    public static String getDefaultImageUrl(Context context) {
        if (context == null) {
            return "";
        }
        File image = new File(context.getFilesDir(), DEFAULT_IMAGE);
        if (!image.isFile()) {
            PackageCopy.copyAssetData(context, DEFAULT_IMAGE, context.getFilesDir().getPath());
            if (!image.isFile()) {
                sLog.e(TAG, "getDefaultImageUrl: cannot copy the image");
                return "";
            }
        }
        String url = DlnaManager.getInstance().convertFilePathToDmsUrl(image.getAbsolutePath());
        return url == null ? "" : url;
    }
}
