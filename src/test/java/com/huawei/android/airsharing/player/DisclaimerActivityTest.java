/*
 * Runs the first start without a stored consent. The launcher start must land on
 * DisclaimerActivity, and setup asserts this before every test. Agree stores the consent and opens
 * the searching picker. Cancel leaves no activity behind and stores nothing.
 */
package com.huawei.android.airsharing.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.huawei.android.airsharing.service.PlayerService;
import com.huawei.android.airsharing.service.RealSleepClockShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The first start: the picker hands over to the notice until the user agrees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClockShadow.class)
public class DisclaimerActivityTest {
    @Before
    public void startTheAppForTheFirstTime() {
        Phone.setUp();
        Phone.bind(new Intent(Phone.app(), PlayerService.class), PlayerService.class);
        Phone.start(Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName()));
        assertTrue(Phone.await(() -> Phone.top() instanceof DisclaimerActivity));
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    private static int consent() {
        // Reads 0 when the setting was never written, so 0 means no consent was stored.
        return Settings.Secure.getInt(Phone.app().getContentResolver(), "projection_privacy_agree", 0);
    }

    @Test
    public void agreeStoresTheConsentAndOpensThePicker() {
        assertTrue(Phone.tap("Agree"));
        assertTrue(Phone.await(() -> Phone.top() instanceof DeviceListActivity));
        assertEquals(1, consent());
        // The picker must already be searching, so the consent alone is enough for a scan to
        // start.
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), "Searching for devices…") != null));
    }

    @Test
    public void cancelLeavesWithoutConsentOrPicker() {
        assertTrue(Phone.tap("Cancel"));
        // Gives the finishing notice time to be destroyed and dropped from the phone's list, so
        // top() can be null.
        Phone.run(1000);
        assertNull(Phone.top());
        assertEquals(0, consent());
    }
}
