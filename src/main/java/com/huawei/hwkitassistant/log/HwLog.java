package com.huawei.hwkitassistant.log;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * Debug and info output stay off until init() turns them on. Warn and error always print.
 */
public class HwLog {

    private static boolean infoOn = false;

    private static boolean debugOn = false;

    /**
     * init debug and info log switch for hwkitassistant.
     */
    public static void init() {
        try {
            // Reads boolean static fields of android.util.Log by reflection. If any field is
            // absent or unreadable, both switches keep their previous values and only a warning is
            // printed.
            final Field fieldHWLog = Log.class.getDeclaredField("HWLog");
            boolean logOn = fieldHWLog.getBoolean(Log.class);
            final Field fieldHWINFO = Log.class.getDeclaredField("HWINFO");
            boolean infoLogOn = fieldHWINFO.getBoolean(Log.class);
            final Field fieldHWModuleLog = Log.class.getDeclaredField("HWModuleLog");
            boolean moduleLogOn = fieldHWModuleLog.getBoolean(Log.class);

            // Debug is on if HWLog is set, or if HWModuleLog is set and the "HwLog" tag is
            // loggable at DEBUG. Info works the same way with HWINFO.
            boolean debugLogSwitch = logOn || (moduleLogOn && Log.isLoggable("HwLog", Log.DEBUG));
            boolean infoLogSwitch = infoLogOn || (moduleLogOn && Log.isLoggable("HwLog", Log.INFO));
            debugOn = debugLogSwitch;
            infoOn = infoLogSwitch;
            // The switches are assigned first, so this summary prints only when info ends up on.
            info("HwLog", "HWLog:", logOn, ", HWModuleLog:", moduleLogOn, ", HWINFO:",
                infoLogOn, ", debugLogSwitchOn:", debugLogSwitch, ", infoLogSwitchOn:",
                infoLogSwitch);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            warn("HwLog", "Something wrong when getting log configurations");
        }
    }

    /**
     * exhibit the debug log when need to debug.
     *
     * @param tag the log designated tag
     * @param objects the log need to be printed
     */
    public static void debug(String tag, Object... objects) {
        if (debugOn) {
            Log.d(tag, buildMessage(objects));
        }
    }

    /**
     * exhibit the info log when need to debug.
     *
     * @param tag the log designated tag
     * @param objects the log need to be printed
     */
    public static void info(String tag, Object... objects) {
        if (infoOn) {
            Log.i(tag, buildMessage(objects));
        }
    }

    /**
     * exhibit the warning log when need to debug.
     *
     * @param tag the log designated tag
     * @param objects the log need to be printed
     */
    public static void warn(String tag, Object... objects) {
        Log.w(tag, buildMessage(objects));
    }

    private static String buildMessage(Object... objects) {
        // An empty or null varargs array logs the literal "NULL". A null element inside it appends
        // "null".
        if (objects == null || objects.length == 0) {
            return "NULL";
        }

        StringBuffer buffer = newBuffer();
        // Parts are joined with no separator, so ("a", 1) gives "a1". Callers supply their own
        // spacing.
        for (Object obj : objects) {
            buffer.append(obj);
        }

        return buffer.toString();
    }

    private static StringBuffer newBuffer() {
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        return buffer;
    }

    /**
     * exhibit the error log when need to debug.
     *
     * @param tag the log designated tag
     * @param objects the log need to be printed
     */
    public static void error(String tag, Object... objects) {
        Log.e(tag, buildMessage(objects));
    }
}
