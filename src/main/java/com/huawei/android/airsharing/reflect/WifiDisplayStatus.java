package com.huawei.android.airsharing.reflect;

import com.huawei.android.airsharing.looper.Logger;

/**
 * Wraps one hidden android.hardware.display.WifiDisplayStatus object and reads it by reflection.
 * A wrapper of null reads as "not connected" with no active display.
 */
public class WifiDisplayStatus {
    private static final Logger sLog = Logger.getInstance();

    private static Class statusClass = null;

    private final Object rawStatus;

    public WifiDisplayStatus(Object rawStatus) {
        this.rawStatus = rawStatus;
    }

    /**
     * The hidden WifiDisplayStatus class, on which callers look up further methods to invoke on
     * getRawStatus(); null when the platform has none.
     */
    public static Class getDisplayManagerClass() {
        if (statusClass == null) {
            try {
                statusClass = Class.forName("android.hardware.display.WifiDisplayStatus");
            } catch (ClassNotFoundException e) {
                sLog.e("WifiDisplayStatus", "ClassNotFoundException");
            }
        }
        return statusClass;
    }

    /**
     * A public static int of the hidden class, such as "DISPLAY_STATE_CONNECTED"; -1 when it
     * cannot be read.
     */
    public static int getInt(String fieldName) {
        Class clazz = getDisplayManagerClass();
        if (clazz != null) {
            try {
                return clazz.getField(fieldName).getInt(null);
            } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                sLog.e("WifiDisplayStatus", "getInt " + fieldName + " failed: " + e.getClass().getSimpleName());
            }
        }
        return -1;
    }

    public Object getRawStatus() {
        return rawStatus;
    }

    public int getActiveDisplayState() {
        Object state = call("getActiveDisplayState");
        return (state instanceof Integer) ? (Integer) state : getInt("DISPLAY_STATE_NOT_CONNECTED");
    }

    public int getScanState() {
        Object state = call("getScanState");
        return (state instanceof Integer) ? (Integer) state : getInt("SCAN_STATE_NOT_SCANNING");
    }

    /**
     * Never null: a wrapper of null when nothing is active.
     */
    public WifiDisplay getActiveDisplay() {
        return new WifiDisplay(call("getActiveDisplay"));
    }

    private Object call(String methodName) {
        return DeviceInfo.invoke(rawStatus, methodName);
    }
}
