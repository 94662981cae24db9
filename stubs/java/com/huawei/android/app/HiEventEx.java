/*
 * Keeps the values in a LinkedHashMap, so toString lists them in put order and a repeated key
 * keeps its first place with the last value; an int array is kept as its text.
 */
package com.huawei.android.app;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the phone vendor's event-log record (framework SDK): an event id and its named
 * values, filled by chained put calls and handed to HiViewEx.report.
 */
public class HiEventEx {
    private final int eventId;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public HiEventEx(int eventId) {
        this.eventId = eventId;
    }

    public HiEventEx putInt(String key, int value) {
        values.put(key, value);
        return this;
    }

    public HiEventEx putIntArray(String key, int[] value) {
        values.put(key, (value == null) ? null : Arrays.toString(value));
        return this;
    }

    public HiEventEx putShort(String key, short value) {
        values.put(key, value);
        return this;
    }

    public HiEventEx putString(String key, String value) {
        values.put(key, value);
        return this;
    }

    public HiEventEx putHiEvent(String key, HiEventEx value) {
        values.put(key, value);
        return this;
    }

    /**
     * Adds the reporting app's package and version.
     */
    public HiEventEx putAppInfo(Context context) {
        if (context != null) {
            values.put("PACKAGE", context.getPackageName());
            try {
                values.put("VERSION", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                values.put("VERSION", "");
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return "HiEventEx{" + eventId + ", " + values + "}";
    }
}
