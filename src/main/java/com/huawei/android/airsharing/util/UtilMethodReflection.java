/*
 * Calls a reflected method without letting the caught reflection errors escape. setAccessible
 * lifts Java access checks, and each listed failure, including an exception thrown inside the
 * target, is logged by class name and turned into null.
 */
package com.huawei.android.airsharing.util;

import com.huawei.android.airsharing.looper.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invokes a method found by reflection; any failure is logged and gives null.
 */
public final class UtilMethodReflection {
    private static final Logger sLog = Logger.getInstance();

    private UtilMethodReflection() {
    }

    public static Object invokeMethod(Object receiver, Method method, Object... args) {
        // A null method gives null, the same result as a failed call or a void method.
        if (method == null) {
            return null;
        }
        try {
            method.setAccessible(true);
            return method.invoke(receiver, args);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | SecurityException e) {
            sLog.e("UtilMethodReflection", "invoke " + method.getName() + " failed: " + e.getClass().getSimpleName());
        }
        return null;
    }
}
