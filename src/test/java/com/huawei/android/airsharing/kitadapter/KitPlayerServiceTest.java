/*
 * Binds KitPlayerService the way a kit client does and drives its player manager over the AIDL
 * stubs. Setup first registers PlayerService's binder with the shadow application, so the kit
 * service's own bind to PlayerService, made when it is created, resolves to a real service. On a
 * TV build the manager reports that bind to a status listener and opens DeviceListActivity with
 * the scan type and caller pid from the config. On a phone, a caller matched to one registered
 * running process gets no manager. Teardown clears the static shadow state and destroys both
 * services.
 */
package com.huawei.android.airsharing.kitadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;

import com.huawei.airsharing.aidl.IAidlHwSharingListener;
import com.huawei.airsharing.aidl.IAidlKitPlayerManager;
import com.huawei.airsharing.aidl.IAidlKitServiceStatusListener;
import com.huawei.airsharing.api.ConfigInfo;
import com.huawei.airsharing.api.Event;
import com.huawei.airsharing.api.IKitPlayerService;
import com.huawei.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.player.DeviceListActivity;
import com.huawei.android.airsharing.service.PlayerService;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class KitPlayerServiceTest {
    /**
     * The same number serves as the fake caller's pid and, plus 10000 (the first Android app uid),
     * as its uid.
     */
    private static final int VIDEO_PID = 4343;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The controllers are kept so teardown can unbind and destroy each service.
     */
    private ServiceController<PlayerService> playerService;

    private ServiceController<KitPlayerService> kitService;

    private IKitPlayerService kit;

    @Before
    public void bindTheKitEntry() {
        // The platform gives the app's process a pid, creates the kit entry and, for its bind,
        // PlayerService.
        ShadowProcess.setPid(1200);
        // PlayerService must be created and its binder registered before the kit service is built,
        // because the kit service binds to it while it is being created.
        Intent bindPlayer = new Intent(app, PlayerService.class);
        playerService = Robolectric.buildService(PlayerService.class, bindPlayer).create();
        // Any bindService to this ComponentName now gets PlayerService's real binder instead of
        // nothing.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class.getName()),
                playerService.get().onBind(bindPlayer));
        Intent bind = new Intent(app, KitPlayerService.class);
        kitService = Robolectric.buildService(KitPlayerService.class, bind).create();
        kit = IKitPlayerService.Stub.asInterface(kitService.get().onBind(bind));
    }

    @After
    public void tearDown() {
        // Calling pid/uid and overridden system properties are static shadow state, so they are
        // reset here to keep one test's caller or build type out of the next.
        ShadowBinder.reset();
        ShadowSystemProperties.reset();
        kitService.unbind().destroy();
        playerService.unbind().destroy();
    }

    @Test
    public void onATvTheAppHearsThatThePlayerIsBoundAndItsKitCallsReachThePlayer() throws Exception {
        // The build type is overridden before getPlayerManager, so the TV branch is taken when the
        // manager is handed out.
        ShadowSystemProperties.override("ro.build.characteristics", "tv");
        IAidlKitPlayerManager manager = IAidlKitPlayerManager.Stub.asInterface(kit.getPlayerManager());
        List<Integer> kitEvents = new CopyOnWriteArrayList<>();
        manager.setKitServiceStatusListener(new IAidlKitServiceStatusListener.Stub() {
            @Override
            public void onKitEvent(int event) {
                kitEvents.add(event);
            }
        });
        // PlayerService was bound when the kit entry came up.
        assertEquals(List.of(1000), kitEvents);

        // The kit client subscribes with its listener; then the kit's config (scan type 16) opens
        // the device picker for this process.
        manager.setHwSharingListener(1200, new IAidlHwSharingListener.Stub() {
            @Override
            public boolean onEvent(int eventId, String reason) {
                return true;
            }

            @Override
            public int getId() {
                return 1;
            }

            @Override
            public void onProjectionDeviceUpdate(int updateType, ProjectionDevice device) {
            }

            @Override
            public void onEventHandle(Event event) {
            }
        });
        // Pid 1200 matches the process pid set in setup and the pid the listener was registered
        // under.
        manager.subscribeServers(1200, "1");
        // Fields go in the order ConfigInfo's creator reads them: scan type 16, a null string,
        // this app's package name, another null string, then int 0. Changing the order shifts
        // every later field.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(16);
        parcel.writeString(null);
        parcel.writeString(app.getPackageName());
        parcel.writeString(null);
        parcel.writeInt(0);
        parcel.setDataPosition(0);
        assertTrue(manager.showProjectionActivity(ConfigInfo.CREATOR.createFromParcel(parcel)));
        parcel.recycle();
        // Pops the activity intent the manager started; it is null if showProjectionActivity
        // started nothing.
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(16, picker.getIntExtra("com.huawei.airsharing.extra.SCAN_DEVICE_TYPE", -1));
        // The picker carries 1200, the pid the listener was subscribed with, so it can route its
        // result back to that caller.
        assertEquals(1200, picker.getIntExtra("com.huawei.airsharing.extra.EXTRA_CALLING_PID", -1));
    }

    @Test
    public void onAPhoneAnAppThatTheKitDoesNotVouchForGetsNoManager() throws Exception {
        // Registers one running process under the given package name and VIDEO_PID, so the service
        // can map the calling pid to that package.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new RunningAppProcessInfo("com.huawei.himovie", VIDEO_PID, null)));
        ShadowBinder.setCallingPid(VIDEO_PID);
        ShadowBinder.setCallingUid(10000 + VIDEO_PID);
        // With the caller's pid and uid set to that process, getPlayerManager returns null instead
        // of a manager binder.
        assertNull(kit.getPlayerManager());
    }
}
