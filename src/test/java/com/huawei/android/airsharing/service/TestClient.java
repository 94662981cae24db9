/*
 * Stands in for a client app's PlayerCallbackStub. It records each event and device update as text
 * in heard, and keeps devices from update type 3001 in found. Tests poll these lists through
 * await, which alternates advancing the Robolectric main looper by 50 ms with a real 50 ms sleep
 * so both looper tasks and engine threads make progress, and fails after 15 s.
 */
package com.huawei.android.airsharing.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.client.PlayerCallbackStub;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A client app's callback to the player service: it records what the client hears and the devices
 * found.
 */
public class TestClient extends PlayerCallbackStub {
    /**
     * Thread-safe because callbacks can arrive on engine threads while the test thread reads the
     * list.
     */
    public final List<String> heard = new CopyOnWriteArrayList<>();

    final List<ProjectionDevice> found = new CopyOnWriteArrayList<>();

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Lets the engine's threads and the main looper run until the condition holds. */
    static void await(Condition condition) throws Exception {
        // The deadline uses the wall clock, because the main looper's clock is advanced
        // artificially in the loop.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idleFor moves the main looper's clock forward 50 ms and runs tasks that come due,
            // and the sleep then gives real threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    public ProjectionDevice awaitDevice(String name) throws Exception {
        await(() -> found.stream().anyMatch(device -> name.equals(device.getDeviceName())));
        // get cannot fail here, because await returned only once a match existed and found only
        // ever grows.
        return found.stream().filter(device -> name.equals(device.getDeviceName())).findFirst().get();
    }

    @Override
    public boolean onEvent(int eventId, String reason) {
        // Entries read as the id and the reason joined by a space, for example "1 done".
        heard.add(eventId + " " + reason);
        return true;
    }

    @Override
    public int getId() {
        // Every instance reports id 1.
        return 1;
    }

    @Override
    public void onDisplayUpdate(int resultCode, String deviceId, String command, int displayId) {
    }

    @Override
    public void onMirrorUpdate(int result, String deviceId, String command, int displayId, boolean needAudio) {
    }

    @Override
    public void onProjectionDeviceUpdate(int updateType, ProjectionDevice device) {
        heard.add(updateType + " " + device.getDeviceName());
        // Only updates of type 3001 add the device to found; every update is still written to
        // heard.
        if (updateType == 3001) {
            found.add(device);
        }
    }

    @Override
    public void onEventHandle(Event event) {
        heard.add("event " + event.getEventId());
    }
}
