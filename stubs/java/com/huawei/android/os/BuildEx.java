package com.huawei.android.os;

import android.os.SystemProperties;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the phone vendor's build information (framework SDK). The device id (UDID) is the
 * SHA-256 of the device serial number in upper-case hex, "" when the serial is unknown; this
 * device has no second (Harmony) id.
 */
public final class BuildEx {
    private BuildEx() {
    }

    public static String getUDID() {
        String serial = SystemProperties.get("ro.serialno", "");
        if (TextUtils.isEmpty(serial) || "unknown".equals(serial)) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(serial.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static String getHarmonyUDID() {
        return null;
    }
}
