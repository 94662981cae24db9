/*
 * Runs an RtspController against a loopback sink through a whole session: the sink's ANNOUNCE with
 * its ciphers, the source's ANNOUNCE, the OPTIONS both ways, the capability query, M4 and M5, then
 * SETUP, PLAY, PAUSE, the keep-alive and TEARDOWN, and two failing requests. Events turns each
 * controller callback into a string in a blocking queue that the tests poll with a timeout.
 * Setting sink.key switches the sink to encrypting and decrypting from the next message on, so the
 * step where it is set follows the exchange the session expects.
 */
package com.huawei.android.airsharing.hisight.rtsp.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.channel.ChannelManager;
import com.huawei.android.airsharing.hisight.channel.LoopbackSink;
import com.huawei.android.airsharing.hisight.rtsp.RtspSessionCallback;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RtspControllerTest {
    /**
     * Fed from the controller's thread, so each check polls with a 5-second timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private RtspController server;
    private LoopbackSink sink;

    @Before
    public void sinkConnects() throws Exception {
        HiSightDevice device = LoopbackSink.device(7);
        server = new RtspController(new Events());
        // The local params are set before start, so negotiation runs against them.
        server.setLocalParams(localParams());
        ChannelManager channels = LoopbackSink.channels(RuntimeEnvironment.getApplication(), device);
        assertTrue(server.start(device));
        // The sink wraps the socket from openRtspChannel, given the controller's control and media
        // channels.
        sink = new LoopbackSink(channels.openRtspChannel(server.getControlChannel(), server.getMediaChannel()));
    }

    @After
    public void close() throws IOException {
        sink.socket.close();
    }

    @Test
    public void sessionWithSinkFromAnnounceToTeardown() throws Exception {
        // The sink offers its ciphers; from the reply to the source's ANNOUNCE on, all is encrypted.
        sink.send("ANNOUNCE rtsp://localhost/hisight1.1 RTSP/1.0\r\nCSeq: 1\r\n"
                + "encrypt_description: encrypt_list=AES_128_GCM,AES_128_CTR;\r\n\r\n");
        // The sink's ANNOUNCE is answered with 200 before anything else.
        assertTrue(sink.next().startsWith("RTSP/1.0 200 OK"));
        // The source's own ANNOUNCE follows; the sink replies to it still in plain text.
        sink.reply(sink.next(), "ANNOUNCE");
        // From this reply on, the sink encrypts with the cipher picked from its list.
        sink.key = 2;
        sink.reply(sink.next(), "OPTIONS");
        sink.send("OPTIONS * RTSP/1.0\r\nCSeq: 2\r\nRequire: hisight\r\n\r\n");
        // The reply to the sink's OPTIONS lists the methods the source takes.
        assertTrue(sink.next().contains("SETUP, TEARDOWN, PLAY, PAUSE"));
        String m3 = sink.next();
        assertTrue(m3, m3.startsWith("GET_PARAMETER"));
        // The sink reports 1280x720 video and SingleTouch and Keyboard as its generic inputs.
        sink.reply(m3, "GET_PARAMETER", "his_version: 1.1\r\n"
                + "his_video_formats: codecs 1;fps 30;width 1280;height 720;gop 30;bitrate 4000000;"
                + "vbr-min 2000000;vbr-max 8000000;\r\n"
                + "his_uibc_capability: input_category_list=GENERIC;generic_cap_list=SingleTouch, Keyboard;\r\n"
                + "his_media_capability: {}\r\n");

        // M4 carries what was negotiated: the sink's size, and only the input both sides know.
        String m4 = sink.next();
        // The source's own size is 1920x1080, yet M4 carries the sink's 1280x720.
        assertTrue(m4, m4.contains("width 1280;height 720;"));
        // The source has SingleTouch and Mouse, the sink SingleTouch and Keyboard; only
        // SingleTouch is in both.
        assertTrue(m4, m4.contains("generic_cap_list=SingleTouch;"));
        sink.reply(m4, "SET_PARAMETER");
        String m5 = sink.next();
        // M5 triggers the sink's SETUP.
        assertTrue(m5, m5.contains("his_trigger_method: SETUP"));
        sink.reply(m5, "SET_PARAMETER");

        sink.send("SETUP rtsp://localhost/hisight1.1/streamid=0 RTSP/1.0\r\nCSeq: 3\r\n"
                + "Transport: RTP/AVP/TCP;unicast;client_port=6000\r\n\r\n");
        // The client_port of the SETUP transport reaches onSetupRequest as vtpPort.
        assertEquals("setup 6000", events.poll(5, TimeUnit.SECONDS));
        // The three ports go out as server_port, remotectl_port and rtcp_port in that order, as
        // the next assert checks.
        server.sendSetupResponse(7000, 7001, 7002);
        String setup = sink.next();
        assertTrue(setup, setup.contains("rtcp_port=7002;server_port=7000;remotectl_port=7001"));

        sink.send("PLAY rtsp://localhost/hisight1.1/streamid=0 RTSP/1.0\r\nCSeq: 4\r\n\r\n");
        assertTrue(sink.next().startsWith("RTSP/1.0 200 OK"));
        assertEquals("play", events.poll(5, TimeUnit.SECONDS));
        sink.send("PAUSE rtsp://localhost/hisight1.1/streamid=0 RTSP/1.0\r\nCSeq: 5\r\n\r\n");
        assertTrue(sink.next().startsWith("RTSP/1.0 200 OK"));
        assertEquals("pause", events.poll(5, TimeUnit.SECONDS));

        // A minute without a request from the source sends the keep-alive.
        SystemClock.sleep(61000);
        // The keep-alive is a GET_PARAMETER, answered like any other request.
        sink.reply(sink.next(), "GET_PARAMETER");

        sink.send("TEARDOWN rtsp://localhost/hisight1.1/streamid=0 RTSP/1.0\r\nCSeq: 6\r\n\r\n");
        assertTrue(sink.next().startsWith("RTSP/1.0 200 OK"));
        assertEquals("teardown", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void unknownMethodIsNotAllowed() throws Exception {
        sink.send("RECORD rtsp://localhost/hisight1.1 RTSP/1.0\r\nCSeq: 9\r\n\r\n");
        // The whole reply is compared: only the status line and the echoed CSeq.
        assertEquals("RTSP/1.0 405 Method Not Allowed\r\nCSeq: 9\r\n\r\n", sink.next());
    }

    @Test
    public void announceWithoutKnownCipherFails() throws Exception {
        sink.send("ANNOUNCE rtsp://localhost/hisight1.1 RTSP/1.0\r\nCSeq: 1\r\n"
                + "encrypt_description: encrypt_list=DES;\r\n\r\n");
        assertTrue(sink.next().startsWith("RTSP/1.0 200 OK"));
        // DES is not a cipher the source knows, so the ANNOUNCE is acknowledged and an error is
        // then reported.
        assertEquals("error", events.poll(5, TimeUnit.SECONDS));
    }

    private static ParamInfo localParams() {
        ParamInfo params = new ParamInfo();
        params.setVersion(1.1);
        params.setDeviceType(7);
        params.setVideoWidth(1920);
        params.setVideoHeight(1080);
        params.setReservedInt1(1920);
        params.setCodecs(1);
        params.setFps(30);
        params.setGop(30);
        params.setUibcSupported(true);
        params.setGenericSupported(true);
        // The source's generic inputs, which M4 narrows to those the sink also lists.
        params.getGenericCapList().add("SingleTouch");
        params.getGenericCapList().add("Mouse");
        return params;
    }

    /** What the session hears from the controller; negotiation goes on to M4 as the session lets it. */
    private final class Events implements RtspSessionCallback {
        @Override
        public void notifyModuleCustomParamsNegotiation(String controllerParams, String mediaParams) {
            // The offered parameters are ignored; only the request that carries negotiation on is
            // sent.
            server.sendModuleParamsRequest();
        }

        @Override
        public boolean onSetupRequest(ParamInfo paramInfo, int vtpPort, int status) {
            // add on this unbounded queue returns true, so every SETUP, PLAY and PAUSE is
            // accepted.
            return events.add("setup " + vtpPort);
        }

        @Override
        public boolean onPlayRequest(ParamInfo paramInfo, int vtpPort) {
            return events.add("play");
        }

        @Override
        public boolean onPauseRequest() {
            return events.add("pause");
        }

        @Override
        public void tearDown() {
            events.add("teardown");
        }

        @Override
        public void notifyError() {
            events.add("error");
        }

        @Override
        public void notifyEventChange(int moduleId, int eventId, String moduleData) {
        }

        @Override
        public void onRenderReady(ParamInfo paramInfo, int readyFlag) {
        }

        @Override
        public void onTriggerRequest(int trigger) {
        }
    }
}
