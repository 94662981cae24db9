package com.huawei.android.airsharing.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A client of the player engine, for the engine tests: the test waits while the engine's threads run.
 */
public final class EngineClient {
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
}
