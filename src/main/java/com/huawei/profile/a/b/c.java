package com.huawei.profile.a.b;

import android.content.Context;
import android.util.Log;

import com.huawei.profile.profile.ProfileState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The process-wide profile helper, named as its callers name it: it runs each job with the
 * connected client, at once when connected and otherwise once the connection comes up.
 */
public final class c {
    private static c instance;

    private final a client;

    private final ProfileState connected = new ProfileState(this::runPending);

    private final List<Function<Object, Object>> pending = new ArrayList<>();

    private c(Context context) {
        client = new a(context);
    }

    public static synchronized c J(Context context) {
        if (instance == null) {
            instance = new c(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * fn gets the client (an a). The first job that has to wait starts the connection; if that
     * fails, the waiting jobs are dropped.
     */
    public void a(Function<Object, Object> fn) {
        boolean connect;
        synchronized (this) {
            if (!connected.get()) {
                pending.add(fn);
                connect = pending.size() == 1;
                if (connect && !client.connect(connected)) {
                    Log.e("ProfileHelper", "profile service is not available");
                    pending.clear();
                }
                return;
            }
        }
        fn.apply(client);
    }

    private void runPending() {
        List<Function<Object, Object>> jobs;
        synchronized (this) {
            jobs = new ArrayList<>(pending);
            pending.clear();
        }
        for (Function<Object, Object> job : jobs) {
            job.apply(client);
        }
    }
}
