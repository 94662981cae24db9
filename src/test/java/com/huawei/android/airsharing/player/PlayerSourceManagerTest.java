/*
 * Drives the PlayerSourceManager singleton directly, without activities. Setup names a DLNA
 * renderer and a Miracast sink in system properties, installs the video encoders, stores the
 * consent, turns on Bluetooth and Wi-Fi with a fixed MAC, initialises the engine and reports Wi-Fi
 * connected. Tests reach devices through EngineClient.scanFor, which restarts the engine and scan
 * and polls the device list for up to 10 s. The connect helper registers the recording client,
 * connects and waits until the device becomes the target. They cover scanning, stopping when the
 * screen turns off, turning the radios on after consent, the notification's disconnect action,
 * media controls, a play-list error and a mirror that replaces a renderer session.
 */
package com.huawei.android.airsharing.player;

import static com.huawei.android.airsharing.player.EngineClient.await;
import static com.huawei.android.airsharing.player.EngineClient.scanFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.EHwMediaInfoType;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.HwMediaInfo;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.hisight.encoder.HostVideoEncoder;
import com.huawei.android.airsharing.hisight.playercontrol.AppStreamClient;
import com.huawei.android.airsharing.netwrokmgr.NetworkMgrTest;
import com.huawei.android.hardware.display.WifiDisplayService;
import com.huawei.android.multiscreen.dlna.sdk.common.ETransportState;
import com.huawei.android.multiscreen.dlna.sdk.jni.DlnaUniswitch;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The player engine as the services drive it, with the DLNA renderers and the Miracast sink that
 * the stand-ins' settings name on this machine. The host gives the phone Wi-Fi, Bluetooth and its
 * video encoders.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerSourceManagerTest {
    /**
     * Pid under which the client listens and the media calls are made; the mirror connect uses the
     * test process's own pid instead.
     */
    private static final int CLIENT_PID = 4321;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Records each update as "id type" and each event, so the tests can wait on what the engine
     * reports.
     */
    private final EngineClient client = new EngineClient();

    private PlayerSourceManager engine;

    @Before
    public void setUp() throws Exception {
        // Entries are written as name@host for renderers and name@MAC for sinks; the names are the
        // ones the tests scan for.
        System.setProperty(DlnaUniswitch.RENDERERS_PROPERTY, "Living room TV@localhost");
        System.setProperty(WifiDisplayService.SINKS_PROPERTY, "Bedroom TV@02:11:22:33:44:55");
        HostVideoEncoder.install();
        Settings.Secure.putInt(app.getContentResolver(), "projection_privacy_agree", 1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Gives this machine's Wi-Fi a fixed MAC address.
        shadowOf(NetworkMgrTest.setWifiOnThisMachine(app)).setMacAddress("02:00:00:00:00:01");
        engine = PlayerSourceManager.getInstance();
        engine.init(app);
        NetworkMgrTest.setWifiConnected(app, true);
    }

    @After
    public void tearDown() {
        engine.release();
        // Clearing the singleton means the next test's getInstance does not hand back the engine
        // released here.
        PlayerSourceManager.sInstance = null;
        System.clearProperty(DlnaUniswitch.RENDERERS_PROPERTY);
        System.clearProperty(WifiDisplayService.SINKS_PROPERTY);
    }

    @Test
    public void aScanListsTheDevicesOfEveryProtocol() throws Exception {
        // Each scanFor call starts the engine and the scan again, so the second lookup does not
        // depend on the first one's scan still running.
        assertTrue(scanFor(engine, "Living room TV").hasDlnaDevice());
        assertTrue(scanFor(engine, "Bedroom TV").hasMiracastDevice());
    }

    @Test
    public void withTheScreenOffAnIdleEngineStopsAndItStartsWhenTheUserIsBack() throws Exception {
        engine.startEngine(null);
        await(engine.dlnaPlayer::isDlnaStarted);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Moves the main looper's clock 10 s ahead, so any delayed stop posted after the
        // screen-off broadcast falls due before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> !engine.dlnaPlayer.isDlnaStarted());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await(engine.dlnaPlayer::isDlnaStarted);
    }

    @Test
    public void aScanWithTheRadiosOffTurnsThemOnOnceTheUserAgrees() throws Exception {
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With both radios off, the scan must first ask to turn them on; the wait matches the
        // dialog by its positive button's text.
        engine.startScanWithNotice(true, Process.myPid(), 0);
        String turnOn = app.getString(R.string.open_wifi_confirm);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && turnOn.equals(
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latch exists only once the user has agreed; the three broadcasts below must then
        // bring it to zero.
        await(() -> engine.countDownLatch != null);
        assertTrue(app.getSystemService(WifiManager.class).isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The network state broadcast is sent twice, then Bluetooth's STATE_ON once.
        for (int i = 0; i < 2; i++) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("NETWORKMGR_NET_STATE_ACTIONFLAG")
                    .putExtra("NETWORKMGR_NET_EXTRA_INFO_STATE", 101));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Runs the receivers queued on the main looper, so the latch count is read after all three
        // broadcasts were handled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, engine.countDownLatch.getCount());
        assertTrue(scanFor(engine, "Living room TV").hasDlnaDevice());
    }

    @Test
    public void theNotificationsDisconnectActionEndsTheSession() throws Exception {
        connect(scanFor(engine, "Living room TV"), CLIENT_PID, EProjectionMode.MEDIA_RESOURCE);
        // Marked 1 here, so the final check proves that the disconnect action reset it to 0.
        Settings.Global.putInt(app.getContentResolver(), "wireless_projection_state", 1);

        Notification notification = new PlayerNotification(app).buildNotification(null, true, true);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Fires the first action's pending intent, as a tap on the notification's disconnect
        // button would.
        notification.actions[0].actionIntent.send();
        await(() -> engine.getTargetDevice() == null);
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "wireless_projection_state", -1));
    }

    @Test
    public void mediaOnAConnectedRendererPlaysAndFollowsTheControls() throws Exception {
        DeviceInfo2 tv = connect(scanFor(engine, "Living room TV"), CLIENT_PID, EProjectionMode.MEDIA_RESOURCE);
        await(() -> engine.dlnaPlayer.getConnectedDevice() != null);

        assertTrue(engine.playMedia(CLIENT_PID, media("http://media.example/clip.mp4", EHwMediaInfoType.VIDEO)));
        // awaitUpdate removes the matched entry, so a later wait for the same text needs a new
        // update.
        client.awaitUpdate("2001 EVENT_TYPE_PLAYER_MEDIA_PLAY_PUSH_SUCC");
        await(() -> state(tv) == ETransportState.PLAYING);
        assertTrue(engine.isPidConnected(CLIENT_PID));
        assertEquals("Living room TV", engine.getDeviceName());

        assertTrue(engine.seekTo(CLIENT_PID, 60000));
        // A seek to 60000 ms is 60 s, which the renderer reports as relative time "0:01:00".
        await(() -> "0:01:00".equals(engine.getPosition().getRelTime()));
        assertTrue(engine.pause(CLIENT_PID));
        // The update arrives with a null type, which string concatenation turns into "2003 null".
        client.awaitUpdate("2003 null");
        assertTrue(engine.setVolume(CLIENT_PID, 30));
        await(() -> engine.getVolume(CLIENT_PID) == 30);

        // The engine must drop its target, disconnect the renderer and leave its transport
        // STOPPED.
        assertTrue(engine.disconnectAsync(CLIENT_PID));
        await(() -> engine.getTargetDevice() == null);
        assertNull(engine.dlnaPlayer.getConnectedDevice());
        assertEquals(ETransportState.STOPPED, state(tv));
    }

    @Test
    public void aPlayListStartingPastItsEndFailsAndTheAppHearsTheError() throws Exception {
        connect(scanFor(engine, "Living room TV"), CLIENT_PID, EProjectionMode.MEDIA_RESOURCE);
        await(() -> engine.dlnaPlayer.getConnectedDevice() != null);
        // This local client shadows the app field for the rest of the method.
        AppStreamClient app = new AppStreamClient();
        engine.registerMediaPlayerListener(CLIENT_PID, app);

        // Writes the fields in the order PlayInfo.CREATOR reads them: options JSON, media JSON
        // array, media type, extras bundle.
        Parcel parcel = Parcel.obtain();
        parcel.writeString(new JSONObject().put("PLAY_SPEED", 1).toString());
        parcel.writeString(new JSONArray().put(new JSONObject().put("MEDIA_URL", "http://media.example/clip.mp4")).toString());
        parcel.writeTypedObject(EHwMediaInfoType.VIDEO, 0);
        Bundle extras = new Bundle();
        // The list holds one item, at index 0, so start index 1 lies past its end.
        extras.putInt("EXTRA_START_INDEX", 1);
        parcel.writeBundle(extras);
        // Rewinds the parcel so the creator reads from the first field; the parcel is recycled
        // once it has been read.
        parcel.setDataPosition(0);
        PlayInfo playList = PlayInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // castPlay still accepts the list; the error arrives later through the registered media
        // player listener.
        assertTrue(engine.castPlay(CLIENT_PID, playList));
        await(() -> app.heard.contains("error 1900"));
    }

    @Test
    public void aMirrorEndsTheRendererSessionAndMirrorsToTheSink() throws Exception {
        DeviceInfo2 tv = scanFor(engine, "Living room TV");
        DeviceInfo2 sink = scanFor(engine, "Bedroom TV");
        connect(tv, CLIENT_PID, EProjectionMode.MEDIA_RESOURCE);
        await(() -> engine.dlnaPlayer.getConnectedDevice() != null);

        // The mirror connect uses this process's own pid, not the client's, and must replace the
        // renderer session.
        connect(sink, Process.myPid(), EProjectionMode.MIRROR);
        await(engine::isMiracastActive);
        assertEquals(sink, engine.getTargetDevice());
        assertNull(engine.dlnaPlayer.getConnectedDevice());

        assertTrue(engine.disconnectSelf());
        await(() -> engine.getTargetDevice() == null && !engine.isMiracastActive());
    }

    /**
     * Registers the client for the given pid on every call, requires connectDevice to accept, and
     * waits until the device is the engine's target.
     */
    private DeviceInfo2 connect(DeviceInfo2 device, int pid, EProjectionMode mode) throws InterruptedException {
        engine.registerListener(pid, client);
        ProjectionDevice projection = device.createProjectionDevice();
        assertTrue(engine.connectDevice(pid, new ConnectInfo(projection, mode)));
        await(() -> device.equals(engine.getTargetDevice()));
        return device;
    }

    /**
     * Reads the transport state that the renderer's own DLNA device reports.
     */
    private static ETransportState state(DeviceInfo2 renderer) {
        return renderer.getDlnaDevice().getTransportController().getTransportStateInfo().getTransportState();
    }

    /**
     * Writes the type first, then five strings in the order HwMediaInfo.CREATOR reads them; the
     * duration is "0:00:00".
     */
    private static HwMediaInfo media(String url, EHwMediaInfoType type) {
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedObject(type, 0);
        parcel.writeString(url);
        parcel.writeString("clip");
        parcel.writeString("video/mp4");
        parcel.writeString("A clip");
        parcel.writeString("0:00:00");
        // Without rewinding, the creator would start reading at the end of the written data.
        parcel.setDataPosition(0);
        HwMediaInfo info = HwMediaInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return info;
    }
}
