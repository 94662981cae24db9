package com.huawei.android.airsharing.service;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's part for SystemClock.sleep: on a phone it blocks for the time asked, so that other
 * threads (the screen engine's) can act meanwhile; Robolectric's paused clock only moves its time
 * on. This one does both.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClockShadow extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
