/*
 * Checks that a remote control session registers a multipath policy for this app's process with
 * the multipath engine and removes it when the session stops. The engine is published in the
 * service manager under its service name, and attachInterface makes a lookup by its descriptor
 * return the engine object itself, so the server talks to it in process. The session is set up as
 * the session does: capabilities into the params, then start2; the policies are then read back
 * from the engine by package name.
 */
package com.huawei.android.airsharing.hisight.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Binder;
import android.os.Process;
import android.os.ServiceManager;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.hisight.channel.LoopbackSink;
import com.huawei.android.airsharing.hisight.media.CastMediaFormats;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.systemserver.networkengine.HiMPEngineService;
import com.huawei.systemserver.networkengine.IMultipathEngine;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class MultiPathPolicyTest {
    @Test
    public void aRemoteControlSessionTurnsThePolicyOnAndOff() throws Exception {
        // The host's part: the system server runs the multipath engine under its descriptor.
        HiMPEngineService engine = new HiMPEngineService();
        // Registering the binder under SERVICE_NAME is what lets the server find the engine by
        // name.
        ShadowServiceManager.addBinderService(HiMPEngineService.SERVICE_NAME, IMultipathEngine.class, engine);
        ((Binder) ServiceManager.getService(HiMPEngineService.SERVICE_NAME))
                .attachInterface(engine, engine.getInterfaceDescriptor());
        Application app = RuntimeEnvironment.getApplication();
        DftManager.getInstance().init(app);
        // The listener does nothing; the test watches the engine instead.
        RemoteControlServer server = new RemoteControlServer(app, new RemoteControlListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }
        });

        ParamInfo params = new ParamInfo();
        params.setDeviceType(7);
        // Capabilities are filled into the params before start2, the order the session uses.
        server.getRemoteControllerCapability(params);
        server.start2(new CastMediaFormats(params, app), LoopbackSink.device(7), params);
        // Exactly one policy is expected: its key is JSON carrying this process's pid, its value
        // the policy type.
        Map<String, String> policies = engine.getPolicies(app.getPackageName());
        assertEquals(1, policies.size());
        assertTrue(policies.keySet().iterator().next().contains("\"multipath_app_pid\":\"" + Process.myPid() + "\""));
        assertEquals("{\"multipath_policy_type\":2}", policies.values().iterator().next());

        // The session's end is handled on the server's thread.
        server.stopServer();
        // stopServer returns before the removal, which runs on the server's thread, so the test
        // polls every 20 ms for up to 5 seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (!engine.getPolicies(app.getPackageName()).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Fails if the policy was still there when the deadline passed.
        assertTrue(engine.getPolicies(app.getPackageName()).isEmpty());
    }
}
