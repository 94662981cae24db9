package com.huawei.android.airsharing.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.display.WifiDisplayStatus;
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
 * The device picker as the phone starts it from the launcher, after the user agreed to the notice,
 * with a Miracast TV on the network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClockShadow.class)
public class DeviceListActivityTest {
    private static final String TV = "Living room TV";

    private PlayerService player;

    @Before
    public void startThePicker() {
        System.setProperty(WifiDisplayService.SINKS_PROPERTY, TV + "@02:11:22:33:44:55");
        Phone.setUp();
        Settings.Secure.putInt(Phone.app().getContentResolver(), "projection_privacy_agree", 1);
        player = Phone.bind(new Intent(Phone.app(), PlayerService.class), PlayerService.class);
        Phone.start(Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName()));
    }

    @After
    public void tearDown() {
        Phone.tearDown();
        System.clearProperty(WifiDisplayService.SINKS_PROPERTY);
    }

    @Test
    public void bindsThePlayerServiceAndListsWhatTheScanFinds() {
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), TV) != null));
        DeviceListActivity picker = (DeviceListActivity) Phone.top();
        assertSame(player.onBind(new Intent(Phone.app(), PlayerService.class)), picker.service);
    }

    @Test
    public void pickingTheTvConnectsToItAndClosesThePicker() {
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), TV) != null));
        assertTrue(Phone.tap(TV));
        assertTrue(Phone.await(() -> Phone.top() == null));
        WifiDisplayStatus status = WifiDisplayService.getInstance(Phone.app()).getStatus();
        assertEquals(WifiDisplayStatus.DISPLAY_STATE_CONNECTED, status.getActiveDisplayState());
        assertEquals(TV, status.getActiveDisplay().getDeviceName());
    }

    @Test
    public void theHelpButtonOpensTheHelpPageAndUpComesBack() {
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), "Help") != null));
        assertTrue(Phone.tap("Help"));
        assertTrue(Phone.await(() -> Phone.top() instanceof HelpNotesActivity));
        assertNotNull(Phone.find(Phone.screen(), "3. Choose the display device from the list."));
        assertTrue(Phone.tap("Navigate up"));
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), TV) != null));
    }
}
