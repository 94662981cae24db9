/*
 * Checks the two gestures that SensorUtil reports to its IOnSensorListener: holding the phone face
 * down pauses, and shaking it resumes. Readings are injected through Robolectric's
 * ShadowSensorManager into the registered sensor listeners, so init must run before any event is
 * sent. Before each latch is awaited, the main looper's clock is moved past the hold time or the
 * shake window. The second test sends a face-down reading while no gesture listener exists and
 * checks that a later cover still calls onPauseGesture.
 */
package com.huawei.android.airsharing.sensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SensorUtilTest {
    @Test
    public void aHeldCoverPausesAndShakingResumes() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Both sensors are added to the shadow manager before SensorUtil is built and init runs,
        // so they are there when it looks them up.
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(accelerometer);
        sensors.addSensor(orientation);
        // Each latch counts down once, which lets the asserts wait for a callback that may come
        // from another thread.
        CountDownLatch paused = new CountDownLatch(1);
        CountDownLatch resumed = new CountDownLatch(1);
        SensorUtil gestures = new SensorUtil(app);
        gestures.addSensorListener(new IOnSensorListener() {
            @Override
            public void onPauseGesture() {
                paused.countDown();
            }

            @Override
            public void onResumeGesture() {
                resumed.countDown();
            }
        });
        // init runs after the listener is added. A reading sent before init would reach no
        // listener of SensorUtil.
        gestures.init();

        // Face down: the orientation's Y within (-180, -160) and Z within (-20, 20), held.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(orientation, new float[] {0f, -170f, 5f}).build(), orientation);
        // Moves the paused main-looper clock on by 600 ms without sending more readings, so any
        // delayed work posted for the hold can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Waiting up to 2 s also covers a callback that is delivered off the main looper.
        assertTrue(paused.await(2, TimeUnit.SECONDS));

        // Four strong readings of alternating sign are three shakes within the 1200 ms window.
        for (float x : new float[] {12f, -12f, 12f, -12f}) {
            // Each reading has x at plus or minus 12 and gravity of 9.8 on z, so only the sign of
            // x changes from one reading to the next.
            sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0f, 9.8f}).build(), accelerometer);
        }
        // 1300 ms goes past the 1200 ms window, so work timed to the end of the window runs before
        // the resumed latch is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertTrue(resumed.await(2, TimeUnit.SECONDS));
        // Ends the tracking that init started.
        gestures.deinit();
    }

    @Test
    public void aCoverBeforeAnyListenerLeavesLaterGesturesWorking() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(orientation);
        SensorUtil gestures = new SensorUtil(app);
        // init runs with no listener added, so the cover that follows has no one to report to.
        gestures.init();

        // Covered while no listener is set yet.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(orientation, new float[] {0f, -170f, 5f}).build(), orientation);
        // The same 600 ms hold that produces a pause in the first test, so any pause from this
        // cover happens now, while no listener is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // A real-time wait as well, for work on threads that idling the looper does not drive.
        Thread.sleep(300);

        // This latch is created only after the unheard cover, so only the later cover can count it
        // down.
        CountDownLatch paused = new CountDownLatch(1);
        gestures.addSensorListener(new IOnSensorListener() {
            @Override
            public void onPauseGesture() {
                paused.countDown();
            }

            @Override
            public void onResumeGesture() {
            }
        });
        // Face up again, then covered and held.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(orientation, new float[] {0f, 0f, 5f}).build(), orientation);
        // A face-up reading comes first (Y of 0, outside the face-down range), so this cover is a
        // fresh change to face down rather than the earlier hold going on.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(orientation, new float[] {0f, -170f, 5f}).build(), orientation);
        // Held for 600 ms, as in the first test, before the latch is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(paused.await(2, TimeUnit.SECONDS));
        gestures.deinit();
    }
}
