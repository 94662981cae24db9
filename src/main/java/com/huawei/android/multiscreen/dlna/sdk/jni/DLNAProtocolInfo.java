package com.huawei.android.multiscreen.dlna.sdk.jni;

/**
 * Result of the ConnectionManager's GetProtocolInfo, filled in by the native stack. The sink is
 * the comma-separated list of protocolInfo entries that the renderer plays, e.g.
 * "http-get:*:video/mp4:*".
 */
public class DLNAProtocolInfo
{
    private String sink;

    public String getSink()
    {
        return sink;
    }

    public void setSink(String sink)
    {
        this.sink = sink;
    }
}
