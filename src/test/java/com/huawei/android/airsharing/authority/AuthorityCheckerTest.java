/*
 * Tests AuthorityChecker's permission decision for a caller given by uid and pid. setUp fixes the
 * app's own pid and lists two foreign processes by package name in the shadowed ActivityManager,
 * so a pid can be matched to a package. Each test takes the process-wide checker from getInstance,
 * and tearDown calls releaseMainClient on it.
 */
package com.huawei.android.airsharing.authority;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AuthorityCheckerTest {
    private static final String COMMON = "com.huawei.android.airsharing.permission.common";

    private static final int OWN_PID = 1200;

    private static final int VIEWER_PID = 4242;

    private static final int VIDEO_PID = 4343;

    private Context context;

    @Before
    public void setUp() {
        // The platform gives the app's process a pid and lists the callers' processes.
        ShadowProcess.setPid(OWN_PID);
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(
                new RunningAppProcessInfo("com.example.viewer", VIEWER_PID, null),
                new RunningAppProcessInfo("com.huawei.himovie", VIDEO_PID, null)));
    }

    @After
    public void tearDown() {
        // The three service clients are released again, which stops the checker.
        AuthorityChecker.getInstance(context).releaseMainClient();
    }

    @Test
    public void refusesACallerOutsideTheTrustedListAndLetsTheAppsOwnProcessPass() {
        AuthorityChecker checker = AuthorityChecker.getInstance(context);

        // The app's own pid is expected to pass. The viewer's pid, which setUp maps to its
        // package, is expected to be refused with the same permission.
        assertTrue(checker.hasPermission(10001, OWN_PID, COMMON, false));
        // No kit host vouches for the viewer, so it is refused.
        assertFalse(checker.hasPermission(10042, VIEWER_PID, COMMON, false));
    }

    @Test
    public void aForcedCheckAsksTheKitEvenForATrustedPackage() {
        AuthorityChecker checker = AuthorityChecker.getInstance(context);

        // The same uid and pid pass when the last argument is false and fail when it is true, so
        // that flag alone changes the outcome for a package that otherwise passes. Pid 0 matches
        // no listed process and is refused.
        assertTrue(checker.hasPermission(10043, VIDEO_PID, COMMON, false));
        assertFalse(checker.hasPermission(10043, VIDEO_PID, COMMON, true));
        assertFalse(checker.hasPermission(10044, 0, COMMON, false));
    }
}
