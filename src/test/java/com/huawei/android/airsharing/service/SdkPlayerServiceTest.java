/*
 * Checks which callers SdkPlayerService gives PlayerService's binder to through getPlayerService.
 * Setup creates PlayerService, registers its binder with the shadow application so that binding to
 * that component yields it, then creates SdkPlayerService and idles the main looper so its bind
 * completes. On a TV build, a call from the app's own process gets that exact binder. On a phone,
 * a caller faked as another app's process gets null. tearDown resets the static binder and
 * property shadows before destroying both services.
 */
package com.huawei.android.airsharing.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.huawei.android.airsharing.client.IAidlHwAuthenManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SdkPlayerServiceTest {
    private static final int VIDEO_PID = 4343;

    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceController<PlayerService> playerService;

    private IBinder playerBinder;

    private ServiceController<SdkPlayerService> sdkService;

    private IAidlHwAuthenManager sdk;

    @Before
    public void bindTheSdkEntry() {
        // The platform gives the app's process a pid and creates PlayerService for the SDK entry's
        // bind.
        ShadowProcess.setPid(1200);
        Intent bindPlayer = new Intent(app, PlayerService.class);
        playerService = Robolectric.buildService(PlayerService.class, bindPlayer).create();
        playerBinder = playerService.get().onBind(bindPlayer);
        // Any bindService call for PlayerService then connects to this same binder, which
        // assertSame depends on.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class.getName()), playerBinder);
        Intent bind = new Intent(app, SdkPlayerService.class);
        sdkService = Robolectric.buildService(SdkPlayerService.class, bind).create();
        sdk = IAidlHwAuthenManager.Stub.asInterface(sdkService.get().onBind(bind));
        // Lets the queued service-connection callback run, so SdkPlayerService holds the binder
        // before any test calls it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // ShadowBinder and ShadowSystemProperties keep static state, so the faked calling ids and
        // overrides would otherwise carry into the next test.
        ShadowBinder.reset();
        ShadowSystemProperties.reset();
        sdkService.unbind().destroy();
        playerService.unbind().destroy();
    }

    @Test
    public void onATvTheAppsOwnProcessGetsThePlayerService() throws Exception {
        ShadowSystemProperties.override("ro.build.characteristics", "tv");
        // With no faked calling pid, ShadowBinder reports the app's own pid, so this call counts
        // as coming from its own process.
        assertSame(playerBinder, sdk.getPlayerService());
    }

    @Test
    public void onAPhoneAnAppThatTheKitDoesNotVouchForGetsNothing() throws Exception {
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new RunningAppProcessInfo("com.huawei.himovie", VIDEO_PID, null)));
        ShadowBinder.setCallingPid(VIDEO_PID);
        // The uid is 10000 + pid, which puts it in the range that starts at
        // Process.FIRST_APPLICATION_UID.
        ShadowBinder.setCallingUid(10000 + VIDEO_PID);
        assertNull(sdk.getPlayerService());
    }
}
