/*
 * Checks the PIN prompt that the engine raises when a device asks for an auth code during a
 * connect. Setup binds the player service, starts the engine and registers a recording client
 * under a fixed pid. The test hands an auth-code connect start to each listener that
 * HiSightManager holds, waits for the prompt, and checks that OK is refused at five digits and
 * taken at six. After that the prompt must be gone and the client's latest event must carry the
 * device.
 */
package com.huawei.android.airsharing.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.InputType;
import android.widget.TextView;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.HiSightManager;
import com.huawei.android.airsharing.miracast.CallbackManager;
import com.huawei.android.airsharing.miracast.P2pEventListener;
import com.huawei.android.airsharing.service.PlayerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The PIN dialog that the engine shows over other apps when a cast+ TV asks for its PIN during a
 * connect that another app started.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthCenterTest {
    /**
     * Key under which the client is added and removed, so both calls must use this value; it is
     * also the pid given to the device.
     */
    private static final int CLIENT_PID = 4321;

    private final EngineClient client = new EngineClient();

    @Before
    public void startTheEngineWithAClient() {
        // Must run first: it clears the activity list, grants the manifest's permissions and turns
        // on Wi-Fi and Bluetooth before the service is created.
        Phone.setUp();
        // The player service, its engine started as for a subscribing client, and a client that
        // listens to its events.
        Phone.bind(new Intent(Phone.app(), PlayerService.class), PlayerService.class);
        PlayerSourceManager.getInstance().init(Phone.app());
        CallbackManager.getInstance().addListenerAndUsingCapability(CLIENT_PID, client);
    }

    @After
    public void tearDown() {
        // The listener is dropped before Phone.tearDown releases the engine, so the next test does
        // not start with this client still registered.
        CallbackManager.getInstance().removeListenerAndUsingCapability(CLIENT_PID);
        Phone.tearDown();
    }

    /**
     * Appends one character at a time, so the field's change listeners see each digit in turn
     * rather than one whole replacement.
     */
    private static void type(String digits) {
        TextView edit = (TextView) Phone.screen().findViewById(R.id.authcode_edit);
        for (char digit : digits.toCharArray()) {
            edit.append(String.valueOf(digit));
        }
    }

    @Test
    public void thePinDialogTakesSixDigitsAndRefusesFewer() {
        // The TV asks for the code it shows (1): HiSightManager tells its listeners.
        DeviceInfo2 tv = new DeviceInfo2(new HiSightDevice("Bedroom TV", "bedroom", 7, "127.0.0.1", CLIENT_PID));
        // The listener list is read by reflection and then copied, so a listener that adds or
        // removes itself during the callback cannot disturb the loop.
        List<P2pEventListener> listeners = ReflectionHelpers.getField(HiSightManager.getInstance(), "deviceListeners");
        for (P2pEventListener listener : new ArrayList<>(listeners)) {
            listener.onConnectStartWithAuthCode(tv, 1);
        }
        assertTrue(Phone.await(() -> Phone.find(Phone.screen(), "Enter the code shown on Bedroom TV") != null));
        TextView edit = (TextView) Phone.screen().findViewById(R.id.authcode_edit);
        // Only the class bits of the input type are compared, so variation and flag bits do not
        // affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType() & InputType.TYPE_MASK_CLASS);

        type("12345");
        // Phone.tap returns false for a disabled button, so this assertion holds only while five
        // digits leave OK disabled.
        assertFalse(Phone.tap("OK"));
        type("6");
        assertTrue(Phone.tap("OK"));
        Phone.run(100);
        assertNull(Phone.find(Phone.screen(), "Enter the code shown on Bedroom TV"));
        // Takes the latest event; an empty list throws here instead of failing an assertion.
        ConnectionStatusEvent sent = (ConnectionStatusEvent) client.events.get(client.events.size() - 1);
        assertEquals(3106, sent.getEventId());
        assertEquals("Bedroom TV", sent.getDevice().getDeviceName());
    }
}
