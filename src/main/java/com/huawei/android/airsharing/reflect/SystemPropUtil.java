package com.huawei.android.airsharing.reflect;

import com.huawei.android.airsharing.looper.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads system properties through the hidden android.os.SystemProperties, by reflection. A
 * failed read gives the default.
 */
public final class SystemPropUtil {
    private static final Logger sLog = Logger.getInstance();

    private static Class systemPropertiesClass = null;

    private SystemPropUtil() {
    }

    public static boolean getBoolean(String key, boolean def) {
        Object value = invoke("getBoolean", new Class[] {String.class, boolean.class}, key, def);
        return (value instanceof Boolean) ? (Boolean) value : def;
    }

    public static int getInt(String key, int def) {
        Object value = invoke("getInt", new Class[] {String.class, int.class}, key, def);
        return (value instanceof Integer) ? (Integer) value : def;
    }

    /**
     * "" when the property is not set.
     */
    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String def) {
        Object value = invoke("get", new Class[] {String.class, String.class}, key, def);
        return (value instanceof String) ? (String) value : def;
    }

    private static Object invoke(String name, Class[] types, Object... args) {
        try {
            if (systemPropertiesClass == null) {
                systemPropertiesClass = Class.forName("android.os.SystemProperties");
            }
            Method method = systemPropertiesClass.getMethod(name, types);
            return method.invoke(null, args);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException | IllegalArgumentException | SecurityException e) {
            sLog.e("SystemPropUtil", name + " " + args[0] + " failed: " + e.getClass().getSimpleName());
        }
        return null;
    }
}
