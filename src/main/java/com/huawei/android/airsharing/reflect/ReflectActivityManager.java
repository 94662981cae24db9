/*
 * Reads the current user ID by calling ActivityManager.getCurrentUser through reflection, looking
 * the method up once and keeping it in a static field. Any reflection failure is logged and gives
 * -1.
 */
package com.huawei.android.airsharing.reflect;

import android.app.ActivityManager;

import com.huawei.android.airsharing.looper.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectActivityManager {
    private static final Logger sLog = Logger.getInstance();

    private static Class activityManagerClass = null;

    /**
     * Cached after the first successful lookup; a failed lookup leaves it null, so the next call
     * tries again.
     */
    private static Method getCurrentUserMethod = null;

    /**
     * getCurrentUser.
     *
     * @return Int. return the ID value; -1 if something wrong.
     */
    public static int getCurrentUser() {
        int res = -1;
        try {
            if (activityManagerClass == null) {
                activityManagerClass = ActivityManager.class;
            }
            if (getCurrentUserMethod == null) {
                // Looked up by name with no parameters, among methods declared directly on
                // ActivityManager.
                getCurrentUserMethod = activityManagerClass.getDeclaredMethod("getCurrentUser");
            }
            // Invoked with a null receiver as a static method, and the boxed result is unboxed
            // into the int.
            res = (Integer) getCurrentUserMethod.invoke(null);
        } catch (IllegalArgumentException e) {
            sLog.e("ReflectActivityManager", "IllegalArgumentException");
            res = -1;
        } catch (NoSuchMethodException e) {
            sLog.e("ReflectActivityManager", "NoSuchMethodException");
            res = -1;
        } catch (IllegalAccessException e) {
            sLog.e("ReflectActivityManager", "IllegalAccessException");
            res = -1;
        } catch (InvocationTargetException e) {
            sLog.e("ReflectActivityManager", "InvocationTargetException");
            res = -1;
        } catch (SecurityException e) {
            sLog.e("ReflectActivityManager", "SecurityException");
            res = -1;
        }
        return res;
    }
}
