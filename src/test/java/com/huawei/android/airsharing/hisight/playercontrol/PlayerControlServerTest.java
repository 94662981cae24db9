/*
 * Checks that the player control server carries an app's cast play to a loopback sink as an RTSP
 * SET_PARAMETER on module 1003, and carries the sink's player events back to the app's listener.
 * Setup starts an RtspController, opens its RTSP channel to a LoopbackSink, then builds the server
 * on that controller. SessionEvents hands each module 1003 event the controller reports to
 * processCastControlData, which closes the path from sink to app. The server's event callback
 * turns each report into an "event value" string in a queue, which the refusal test reads.
 */
package com.huawei.android.airsharing.hisight.playercontrol;

import static com.huawei.android.airsharing.player.EngineClient.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.channel.ChannelManager;
import com.huawei.android.airsharing.hisight.channel.LoopbackSink;
import com.huawei.android.airsharing.hisight.encoder.HostVideoEncoder;
import com.huawei.android.airsharing.hisight.rtsp.RtspSessionCallback;
import com.huawei.android.airsharing.hisight.rtsp.control.RtspController;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlServerTest {
    /**
     * The pid the fake app registers and plays under; the refusal test expects it as the first
     * field of the reported event.
     */
    private static final int APP_PID = 4242;

    /**
     * Filled by the server's callback, possibly from another thread, so tests poll it with a
     * timeout instead of reading it at once.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private PlayerControlServer player;
    /**
     * The sink end of the RTSP channel: next() reads what the source writes, send() writes the
     * sink's own requests.
     */
    private LoopbackSink sink;

    @Before
    public void sinkWithPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostVideoEncoder.install();
        DftManager.getInstance().init(app);
        HiSightDevice device = LoopbackSink.device(7);
        ParamInfo params = new ParamInfo();
        // The 1.1 here matches the hisight1.1 in the URLs of the requests the sink sends.
        params.setVersion(1.1);
        params.setDeviceType(7);

        // The session's part: cast control events of the sink go to the player server.
        RtspController rtsp = new RtspController(new SessionEvents());
        rtsp.setLocalParams(params);
        ChannelManager channels = LoopbackSink.channels(app, device);
        rtsp.start(device);
        // The sink wraps the socket returned by openRtspChannel, so the server's requests can be
        // read as the sink sees them.
        sink = new LoopbackSink(channels.openRtspChannel(rtsp.getControlChannel(), rtsp.getMediaChannel()));

        // The third callback argument is dropped, so a queued entry holds only the event and the
        // value.
        player = new PlayerControlServer(app, rtsp, (event, value, extra) -> events.add(event + " " + value));
        // start must succeed before the tests register listeners or cast a play.
        assertTrue(player.start(device, params));
    }

    @After
    public void close() throws Exception {
        player.stop();
        sink.socket.close();
    }

    @Test
    public void playGoesToTheSinkAndItsStateComesBackToTheApp() throws Exception {
        AppStreamClient app = new AppStreamClient();
        // Registration comes before the play; without a listener the play is refused, as the last
        // test shows.
        assertTrue(player.registerMediaPlayerListener(APP_PID, app));
        assertTrue(player.castPlay(APP_PID, AppStreamClient.playInfo("http://media.example/clip.mp4")));

        // The play command is the first request the sink reads.
        String request = sink.next();
        assertTrue(request, request.startsWith("SET_PARAMETER"));
        assertTrue(request, request.contains("his_trigger_method: SEND_EVENT_CHANGE"));
        assertTrue(request, request.contains("module_id: 1003"));
        // The JSON is the text after "param: " (7 characters) up to the end of that header line,
        // so "param: {...}\r\n..." yields "{...}".
        JSONObject command = new JSONObject(request.substring(request.indexOf("param: ") + 7).split("\r\n")[0]);
        assertEquals("CAST_PLAY", command.getString("CONTROLER_ACTION_TYPE"));
        assertEquals("http://media.example/clip.mp4",
                command.getJSONArray("CONTROLER_ACTION_BODY").getJSONObject(0).getString("MEDIA_URL"));

        // The sink's own SET_PARAMETER on module 1003 reaches SessionEvents, whose param carries
        // player state 3; the app should then hear "state 3".
        sink.send("SET_PARAMETER rtsp://localhost/hisight1.1 RTSP/1.0\r\nCSeq: 7\r\n"
                + "his_trigger_method: SEND_EVENT_CHANGE\r\nmodule_id: 1003\r\nevent: 1\r\n"
                + "param: {\"RESPONSE_ACTION_TYPE\":\"PLAYER_STATUS_CHANGED\",\"RESPONSE_PARAMETER_PLAYER_STATE\":3,"
                + "\"RESPONSE_PARAMETER_DURATION\":60000}\r\n\r\n");
        // The state arrives off the test thread, so the test waits for the condition rather than
        // asserting once.
        await(() -> app.heard.contains("state 3"));
    }

    @Test
    public void speedChangeWithRateNotANumberLeavesLaterEventsHeard() throws Exception {
        AppStreamClient app = new AppStreamClient();
        assertTrue(player.registerMediaPlayerListener(APP_PID, app));
        // the app's play makes it the one the player's events go to
        player.castPlay(APP_PID, AppStreamClient.playInfo("http://media.example/clip.mp4"));

        // The rate is the string "fast" where a number is expected.
        sink.send("SET_PARAMETER rtsp://localhost/hisight1.1 RTSP/1.0\r\nCSeq: 7\r\n"
                + "his_trigger_method: SEND_EVENT_CHANGE\r\nmodule_id: 1003\r\nevent: 1\r\n"
                + "param: {\"RESPONSE_ACTION_TYPE\":\"PLAYER_SPEED_CHANGED\",\"RESPONSE_PARAMETER_PLAYER_RATE\":\"fast\"}\r\n\r\n");
        // A well-formed position event, sent right after the bad one.
        sink.send("SET_PARAMETER rtsp://localhost/hisight1.1 RTSP/1.0\r\nCSeq: 8\r\n"
                + "his_trigger_method: SEND_EVENT_CHANGE\r\nmodule_id: 1003\r\nevent: 1\r\n"
                + "param: {\"RESPONSE_ACTION_TYPE\":\"PLAYER_POSITION_CHANGED\",\"RESPONSE_PARAMETER_POSITION\":1000}\r\n\r\n");
        // Hearing the position proves the bad rate did not stop the events that follow it.
        await(() -> app.heard.contains("position 1000"));
    }

    @Test
    public void playOfAnAppWithoutListenerIsRefused() throws Exception {
        // No listener is registered for the pid, so castPlay returns false and the refusal is
        // reported through the callback with the pid first.
        assertFalse(player.castPlay(APP_PID, AppStreamClient.playInfo("http://media.example/clip.mp4")));
        assertEquals("4242 101", events.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Only notifyEventChange does work; the request callbacks return true so every sink request is
     * accepted.
     */
    private final class SessionEvents implements RtspSessionCallback {
        @Override
        public void notifyEventChange(int module, int event, String data) {
            // Events of other modules are dropped; 1003 is the module_id the play command and the
            // sink's events carry.
            if (module == 1003) {
                player.processCastControlData(data);
            }
        }

        @Override
        public void notifyModuleCustomParamsNegotiation(String controllerParams, String mediaParams) {
        }

        @Override
        public void onRenderReady(ParamInfo paramInfo, int readyFlag) {
        }

        @Override
        public boolean onSetupRequest(ParamInfo paramInfo, int vtpPort, int status) {
            return true;
        }

        @Override
        public boolean onPlayRequest(ParamInfo paramInfo, int vtpPort) {
            return true;
        }

        @Override
        public void notifyError() {
        }

        @Override
        public void onTriggerRequest(int trigger) {
        }

        @Override
        public boolean onPauseRequest() {
            return true;
        }

        @Override
        public void tearDown() {
        }
    }
}
