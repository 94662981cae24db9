package com.huawei.android.app;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the phone vendor's event-log service (framework SDK). Here there is no log
 * service: a reported event is written to the Android log.
 */
public final class HiViewEx {
    private HiViewEx() {
    }

    /**
     * A record that builds its event on report.
     */
    public interface Reportable {
        HiEventEx toHiEvent();
    }

    /**
     * An event whose values are the members of a JSON object; text that is no JSON object gives an
     * event without values.
     */
    public static HiEventEx byJson(int eventId, String json) {
        HiEventEx event = new HiEventEx(eventId);
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                event.putString(key, object.getString(key));
            }
        } catch (JSONException | NullPointerException e) {
            Log.w("HiViewEx", "byJson " + eventId + ": no JSON object");
        }
        return event;
    }

    public static void report(HiEventEx event) {
        Log.i("HiViewEx", "report " + event);
    }

    public static void report(Reportable reportable) {
        report(reportable.toHiEvent());
    }
}
