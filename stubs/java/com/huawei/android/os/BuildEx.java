package com.huawei.android.os;

import android.os.SystemProperties;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Stand-in for the phone vendor's build information (framework SDK). The device id (UDID) is the
 * SHA-256 of the device serial number in upper-case hex; a device that reports no serial gets a
 * random one, kept for as long as the process runs. This device has no second (Harmony) id.
 */
public final class BuildEx {
    private static String sUdid = null;

    private BuildEx() {
    }

    public static synchronized String getUDID() {
        if (sUdid == null) {
            String serial = SystemProperties.get("ro.serialno", "");
            if (TextUtils.isEmpty(serial) || "unknown".equals(serial)) {
                serial = UUID.randomUUID().toString();
            }
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(serial.getBytes(StandardCharsets.UTF_8))) {
                    hex.append(String.format("%02X", b & 0xFF));
                }
                sUdid = hex.toString();
            } catch (NoSuchAlgorithmException e) {
                return "";
            }
        }
        return sUdid;
    }

    public static String getHarmonyUDID() {
        return null;
    }
}
