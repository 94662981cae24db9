/*
 * Runs whole Cast+ sessions between the app's player engine and a CastSink started on this
 * machine, whose peer entry is put in the system property named by NearbyNetwork.PEERS_SETTING.
 * setUp registers the data bus binder, resets the store, installs the encoder, sets privacy
 * consent, locks the keyguard, turns on Bluetooth and Wi-Fi, creates PlayerService, inits
 * PlayerSourceManager and subscribes an EngineClient under the test's own pid. tearDown reverses
 * this and clears the engine and network singletons. Tests answer PIN dialogs through
 * ShadowAlertDialog and poll with await, pass and awaitEvent for results that arrive on other
 * threads.
 */
package com.huawei.android.airsharing.hisight;

import static com.huawei.android.airsharing.player.EngineClient.await;
import static com.huawei.android.airsharing.player.EngineClient.pass;
import static com.huawei.android.airsharing.player.EngineClient.scanFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.ConfigInfo;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.client.AidlHwPlayerManagerStub;
import com.huawei.android.airsharing.client.IAidlHwPlayerManager;
import com.huawei.android.airsharing.connection.ConnectionState.EStatus;
import com.huawei.android.airsharing.connection.EProjectionProtocol;
import com.huawei.android.airsharing.database.ConnectionRecord;
import com.huawei.android.airsharing.database.DataBaseManager;
import com.huawei.android.airsharing.database.DataBaseManagerTest;
import com.huawei.android.airsharing.hisight.encoder.HostVideoEncoder;
import com.huawei.android.airsharing.hisight.playercontrol.AppStreamClient;
import com.huawei.android.airsharing.miracast.CallbackManager;
import com.huawei.android.airsharing.netwrokmgr.NetworkMgr;
import com.huawei.android.airsharing.netwrokmgr.NetworkMgrTest;
import com.huawei.android.airsharing.player.DeviceInfo2;
import com.huawei.android.airsharing.player.EngineClient;
import com.huawei.android.airsharing.player.PlayerSourceManager;
import com.huawei.android.airsharing.reflect.ReflectTools;
import com.huawei.android.airsharing.service.PlayerService;
import com.huawei.android.airsharing.service.PlayerServiceTest;
import com.huawei.android.airsharing.service.ProfileService;
import com.huawei.android.airsharing.service.ScreenSharingServiceTest.InjectedInputShadow;
import com.huawei.android.airsharing.service.TestClient;
import com.huawei.hwddmp.client.NearbyNetwork;
import com.huawei.profile.DeviceProfileService;
import com.huawei.profile.connection.RemoteServiceManager;

import castsink.CastSink;
import castsink.SinkPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Cast+ session as the player engine drives it, with a TV on this machine's loopback that the
 * nearby stand-in's setting names. The host is a phone with the vendor's soft bus (its data bus
 * service), Wi-Fi, Bluetooth, the keystore and a video encoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoneDisplayWindowShadow.class)
public class HiSightManagerTest {
    /**
     * The test thread's own pid, used as the subscribing client's pid throughout.
     */
    private static final int PID = Process.myPid();

    /**
     * A foreign pid, mapped by the media test to the video app's package.
     */
    private static final int VIDEO_PID = 4343;

    private final Application app = RuntimeEnvironment.getApplication();

    private final EngineClient client = new EngineClient();

    /**
     * A new sink comes with each test object. It is started in setUp and stopped in tearDown.
     */
    private final CastSink sink = new CastSink("Hall TV");

    private ServiceController<PlayerService> service;

    private PlayerSourceManager engine;

    /**
     * The phone's soft bus runs before the app starts; the app's classes may have been loaded
     * already (by the application, or by an earlier test), so their check at class load is made
     * again here.
     */
    public static void startSoftBus() {
        Binder dataBus = new Binder();
        ShadowServiceManager.addBinderService("DdmpDataBusService", IInterface.class, () -> dataBus);
        // The flag is recomputed now that the service is registered, instead of keeping the value
        // found at class load.
        ReflectionHelpers.setStaticField(UtilTools.class, "authMsgServiceExists",
                ReflectTools.checkService("DdmpDataBusService") != null);
    }

