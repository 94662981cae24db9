/*
 * Exercises PlayerService through the binder that onBind returns, with Robolectric's ShadowBinder
 * supplying each call's pid and uid, set by callFrom. The @Before method sets the renderer
 * property, the consent flag, the video encoders, Wi-Fi and the list of running processes before
 * the service is created. The first test walks one client through scan, connect and disconnect,
 * checking the events TestClient hears and the service's foreground notification. The second shows
 * calls refused from one listed process, and refused when a caller passes another process's pid.
 * The last drives the dialog that turns Wi-Fi and Bluetooth on and starts DeviceListActivity
 * again.
 */
package com.huawei.android.airsharing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.client.AidlHwPlayerManagerStub;
import com.huawei.android.airsharing.client.IAidlHwPlayerManager;
import com.huawei.android.airsharing.hisight.encoder.HostVideoEncoder;
import com.huawei.android.airsharing.netwrokmgr.NetworkMgrTest;
import com.huawei.android.airsharing.player.DeviceListActivity;
import com.huawei.android.multiscreen.dlna.sdk.jni.DlnaUniswitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;

import java.util.Arrays;

/**
 * PlayerService as a client app reaches it: the platform creates and binds the service, and each
 * call comes from the client's process. The TV is a DLNA renderer that the stand-in's setting
 * names on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Pid of the second listed process; its calls are the accepted ones in the first test.
     */
    private static final int VIDEO_PID = 4343;

    /**
     * Pid of the first listed process, whose scan is refused.
     */
    private static final int VIEWER_PID = 4242;

    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceController<PlayerService> controller;

    /**
     * Used for every call, except in the dialog test, which casts it to AidlPlayerManager.
     */
    private IAidlHwPlayerManager player;

    /**
     * Receives the listener callbacks. Its heard list and awaitDevice are what the tests check.
     */
    private final TestClient client = new TestClient();

    @Before
    public void bindThePlayerService() throws Exception {
        // The host's part: the phone's Wi-Fi on this machine, the TV the renderer stand-in finds,
        // the user's consent given, the phone's video encoders, and the callers' processes.
        System.setProperty(DlnaUniswitch.RENDERERS_PROPERTY, "Living room TV@localhost");
        Settings.Secure.putInt(app.getContentResolver(), "projection_privacy_agree", 1);
        HostVideoEncoder.install();
        NetworkMgrTest.setWifiOnThisMachine(app);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true);
        // ConnectivityManager also reports Wi-Fi as connected, alongside the WifiManager state
        // that NetworkMgrTest sets.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        // The service's own pid, which differs from both callers' pids.
        ShadowProcess.setPid(1200);
        // Each caller pid is paired with a package here, so every pid that callFrom sets belongs
        // to one listed process.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(
                new RunningAppProcessInfo("com.example.viewer", VIEWER_PID, null),
                new RunningAppProcessInfo("com.huawei.himovie", VIDEO_PID, null)));
        Intent bind = new Intent(app, PlayerService.class);
        controller = Robolectric.buildService(PlayerService.class, bind).create();
        // The binder is taken straight from onBind, so calls on it run on the test thread under
        // the identity ShadowBinder gives.
        player = AidlHwPlayerManagerStub.asInterface(controller.get().onBind(bind));
    }

    @After
    public void tearDown() {
        // Resets the pid and uid that callFrom set, before the service is unbound and destroyed.
        ShadowBinder.reset();
        controller.unbind().destroy();
        System.clearProperty(DlnaUniswitch.RENDERERS_PROPERTY);
    }

    @Test
    public void aClientFindsConnectsAndDisconnectsATvAndHearsOfEachStep() throws Exception {
        // Every call in this test comes from the accepted process.
        callFrom(VIDEO_PID);
        player.registerListener(VIDEO_PID, client);
        // The pid argument is the caller's own, matching what callFrom set.
        player.subscribeServers(VIDEO_PID, "1");
        assertTrue(player.startScan(VIDEO_PID, true));
        // Blocks until the client hears of a device with the name given in the renderer property.
        ProjectionDevice tv = client.awaitDevice("Living room TV");

        assertTrue(player.connectDevice(VIDEO_PID, tv));
        // Event 3100 follows the connect. isConnected and the device name are checked only after
        // it.
        TestClient.await(() -> client.heard.contains("event 3100"));
        assertTrue(player.isConnected(VIDEO_PID));
        assertEquals("Living room TV", player.getTargetDevName(0));
        // The service stays in the foreground with its notification while it casts, and rebuilds
        // it when the user changes the language.
        ShadowService service = shadowOf(controller.get());
        // Waits for the first foreground notification and keeps it, so the one rebuilt after the
        // locale broadcast can be told apart by identity.
        TestClient.await(() -> service.getLastForegroundNotification() != null);
        Notification shown = service.getLastForegroundNotification();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // A new Notification object, not a changed field, is what counts as rebuilt here.
        TestClient.await(() -> service.getLastForegroundNotification() != shown);

        assertTrue(player.disconnectDevice(VIDEO_PID));
        // Event 3102 follows the disconnect. Only then is the connection checked as gone and the
        // foreground state as stopped.
        TestClient.await(() -> client.heard.contains("event 3102"));
        assertFalse(player.isConnected(VIDEO_PID));
        TestClient.await(service::isForegroundStopped);
    }

    @Test
    public void anUntrustedAppOrAnotherAppsPidIsRefused() throws Exception {
        // The caller passes its own pid, yet the scan returns false.
        callFrom(VIEWER_PID);
        player.registerListener(VIEWER_PID, client);
        player.subscribeServers(VIEWER_PID, "1");
        assertFalse(player.startScan(VIEWER_PID, true));

        // The accepted process now passes the viewer's pid in its arguments, and the scan is
        // refused as well.
        callFrom(VIDEO_PID);
        player.registerListener(VIEWER_PID, client);
        assertFalse(player.startScan(VIEWER_PID, true));
        // Runs everything posted to the main looper, so an event sent by either refused call would
        // have arrived before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.heard.isEmpty());
    }

    @Test
    public void thePickersRadioDialogTurnsWifiAndBluetoothOnAndReopensThePicker() throws Exception {
        // Wi-Fi starts off, so turning it on can be seen after the button is clicked.
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        // Casting the interface object to the implementation gives access to the dialog methods.
        AidlPlayerManager picker = (AidlPlayerManager) player;
        picker.showWifiAndBTEnabledDialog();
        // The dialog is shown through the main looper, so the looper is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog hidden = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hidden.isShowing());
        // The hide message also runs on the main looper and closes the dialog that is showing.
        picker.sendHideDialogMessage();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hidden.isShowing());

        // A second dialog, this time answered with the positive button.
        picker.showWifiAndBTEnabledDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSystemService(WifiManager.class).isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The picker is started again, carrying the extra that says Wi-Fi and Bluetooth are being
        // turned on.
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), reopened.getComponent().getClassName());
        assertTrue(reopened.getBooleanExtra("airsharing.extra.EXTRA_WIFI_AND_BT_ENABLING", false));
    }

    /** The calls that follow come from this client app's process. */
    public static void callFrom(int pid) {
        // Sets the pid the next binder calls see. The uid is 10000 plus the pid, so 4343 gives
        // 14343.
        ShadowBinder.setCallingPid(pid);
        ShadowBinder.setCallingUid(10000 + pid);
    }

}
