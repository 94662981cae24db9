/*
 * Tests PlayerValidator's checks on scan requests, projection devices and authentication codes.
 * There are two callers: the app's own process and a foreign one, both listed by setUp in the
 * shadowed process list so that a pid resolves to a package. A device handed to the foreign caller
 * is first converted by UtilTools.toClientProjectionDevice, and the validator is expected to
 * accept from that caller only the converted form.
 */
package com.huawei.android.airsharing.authority;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.ProjectionDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerValidatorTest {
    private static final int OWN_PID = 1300;

    private static final int VIEWER_PID = 5252;

    private Context context;

    /**
     * The field initializer runs when the test object is built, so the shared instance is taken
     * before setUp runs.
     */
    private final PlayerValidator validator = PlayerValidator.getInstance();

    @Before
    public void setUp() {
        ShadowProcess.setPid(OWN_PID);
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(
                new RunningAppProcessInfo(context.getPackageName(), OWN_PID, null),
                new RunningAppProcessInfo("com.example.caster", VIEWER_PID, null)));
    }

    @Test
    public void scansAreLimitedToTheKnownTypesAndBluetoothScansToCallersThatHoldBluetooth() {
        // The foreign pid is accepted for scan type 16 but refused for 32, and the own process is
        // accepted for 48 but refused for 64. So acceptance depends on both the type value and the
        // caller.
        assertTrue(validator.validateStartScan(context, VIEWER_PID, 16));
        assertFalse(validator.validateStartScan(context, VIEWER_PID, 32));
        assertTrue(validator.validateStartScan(context, OWN_PID, 48));
        assertFalse(validator.validateStartScan(context, OWN_PID, 64));
    }

    @Test
    public void anOutsiderOnlyNamesADeviceByTheMaskedIdItWasGiven() {
        ProjectionDevice real = new ProjectionDevice("Living room", "02:11:22:33:44:55", 0, 1, 1, 2);
        ProjectionDevice given = UtilTools.toClientProjectionDevice(context, real, VIEWER_PID);

        assertNotEquals(real.getIndication(), given.getIndication());
        // The foreign caller is accepted with the converted device and refused with the original,
        // whose indication it was never given. The own process at the end is accepted with the
        // original.
        assertTrue(validator.validateProjectionDevice(context, VIEWER_PID, given));
        assertFalse(validator.validateProjectionDevice(context, VIEWER_PID, real));
        // Changing only the projection scene on the accepted copy makes it fail, so the scene is
        // part of what is checked.
        given.setProjectionScene(3);
        assertFalse(validator.validateProjectionDevice(context, VIEWER_PID, given));
        assertTrue(validator.validateProjectionDevice(context, OWN_PID, real));
    }

    @Test
    public void anAuthCodeHasSixCharacters() {
        // Six digits with spaces around them pass and five digits fail, so the surrounding spaces
        // do not count against the code.
        assertTrue(PlayerValidator.validateAuthInfo(new AuthenticationInfo(1, " 123456 ")));
        assertFalse(PlayerValidator.validateAuthInfo(new AuthenticationInfo(1, "12345")));
    }
}
