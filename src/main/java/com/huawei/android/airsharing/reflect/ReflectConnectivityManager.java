/*
 * Reads a public static int field of ConnectivityManager by name through reflection and returns -1
 * when the lookup or read fails.
 */
package com.huawei.android.airsharing.reflect;

import android.net.ConnectivityManager;

import com.huawei.android.airsharing.looper.Logger;

public final class ReflectConnectivityManager {
    private static final Logger sLog = Logger.getInstance();

    private static Class connectivityManagerClass = null;

    /**
     * Callers get -1 both on failure and when the field really holds -1.
     */
    public static int getIntField(String fieldName) {
        int value = -1;
        try {
            if (connectivityManagerClass == null) {
                connectivityManagerClass = ConnectivityManager.class;
            }
            // For a static field, Field.get ignores its argument, so int.class is not used as a
            // receiver.
            value = (Integer) connectivityManagerClass.getField(fieldName).get(int.class);
        } catch (IllegalArgumentException e) {
            sLog.e("ReflectConnectivityManager", "IllegalArgumentException");
            value = -1;
        } catch (SecurityException e) {
            sLog.e("ReflectConnectivityManager", "SecurityException");
            value = -1;
        } catch (NoSuchFieldException e) {
            sLog.e("ReflectConnectivityManager", "NoSuchFieldException");
            value = -1;
        } catch (IllegalAccessException e) {
            sLog.e("ReflectConnectivityManager", "IllegalAccessException");
            value = -1;
        }
        return value;
    }
}