    @Before
    public void setUp() throws Exception {
        // The bus, a fresh store and the encoder are set up before the service and the engine are
        // created.
        startSoftBus();
        DataBaseManagerTest.startFreshStore();
        HostVideoEncoder.install();
        // sink.start returns the peer entry, which is published under the property before the
        // engine is built.
        System.setProperty(NearbyNetwork.PEERS_SETTING, sink.start());
        // Privacy consent is stored as 1 before any connect is tried.
        Settings.Secure.putInt(app.getContentResolver(), "projection_privacy_agree", 1);
        // The phone's screen is locked: the mirror's encoder then makes no redraw window, whose view
        // its thread would build while the test's thread builds the dialogs.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Wi-Fi is declared present before the engine's init and is marked connected only after
        // it.
        NetworkMgrTest.setWifiOnThisMachine(app);
        // The player service hands the engine its handler, then a client's subscription starts it.
        service = Robolectric.buildService(PlayerService.class).create();
        engine = PlayerSourceManager.getInstance();
        engine.init(app);
        NetworkMgrTest.setWifiConnected(app, true);
        // A client subscribes as the player service subscribes it.
        engine.registerListener(PID, client);
        // The same client is registered with both the engine and CallbackManager under one pid.
        // tearDown removes the CallbackManager entry and releases the engine.
        CallbackManager.getInstance().addListenerAndUsingCapability(PID, client);
    }

