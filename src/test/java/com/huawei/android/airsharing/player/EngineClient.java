package com.huawei.android.airsharing.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.EventListener;
import com.huawei.android.airsharing.api.ProjectionDevice;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A client of the player engine, for the engine tests: its listener keeps what it hears (each plain
 * update as "id type", each event), and the test waits while the engine's threads run.
 */
public final class EngineClient implements EventListener {
    public final List<String> updates = new CopyOnWriteArrayList<>();

    public final List<Event> events = new CopyOnWriteArrayList<>();

    /** Starts the engine and its scan, and waits until the scan lists the device of this name. */
    public static DeviceInfo2 scanFor(PlayerSourceManager engine, String name) throws InterruptedException {
        engine.startEngine(null);
        engine.startScanWithNotice(true, Process.myPid(), 0);
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (DeviceInfo2 device : engine.getDeviceManager().getDeviceList()) {
                if (name.equals(device.getName())) {
                    return device;
                }
            }
            pass();
        }
        throw new AssertionError(name + " not found");
    }

    /** 50 ms go by, on the clock of the engine's handlers too. */
    public static void pass() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            pass();
        }
    }

    /** Waits until the client has heard this update ("id type"), and takes it. */
    public void awaitUpdate(String expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!updates.remove(expected)) {
            assertTrue("no " + expected + " in " + updates, System.currentTimeMillis() < deadline);
            pass();
        }
    }

    @Override
    public boolean onEvent(int eventId, String eventType) {
        return updates.add(eventId + " " + eventType);
    }

    @Override
    public void onProjectionDeviceUpdate(int updateType, ProjectionDevice device) {
    }

    @Override
    public void onEventHandle(Event event) {
        events.add(event);
    }

    @Override
    public void onDisplayUpdate(int resultCode, String deviceId, String command, int displayId) {
    }

    @Override
    public void onMirrorUpdate(int result, String deviceId, String command, int displayId, boolean needAudio) {
    }
}
