/*
 * Reads a public static field of Intent by name through reflection and returns its value as text,
 * or null when the lookup or read fails.
 */
package com.huawei.android.airsharing.reflect;

import android.content.Intent;

import com.huawei.android.airsharing.looper.Logger;

public final class ReflectIntent {
    private static final Logger sLog = Logger.getInstance();

    private static Class intentClass = null;

    public static String getIntentString(String fieldName) {
        String actionTmp = null;
        try {
            if (intentClass == null) {
                intentClass = Intent.class;
            }
            // String.valueOf makes a null field value into the text "null", and get ignores its
            // argument for a static field.
            actionTmp = String.valueOf(intentClass.getField(fieldName).get(String.class));
        } catch (IllegalArgumentException e) {
            sLog.e("ReflectIntent", "IllegalArgumentException");
        } catch (SecurityException e) {
            sLog.e("ReflectIntent", "SecurityException");
        } catch (NoSuchFieldException e) {
            sLog.e("ReflectIntent", "NoSuchFieldException");
        } catch (IllegalAccessException e) {
            sLog.e("ReflectIntent", "IllegalAccessException");
        }
        return actionTmp;
    }
}
