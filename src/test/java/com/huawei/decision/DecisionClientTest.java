/*
 * Checks that DecisionClient drops a decision result that arrives after its timeout. When the
 * client binds, Robolectric hands it a SlowDecisionService, which keeps each callback without
 * answering. The test queues a request with a 500 ms timeout and advances the main looper past it.
 * It then fires the kept callback and expects the caller's DisCallback never to run.
 */
package com.huawei.decision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.huawei.dis.aidl.IDecisionCallback;
import com.huawei.dis.aidl.IDecisionService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecisionClientTest {
    /**
     * A decision service that keeps the callbacks and answers only when asked.
     */
    private static final class SlowDecisionService extends Binder implements IDecisionService {
        /**
         * Holds each callback that execute received, in call order, so the test can answer the
         * first one itself later.
         */
        final List<IDecisionCallback> callbacks = new ArrayList<>();

        SlowDecisionService() {
            // attachInterface makes queryLocalInterface(DESCRIPTOR) return this object, so the
            // client can call it in-process without a binder proxy.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void execute(Map request, IDecisionCallback callback) {
            callbacks.add(callback);
        }
    }

    @Test
    public void aResultAfterTheTimeoutIsDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SlowDecisionService service = new SlowDecisionService();
        ComponentName component = new ComponentName("com.huawei.recsys", "com.huawei.common.service.Decision");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent()
                .setPackage("com.huawei.recsys")
                .setAction("com.huawei.recsys.decision.action.BIND_DECISION_SERVICE")
                .setComponent(component), component, service);
        DecisionClient client = new DecisionClient(app);
        assertTrue(client.connect(null));
        // Robolectric delivers the service connection on the main looper, so the looper is idled
        // to deliver it before the request goes out.
        shadowOf(Looper.getMainLooper()).idle();

        List<Map> results = new ArrayList<>();
        DisCallback callback = new DisCallback() {
            @Override
            public void onResult(Map result) {
                results.add(result);
            }
        };
        assertTrue(client.executeEvent("scene", "scene", null, callback, 500L));
        assertEquals(1, client.pendingCallbacks.size());

        // Moving the clock 500 ms runs the timeout, which has to clear the pending entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(client.pendingCallbacks.isEmpty());
        // The late answer goes through the callback the service kept, and an empty results list
        // shows it was dropped.
        service.callbacks.get(0).onResult(new HashMap());
        assertTrue(results.isEmpty());
    }
}
