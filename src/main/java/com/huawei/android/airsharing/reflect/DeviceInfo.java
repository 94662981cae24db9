package com.huawei.android.airsharing.reflect;

import com.huawei.android.airsharing.looper.Logger;

import java.lang.reflect.InvocationTargetException;

/**
 * Wraps one hidden android.hardware.display.WifiDisplay object and reads it by reflection. A
 * wrapper of null, or a failed call, reads as null or false.
 */
public class DeviceInfo {
    public static final DeviceInfo[] EMPTY_ARRAY = new DeviceInfo[0];

    private static final Logger sLog = Logger.getInstance();

    private final Object rawDisplay;

    public DeviceInfo(Object rawDisplay) {
        this.rawDisplay = rawDisplay;
    }

    public static DeviceInfo[] fromObjects(Object[] raws) {
        if (raws == null) {
            return EMPTY_ARRAY;
        }
        DeviceInfo[] result = new DeviceInfo[raws.length];
        for (int i = 0; i < raws.length; i++) {
            result[i] = new DeviceInfo(raws[i]);
        }
        return result;
    }

    Object getRaw() {
        return rawDisplay;
    }

    public String getDeviceAddress() {
        return (String) call("getDeviceAddress");
    }

    public String getDeviceName() {
        return (String) call("getDeviceName");
    }

    public String getAlias() {
        return (String) call("getDeviceAlias");
    }

    public boolean isAvailable() {
        return Boolean.TRUE.equals(call("isAvailable"));
    }

    public boolean canConnect() {
        return Boolean.TRUE.equals(call("canConnect"));
    }

    public boolean isRemembered() {
        return Boolean.TRUE.equals(call("isRemembered"));
    }

    Object call(String methodName) {
        return invoke(rawDisplay, methodName);
    }

    /**
     * Calls a public no-argument method of a wrapped framework object; null when the object is
     * null or the call fails.
     */
    static Object invoke(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException
                | SecurityException e) {
            sLog.w("DeviceInfo", methodName + " failed: " + e.getClass().getSimpleName());
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(rawDisplay);
    }
}
