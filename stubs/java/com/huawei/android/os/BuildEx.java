package com.huawei.android.os;

import android.os.SystemProperties;
import android.text.TextUtils;

import com.huawei.hmskit.utils.HexUtil;
import com.huawei.hmskit.utils.Sha256Util;

import java.nio.charset.StandardCharsets;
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
            sUdid = HexUtil.toHexString(Sha256Util.sha256(serial.getBytes(StandardCharsets.UTF_8)), true);
        }
        return sUdid;
    }

    public static String getHarmonyUDID() {
        return null;
    }
}
