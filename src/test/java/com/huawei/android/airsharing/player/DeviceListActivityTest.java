/*
 * Starts the app from its launcher intent the way a user would, after agreeing to the notice. The
 * setup names a Miracast sink in a system property, starts the soft bus, and starts a Cast+ sink
 * whose peer entry it publishes. It also begins with an empty store and a connected Wi-Fi, and
 * only then binds the player service and launches. The tests check the picker's binder, a Miracast
 * connect that closes the picker, a PIN entry that fails once and then succeeds, and the help page
 * and the way back from it. tearDown undoes the setup in reverse order.
 */
package com.huawei.android.airsharing.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.display.WifiDisplayStatus;
import android.provider.Settings;
import android.widget.EditText;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.database.DataBaseManagerTest;
import com.huawei.android.airsharing.hisight.GoneDisplayWindowShadow;
import com.huawei.android.airsharing.hisight.HiSightManagerTest;
import com.huawei.android.airsharing.netwrokmgr.NetworkMgrTest;
import com.huawei.android.airsharing.service.PlayerService;
import com.huawei.android.airsharing.service.RealSleepClockShadow;
import com.huawei.android.hardware.display.WifiDisplayService;
import com.huawei.hwddmp.client.NearbyNetwork;

import castsink.CastSink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The device picker as the phone starts it from the launcher, after the user agreed to the notice,
 * with a Miracast TV on the network and a Cast+ TV among the soft bus's nearby peers (the host part
 * of hisight/HiSightManagerTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealSleepClockShadow.class, GoneDisplayWindowShadow.class})
public class DeviceListActivityTest {
    // Serves both as the sink name in the property, written as name@MAC, and as the row text the
    // tests look for.
    private static final String TV = "Living room TV";

    // Its start() returns the peer entry that is published for the soft bus; stop() runs in
    // tearDown.
    private final CastSink castPlusTv = new CastSink("Hall TV");

    private PlayerService player;

    @Before
    public void startThePicker() throws Exception {
        // Both properties are set before the service is bound and the app is launched, so they are
        // already in place when the engine starts.
        System.setProperty(WifiDisplayService.SINKS_PROPERTY, TV + "@02:11:22:33:44:55");
        HiSightManagerTest.startSoftBus();
        System.setProperty(NearbyNetwork.PEERS_SETTING, castPlusTv.start());
        DataBaseManagerTest.startFreshStore();
        Phone.setUp();
        NetworkMgrTest.setWifiOnThisMachine(Phone.app());
        NetworkMgrTest.setWifiConnected(Phone.app(), true);
        // Storing the consent as 1 lets the launcher open the picker directly; without it the
        // notice comes first, as DisclaimerActivityTest shows.
        Settings.Secure.putInt(Phone.app().getContentResolver(), "projection_privacy_agree", 1);
        // The service is bound before the launch, so the picker's bind receives this service's
        // binder.
        player = Phone.bind(new Intent(Phone.app(), PlayerService.class), PlayerService.class);
        Phone.start(Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName()));
    }

    @After
    public void tearDown() throws Exception {
        Phone.tearDown();
        castPlusTv.stop();
        System.clearProperty(NearbyNetwork.PEERS_SETTING);
        System.clearProperty(WifiDisplayService.SINKS_PROPERTY);
    }

    @Test
    public void bindsThePlayerServiceAndListsWhatTheScanFinds() {
        // Phone.await runs the main looper in 20 ms steps for at most 10 s until the scan's row
        // appears.
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), TV) != null));
        DeviceListActivity picker = (DeviceListActivity) Phone.top();
        // This passes only if onBind hands back the same binder object on each call and the picker
        // kept the binder it was given.
        assertSame(player.onBind(new Intent(Phone.app(), PlayerService.class)), picker.service);
    }

    @Test
    public void pickingTheTvConnectsToItAndClosesThePicker() {
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), TV) != null));
        assertTrue(Phone.tap(TV));
        // top() becomes null once Phone.run has removed the finishing picker and no activity is
        // left.
        assertTrue(Phone.await(() -> Phone.top() == null));
        WifiDisplayStatus status = WifiDisplayService.getInstance(Phone.app()).getStatus();
        assertEquals(WifiDisplayStatus.DISPLAY_STATE_CONNECTED, status.getActiveDisplayState());
        assertEquals(TV, status.getActiveDisplay().getDeviceName());
    }

    @Test
    public void pickingACastPlusTvAsksForThePinItShowsAndConnects() {
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), "Hall TV") != null));
        assertTrue(Phone.tap("Hall TV"));
        // Picks a PIN that cannot match the one the sink shows: if it shows "000000", the test
        // types "111111"; otherwise it types "000000".
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), "Enter the PIN set on the display device") != null));
        ((EditText) Phone.screen().findViewById(R.id.authcode_edit)).setText(
                "000000".equals(castPlusTv.getDisplayedPin()) ? "111111" : "000000");
        assertTrue(Phone.tap("OK"));
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), "Incorrect PIN. Please try again.") != null));
        assertTrue(Phone.tap("Try again"));
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), "Enter the PIN set on the display device") != null));
        ((EditText) Phone.screen().findViewById(R.id.authcode_edit)).setText(castPlusTv.getDisplayedPin());
        assertTrue(Phone.tap("OK"));
        // Succeeds only when the sink reports its RTSP session connected within 10 s.
        assertTrue(Phone.await(castPlusTv::isRtspConnected));
    }

    @Test
    public void theHelpButtonOpensTheHelpPageAndUpComesBack() {
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), "Help") != null));
        assertTrue(Phone.tap("Help"));
        assertTrue(Phone.await(() -> Phone.top() instanceof HelpNotesActivity));
        assertNotNull(Phone.find(Phone.screen(), "3. Choose the display device from the list."));
        // "Navigate up" matches the up button through its content description, which Phone.find
        // also checks.
        assertTrue(Phone.tap("Navigate up"));
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), TV) != null));
    }
}