    @After
    public void tearDown() throws Exception {
        // ShadowBinder.reset returns its calling identity to the defaults, undoing any caller set
        // during the test.
        ShadowBinder.reset();
        CallbackManager.getInstance().removeListenerAndUsingCapability(PID);
        engine.release();
        service.destroy();
        // The app's process ends with the test: its engine and network state go with it.
        ReflectionHelpers.setStaticField(PlayerSourceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(NetworkMgr.class, "instance", null);
        // The sink is stopped and its property cleared after the engine that talked to it has been
        // released.
        sink.stop();
        System.clearProperty(NearbyNetwork.PEERS_SETTING);
    }

    @Test
    public void aScanListsTheSinkAsACastPlusTv() throws Exception {
        DeviceInfo2 tv = scanFor(engine, "Hall TV");

        // The device's Cast+ form holds the type and user id checked next.
        HiSightDevice castPlus = tv.getHisightDevice();
        assertEquals(7, castPlus.getDeviceType());
        assertEquals("01A2", castPlus.getUserId());
        assertEquals(EProjectionProtocol.CASTPLUS, tv.getProjectionProtocol(EProjectionMode.MIRROR));
        assertEquals(EProjectionProtocol.CASTPLUS, tv.getProjectionProtocol(EProjectionMode.MEDIA_RESOURCE));
    }

    @Test
    public void aWrongPinIsRefusedAndCountedAndTheShownPinConnects() throws Exception {
        // The connect call returns true before any authentication. The wrong PIN is typed into the
        // dialog, and the wait ends once the sink has counted one failure.
        assertTrue(engine.connectDeviceById(scanFor(engine, "Hall TV").getIndication(), "airSharing"));
        enterPin(wrongPin());
        await(() -> sink.getPinFailures() == 1);

        // The phone says the PIN was wrong, and its new PIN dialog takes the PIN the TV shows.
        tryAgainAfterAWrongPin();
        // The PIN the sink shows brings up RTSP, and the failure count stays at 1.
        enterPin(sink.getDisplayedPin());
        await(sink::isRtspConnected);
        assertEquals(1, sink.getPinFailures());
        assertTrue(engine.getHiSightManager().isConnectedOrConnecting(PID));
    }

    @Test
    public void aTappedTvConnectsOnTheUsersConsentAlone() throws Exception {
        // The tag data set on the sink equals the auth data passed in the config.
        sink.setTagData("tag of the Hall TV");
        DeviceInfo2 tv = scanFor(engine, "Hall TV");
        engine.setConfigInfo(configInfo(tv.getIndication(), "tag of the Hall TV"));
        assertTrue(engine.connectDeviceById(tv.getIndication(), "airSharing"));
        awaitEvent(3109);

        // Instead of a PIN dialog the client hears 3109, and answering with mode 1 and no code
        // completes the connect. The final assertion shows that no dialog was ever shown.
        assertTrue(engine.setAuthentication(PID, new AuthenticationInfo(1, null)));
        await(sink::isRtspConnected);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aTvTrustedOnceIsRecordedAndConnectsAgainWithoutPin() throws Exception {
        DeviceInfo2 tv = scanFor(engine, "Hall TV");
        assertTrue(engine.connectDeviceById(tv.getIndication(), "airSharing"));
        enterPin(sink.getDisplayedPin());
        await(sink::isRtspConnected);
        // The trusted connect is stored as one record holding the sink's udid and mode 1, the mode
        // queried here.
        assertEquals(Collections.singletonList(new ConnectionRecord(sink.getUdid(), 1)),
                DataBaseManager.getInstance(app).getCastplusConnectionRecords(1, false, 0));

        assertTrue(engine.disconnectAsync(PID));
        // A missing session key marks the disconnect as finished before the reconnect starts.
        await(() -> !hasSessionKey(tv.getHisightDevice()));
        // The first connect's PIN dialog is still the latest one, so the shadow is reset;
        // otherwise the final null check would fail on that old dialog.
        ShadowAlertDialog.reset();
        assertTrue(engine.connectDeviceById(tv.getIndication(), "airSharing"));
        // The session key returns on the reconnect with no dialog shown, so the stored record
        // stood in for the PIN.
        await(() -> hasSessionKey(tv.getHisightDevice()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Whether the phone holds a key of a session with the device: it authenticated the device. */
    private static boolean hasSessionKey(HiSightDevice device) {
        // Both a missing key and a key whose bytes are all zero read as no session.
        byte[] key = device.getSessionKey();
        return key != null && !Arrays.equals(key, new byte[key.length]);
    }

    @Test
    public void theThirdWrongPinEndsTheAttemptWithAFailure() throws Exception {
        assertTrue(engine.connectDeviceById(scanFor(engine, "Hall TV").getIndication(), "airSharing"));
        // Each round types a wrong PIN and waits until the sink's count reaches that round's
        // number. Only the rounds before the last go through the retry dialog, because the last
        // failure ends the attempt with a different reason.
        for (int failures = 1; failures <= CastSink.MAX_PIN_FAILURES; failures++) {
            enterPin(wrongPin());
            // counted is an effectively final copy of the loop variable, so the lambda can capture
            // it.
            int counted = failures;
            await(() -> sink.getPinFailures() == counted);
            if (failures < CastSink.MAX_PIN_FAILURES) {
                tryAgainAfterAWrongPin();
            }
        }

        // The final failure reports reason 5, unlike the 3 heard for each earlier wrong PIN. It
        // then shows the over-three retry text, clears the device status and leaves RTSP
        // unconnected.
        assertEquals(5, ((ConnectionStatusEvent) awaitEvent(3101)).getExceptionReason());
        await(() -> app.getString(R.string.hisight_connect_fail_retry_pin_over_three).equals(shownText(R.id.retry_content)));
        await(() -> engine.getHiSightDevStatus() == null);
        assertFalse(sink.isRtspConnected());
    }

    @Test
    public void cancellingThePinDialogEndsTheAttempt() throws Exception {
        DeviceInfo2 tv = scanFor(engine, "Hall TV");
        assertTrue(engine.connectDeviceById(tv.getIndication(), "airSharing"));
        // Waiting for the PIN field makes sure the negative button clicked next belongs to the PIN
        // dialog.
        await(() -> shownText(R.id.authcode_edit) != null);

        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.negative_button).performClick();
        awaitEvent(3102);
        // The session is torn down and dropped.
        await(() -> engine.getHiSightDevStatus() == null && engine.getTargetDevice() == null);
        // No PIN reached the sink, so its failure count stays 0.
        assertEquals(0, sink.getPinFailures());
        assertFalse(sink.isRtspConnected());
    }

    @Test
    public void aTvUnusedFor180DaysIsNoLongerTrustedAndAsksForThePinAgain() throws Exception {
        DeviceInfo2 tv = scanFor(engine, "Hall TV");
        assertTrue(engine.connectDeviceById(tv.getIndication(), "airSharing"));
        enterPin(sink.getDisplayedPin());
        await(() -> hasSessionKey(tv.getHisightDevice()));
        assertTrue(engine.disconnectAsync(PID));
        await(() -> !hasSessionKey(tv.getHisightDevice()));

        // A direct connection moves every record's last connect time back 181 days (15,638,400
        // seconds), and try-with-resources closes it before the reconnect. That reconnect then
        // needs the PIN again.
        try (SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("multiScreenDatabase.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE)) {
            file.execSQL("UPDATE castplus_connect_records SET lastConnectTime = ?",
                    new Object[] {System.currentTimeMillis() / 1000 - 181L * 24 * 3600});
        }
        assertTrue(engine.connectDeviceById(tv.getIndication(), "airSharing"));
        enterPin(sink.getDisplayedPin());
        await(() -> hasSessionKey(tv.getHisightDevice()));
    }

    @Test
    public void aConnectedTvGoesIntoTheDeviceProfileServiceAndItsRemovalThereEndsItsTrust() throws Exception {
        // The host's part: the phone's device-profile service, and the app's ProfileService that
        // it calls back; a profile client of an earlier test's process is gone.
        ReflectionHelpers.setStaticField(com.huawei.profile.a.b.c.class, "instance", null);
        // Binding the profile action and package resolves to this in-process DeviceProfileService.
        // Binding ProfileService by its component resolves to its own onBind result, so both sides
        // run in this process.
        DeviceProfileService profiles = new DeviceProfileService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RemoteServiceManager.SERVICE_ACTION).setPackage(RemoteServiceManager.SERVICE_PACKAGE),
                new ComponentName(RemoteServiceManager.SERVICE_PACKAGE, "DeviceProfileService"), profiles);
        ComponentName subscriber = new ComponentName(app, ProfileService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(subscriber),
                subscriber, Robolectric.setupService(ProfileService.class).onBind(new Intent()));

        DeviceInfo2 tv = scanFor(engine, "Hall TV");
        assertTrue(engine.connectDeviceById(tv.getIndication(), "airSharing"));
        enterPin(sink.getDisplayedPin());
        await(() -> hasSessionKey(tv.getHisightDevice()));
        // The session reports the TV connected, with the reason it gives once casting can start.
        engine.reportHiSightStatus(tv.getHisightDevice(), EStatus.CONNECTED, 14);
        // The wait ends once the profile service holds an entry under the sink's udid.
        await(() -> profiles.getProfile(sink.getUdid()) != null);

        // The TV is removed from the phone's devices: the app forgets its trust and asks for a PIN.
        profiles.deleteDeviceProfile("com.huawei.profile", sink.getUdid());
        // The mode-1 record list becoming empty shows that the removal reached the app's store.
        await(() -> DataBaseManager.getInstance(app).getCastplusConnectionRecords(1, false, 0).isEmpty());
        assertTrue(engine.disconnectAsync(PID));
        await(() -> !hasSessionKey(tv.getHisightDevice()));
        // With the record gone, a fresh connect must pass the PIN dialog before a session key
        // appears.
        assertTrue(engine.connectDeviceById(tv.getIndication(), "airSharing"));
        enterPin(sink.getDisplayedPin());
        await(() -> hasSessionKey(tv.getHisightDevice()));
    }

    @Test
    public void theMirrorPausesOnTheTvAndPlaysAgain() throws Exception {
        // Pause and resume go through the engine. The client hears 3105 and then 3104, while the
        // sink records PAUSE and then PLAY, in order.
        mirrorOn(scanFor(engine, "Hall TV"));

        assertTrue(engine.pause(PID));
        client.awaitUpdate("3105 paused");
        await(() -> sink.getTriggers().equals(Collections.singletonList("PAUSE")));
        assertTrue(engine.resume(PID));
        client.awaitUpdate("3104 start play");
        await(() -> sink.getTriggers().equals(Arrays.asList("PAUSE", "PLAY")));
    }

    @Test
    public void theTvsRemotePausesAndPlaysTheMirror() throws Exception {
        mirrorOn(scanFor(engine, "Hall TV"));

        // Requests that come from the sink are reported to the client but send no trigger back, so
        // the sink's trigger list stays empty.
        sink.request("PAUSE");
        client.awaitUpdate("3105 paused");
        sink.request("PLAY");
        client.awaitUpdate("3104 start play");
        assertTrue(sink.getTriggers().isEmpty());
    }

    /**
     * The shadow from the screen-sharing tests supplies the INJECTED list read below.
     */
    @Test
    @Config(shadows = InjectedInputShadow.class)
    public void aTouchOnTheTvIsInjectedOnThePhone() throws Exception {
        mirrorOn(scanFor(engine, "Hall TV"));

        // The middle of the TV's 1280 x 720 picture is the middle of the phone's screen.
        sink.touch(0, 640, 360);
        await(() -> !InjectedInputShadow.INJECTED.isEmpty());
        MotionEvent touch = InjectedInputShadow.INJECTED.get(0);
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        assertEquals(MotionEvent.ACTION_DOWN, touch.getAction());
        // Worked example: 640 and 360 are half of the TV's 1280 by 720, so the event lands at half
        // the phone's width and height, within one pixel.
        assertEquals(screen.widthPixels / 2f, touch.getX(), 1f);
        assertEquals(screen.heightPixels / 2f, touch.getY(), 1f);
    }

    @Test
    public void aDisconnectTearsTheMirrorDownOnTheTvAndReportsItsEnd() throws Exception {
        DeviceInfo2 tv = scanFor(engine, "Hall TV");
        mirrorOn(tv);

        // The end event names the sink's device, and the sink sees exactly one TEARDOWN before its
        // RTSP connection closes.
        assertTrue(engine.disconnectAsync(PID));
        ConnectionStatusEvent end = (ConnectionStatusEvent) awaitEvent(3102);
        assertEquals("Hall TV", end.getDevice().getDeviceName());
        await(() -> sink.getTriggers().equals(Collections.singletonList("TEARDOWN")) && !sink.isRtspConnected());
        assertFalse(engine.getHiSightManager().isConnectedOrConnecting(PID));
    }

    /** Connects to the TV with the PIN it shows, until the mirror plays there. */
    private void mirrorOn(DeviceInfo2 tv) throws InterruptedException {
        assertTrue(engine.connectDeviceById(tv.getIndication(), "airSharing"));
        enterPin(sink.getDisplayedPin());
        // The 3104 update is heard once playing starts on the sink.
        client.awaitUpdate("3104 start play");
    }

    @Test
    public void anAppCastsMediaToTheTvsPlayerWhichKeepsEachCommandAndAnswers() throws Exception {
        // Another app, a video app, binds the player service; its video lies in its own data
        // directory, beside this app's.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new RunningAppProcessInfo("com.huawei.himovie", VIDEO_PID, null)));
        // The video package is installed with INTERNET as its only requested and granted
        // permission.
        PackageInfo video = new PackageInfo();
        video.packageName = "com.huawei.himovie";
        video.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        video.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(video);
        // The clip lies in the video package's folder, beside this app's data folder.
        File clip = new File(app.getDataDir().getParentFile(), "com.huawei.himovie/files/a.mp4");
        clip.getParentFile().mkdirs();
        byte[] frames = "a video of the app".getBytes(StandardCharsets.UTF_8);
        Files.write(clip.toPath(), frames);
        PlayerServiceTest.callFrom(VIDEO_PID);
        Intent bind = new Intent(app, PlayerService.class);
        // The binder from onBind is wrapped in the client-side interface, the form a bound app
        // uses.
        IAidlHwPlayerManager player = AidlHwPlayerManagerStub.asInterface(service.get().onBind(bind));
        TestClient videoApp = new TestClient();
        player.registerListener(VIDEO_PID, videoApp);
        player.subscribeServers(VIDEO_PID, "1");
        assertTrue(player.setUsingCapability(VIDEO_PID, 16));
        assertTrue(player.startScan(VIDEO_PID, true));
        ProjectionDevice tv = videoApp.awaitDevice("Hall TV");
        // The media-mode connect brings 3107 before the PIN is given through the service, and 3100
        // after it.
        assertTrue(player.castConnectDevice(new ConnectInfo(tv, EProjectionMode.MEDIA_RESOURCE)));
        await(() -> videoApp.heard.contains("event 3107"));
        assertTrue(player.setAuthenticationInfo(new AuthenticationInfo(1, sink.getDisplayedPin())));
        await(() -> videoApp.heard.contains("event 3100"));

        AppStreamClient listener = new AppStreamClient();
        assertTrue(player.registerCastPlayerListener(listener));
        // The app's processes run at the root on a phone, this one in the build's directory: the
        // app names its file by a path that leads to it from either.
        String path = new File("").getAbsolutePath().replaceAll("[^/]+", "..") + clip.getPath();
        // The play info lists the local clip first and a URL second, and the sink player's media
        // list keeps them in that order.
        assertTrue(player.castPlay(AppStreamClient.playInfo(path, "http://media.example/b.mp4")));
        assertTrue(player.pause(VIDEO_PID));
        assertTrue(player.seekTo(10000));
        assertTrue(player.setVolumeMute(true));
        assertTrue(player.next());
        // The TV's player answers each: playing, paused, its position, muted, playing the next.
        await(() -> listener.heard.equals(Arrays.asList("state 2", "state 3", "position 10000", "mute true", "state 2")));
        SinkPlayer tvPlayer = sink.getPlayer();
        assertEquals(Arrays.asList("CAST_PLAY", "CAST_PAUSE", "CAST_SEEK 10000", "CAST_SET_VOLUME_MUTE true", "CAST_NEXT"),
                tvPlayer.getCommands());
        assertEquals("http://media.example/b.mp4", tvPlayer.getMedia().get(1));
        // The sink fetched the first media entry and got exactly the clip's bytes.
        assertArrayEquals(frames, tvPlayer.getFetched(tvPlayer.getMedia().get(0)));
    }

    @Test
    public void aTvThatIsGoneDropsOutOfTheList() throws Exception {
        DeviceInfo2 tv = scanFor(engine, "Hall TV");
        // Stopping the sink ends its answers while the engine's scan goes on.
        sink.stop();

        // The scan goes on in rounds; a TV found in none since the round before last is lost.
        await(() -> !engine.getDeviceManager().getDeviceList().contains(tv));
    }

    /**
     * Returns null unless the latest dialog is showing and contains the view, so an await can poll
     * it before any dialog exists or after it closes.
     */
    private String shownText(int id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() || dialog.findViewById(id) == null ? null
                : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The client hears the connect failed for a wrong PIN, and the retry dialog's Try again asks again. */
    private void tryAgainAfterAWrongPin() throws InterruptedException {
        // Reason 3 is the one a single wrong PIN reports, distinct from the 5 of the final
        // failure.
        assertEquals(3, ((ConnectionStatusEvent) awaitEvent(3101)).getExceptionReason());
        await(() -> app.getString(R.string.hisight_connect_fail_wrong_hichain_auth_code).equals(shownText(R.id.retry_content)));
        // Try again is the positive button; enterPin then waits for the next PIN dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive_button).performClick();
    }

    private String wrongPin() {
        // Picks a six-digit code that differs from the shown PIN, so it is wrong whatever the sink
        // displays.
        return "000000".equals(sink.getDisplayedPin()) ? "111111" : "000000";
    }

    /** The user types the PIN into the PIN dialog that the phone shows and confirms it. */
    private void enterPin(String pin) throws InterruptedException {
        // The wait requires a showing dialog with a PIN field, so a retry dialog left as the
        // latest one is not taken for it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.authcode_edit) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.authcode_edit)).setText(pin);
        dialog.findViewById(R.id.positive_button).performClick();
    }

    /**
     * Writes an int, the device id, a package name, the auth data and an int, then rewinds to
     * position 0 so CREATOR reads them in that order. The parcel is recycled afterwards.
     */
    private static ConfigInfo configInfo(String deviceId, String authData) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(0);
        parcel.writeString(deviceId);
        parcel.writeString("com.example.tap");
        parcel.writeString(authData);
        parcel.writeInt(1);
        parcel.setDataPosition(0);
        ConfigInfo info = ConfigInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return info;
    }

    private Event awaitEvent(int eventId) throws InterruptedException {
        // Gives up after 10 seconds, failing with the missing event id.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            for (Event event : client.events) {
                if (event.getEventId() == eventId) {
                    // The found event is removed so that a later wait for the same id needs a new
                    // one. Returning at once means the loop never goes on over the changed list.
                    client.events.remove(event);
                    return event;
                }
            }
            assertTrue("no event " + eventId, System.currentTimeMillis() < deadline);
            pass();
        }
    }
}
