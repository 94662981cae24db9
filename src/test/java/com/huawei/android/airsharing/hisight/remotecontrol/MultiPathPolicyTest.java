package com.huawei.android.airsharing.hisight.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.ServiceManager;

import com.huawei.systemserver.networkengine.HiMPEngineService;
import com.huawei.systemserver.networkengine.IMultipathEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class MultiPathPolicyTest {
    private final HiMPEngineService engine = new HiMPEngineService();

    @Before
    public void registerEngine() {
        // The host's part: the system server would run the multipath engine under its descriptor.
        ShadowServiceManager.addBinderService(HiMPEngineService.SERVICE_NAME, IMultipathEngine.class, engine);
        ((Binder) ServiceManager.getService(HiMPEngineService.SERVICE_NAME))
                .attachInterface(engine, engine.getInterfaceDescriptor());
    }

    @Test
    public void sessionTurnsThePolicyOnAndOff() {
        MultiPathPolicy policy = new MultiPathPolicy();
        policy.initMultiPolicy("com.huawei.android.airsharing");
        policy.enableMultiPath("com.huawei.android.airsharing", "4242");
        assertEquals(1, engine.getPolicies("com.huawei.android.airsharing").size());
        assertTrue(engine.getPolicies("com.huawei.android.airsharing").values().iterator().next()
                .contains("\"multipath_policy_type\":2"));

        policy.disableMultiPath("com.huawei.android.airsharing", "4242");
        assertTrue(engine.getPolicies("com.huawei.android.airsharing").isEmpty());
    }
}
