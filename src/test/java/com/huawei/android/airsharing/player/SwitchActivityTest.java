/*
 * Drives the wireless projection switch screen through the Phone helper, with PlayerService bound
 * and one TV advertised through the sinks system property. setUp sets that property, records the
 * privacy consent and binds the service; tearDown takes the phone down before clearing the
 * property. Each test reads the global wireless_projection_state setting through state() and
 * checks that the switch view follows it. Turning the switch on opens a picker that lists the TV,
 * and the screen finishes once the TV is chosen; turning it off brings the state back to 0.
 */
package com.huawei.android.airsharing.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.huawei.android.airsharing.service.PlayerService;
import com.huawei.android.airsharing.service.RealSleepClockShadow;
import com.huawei.android.hardware.display.WifiDisplayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The wireless projection switch, started by component as the system's settings would, with a
 * Miracast TV on the network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClockShadow.class)
public class SwitchActivityTest {
    private static final String TV = "Living room TV";

    @Before
    public void setUp() {
        // Set before the phone and the service come up. The part before the @ is the name the
        // tests look for on screen and tap.
        System.setProperty(WifiDisplayService.SINKS_PROPERTY, TV + "@02:11:22:33:44:55");
        Phone.setUp();
        // Consent is already given, because the tests expect the picker to open straight after the
        // tap.
        Settings.Secure.putInt(Phone.app().getContentResolver(), "projection_privacy_agree", 1);
        Phone.bind(new Intent(Phone.app(), PlayerService.class), PlayerService.class);
    }

    @After
    public void tearDown() {
        Phone.tearDown();
        System.clearProperty(WifiDisplayService.SINKS_PROPERTY);
    }

    /**
     * Takes 0 when the setting has never been written, which is the off value the tests compare
     * against.
     */
    private static int state() {
        return Settings.Global.getInt(Phone.app().getContentResolver(), "wireless_projection_state", 0);
    }

    @Test
    public void onOpensThePickerAndTheSwitchClosesOnceATvIsConnected() {
        // No state has been written yet, so state() is 0 and the switch opens unchecked.
        SwitchActivity switchActivity = (SwitchActivity) Phone.start(new Intent(Phone.app(), SwitchActivity.class));
        assertFalse(switchActivity.switchView.isChecked());
        // The tap is asserted, so the test stops here if the label cannot be tapped.
        assertTrue(Phone.tap("Wireless projection"));
        // Waits until the TV's name is on the current screen, that is, until the picker has listed
        // it. Only then are the state and the switch checked.
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), TV) != null));
        assertEquals(1, state());
        assertTrue(switchActivity.switchView.isChecked());

        // Choosing the TV in the picker; the switch screen is then expected to finish on its own.
        assertTrue(Phone.tap(TV));
        assertTrue(Phone.await(switchActivity::isFinishing));
    }

    @Test
    public void offClosesProjectionAndTheSwitchFollows() {
        // The state is written as 1 before the activity starts, so it opens with the switch
        // already checked.
        Settings.Global.putInt(Phone.app().getContentResolver(), "wireless_projection_state", 1);
        SwitchActivity switchActivity = (SwitchActivity) Phone.start(new Intent(Phone.app(), SwitchActivity.class));
        assertTrue(switchActivity.switchView.isChecked());
        assertTrue(Phone.tap("Wireless projection"));
        // Waits for the setting to drop to 0 before checking the switch, so the check runs only
        // after the state has changed.
        assertTrue(Phone.await(() -> state() == 0));
        assertFalse(switchActivity.switchView.isChecked());
        // The picker's bind starts the engine meanwhile; it is up before the phone is torn down.
        assertTrue(Phone.await(() -> PlayerSourceManager.getInstance().initialized));
    }
}
