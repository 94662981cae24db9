package com.huawei.android.os;

import android.os.SystemProperties;

/**
 * Stand-in for the phone vendor's system property access (framework SDK): the platform's
 * SystemProperties.
 */
public final class SystemPropertiesEx {
    private SystemPropertiesEx() {
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
