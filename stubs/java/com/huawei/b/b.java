package com.huawei.b;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the client of the vendor's device engine (a service of another app, not rebuilt),
 * under the name its callers use. The engine is kept in this process: a connect succeeds at once,
 * and each device report sent while connected is kept with its action and type.
 */
public class b {
    private static final List<Map<String, Object>> REPORTS = Collections.synchronizedList(new ArrayList<>());

    private boolean connected;

    public b(Context context) {
    }

    /**
     * Connects to the engine and runs onConnected once connected.
     */
    public void a(Runnable onConnected) {
        connected = true;
        onConnected.run();
    }

    /**
     * Reports data to the engine; false when not connected.
     */
    public boolean a(String action, String type, Map data, Object extra, long timeout) {
        if (!connected) {
            return false;
        }
        Map<String, Object> report = new HashMap<>(data);
        report.put("action", action);
        report.put("type", type);
        REPORTS.add(report);
        return true;
    }

    public void disconnect() {
        connected = false;
    }

    /**
     * The reports the engine has received in this process, oldest first.
     */
    public static List<Map<String, Object>> reports() {
        return new ArrayList<>(REPORTS);
    }
}
