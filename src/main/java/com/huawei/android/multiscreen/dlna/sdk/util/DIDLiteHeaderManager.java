/*
 * Keeps one shared map from integer device id to a DIDL-Lite header string; callers reach it
 * through getInstance and then store, read or remove a device's header.
 */
package com.huawei.android.multiscreen.dlna.sdk.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DIDLiteHeaderManager
{
    private static DIDLiteHeaderManager instance;

    private Map deviceDIDLLiteHeaderMap = new ConcurrentHashMap();

    private DIDLiteHeaderManager()
    {

    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized DIDLiteHeaderManager getInstance()
    {
        if (instance == null)
        {
            instance = new DIDLiteHeaderManager();
        }
        return instance;
    }

    /**
     * Returns the live concurrent map itself, so callers' changes affect the shared state.
     */
    public Map getDeviceDIDLLITEHeaderMap()
    {
        return deviceDIDLLiteHeaderMap;
    }

    public void setDeviceDIDLLiteHeader(int deviceId, String DIDLLITEHeader)
    {
        // A null header is skipped, leaving any earlier entry in place; ConcurrentHashMap would
        // throw on a null value.
        if(DIDLLITEHeader!=null)
        {
            deviceDIDLLiteHeaderMap.put(deviceId, DIDLLITEHeader);
        }
    }

    public void removeDeviceDIDLLiteHeader(int deviceId)
    {
        if (deviceDIDLLiteHeaderMap.containsKey(deviceId))
        {
            deviceDIDLLiteHeaderMap.remove(deviceId);
        }
    }
}
