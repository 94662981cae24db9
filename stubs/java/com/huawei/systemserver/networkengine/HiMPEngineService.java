package com.huawei.systemserver.networkengine;

import android.os.Binder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's multipath engine service (system server, registered with the service
 * manager as "HiMPEngineService"; not rebuilt): it keeps the multipath policy that a package turns
 * on for a flow until the package turns it off. The host registers it.
 */
public class HiMPEngineService extends Binder implements IMultipathEngine {
    public static final String SERVICE_NAME = "HiMPEngineService";

    /**
     * "package|flow" to the policy given for that flow.
     */
    private final Map<String, String> policies = new ConcurrentHashMap<>();

    public HiMPEngineService() {
        attachInterface(this, MultipathEngineStub.DESCRIPTOR);
    }

    @Override
    public Binder asBinder() {
        return this;
    }

    @Override
    public int enableMultipathPolicy(String packageName, String param, String netId, MultipathPolicy policy,
            String accessMethod, String apiName) {
        policies.put(packageName + "|" + param, netId);
        return 0;
    }

    /**
     * -1 when no policy was on for that flow.
     */
    @Override
    public int disableMultipathPolicy(String packageName, String param, String accessMethod, String apiName) {
        return policies.remove(packageName + "|" + param) != null ? 0 : -1;
    }

    /**
     * 1: this engine takes policies.
     */
    @Override
    public int getMultipathSupported(String packageName, String accessMethod, String apiName) {
        return 1;
    }

    /**
     * The policies that are on for the package, one per flow.
     */
    public Map<String, String> getPolicies(String packageName) {
        Map<String, String> result = new ConcurrentHashMap<>();
        for (Map.Entry<String, String> entry : policies.entrySet()) {
            if (entry.getKey().startsWith(packageName + "|")) {
                result.put(entry.getKey().substring(packageName.length() + 1), entry.getValue());
            }
        }
        return result;
    }
}
