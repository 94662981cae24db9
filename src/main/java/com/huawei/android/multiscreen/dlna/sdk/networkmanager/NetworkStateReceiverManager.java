package com.huawei.android.multiscreen.dlna.sdk.networkmanager;

/**
 * Keeps the last network reported to DLNA; DlnaManager reads it when it starts the stack.
 */
public class NetworkStateReceiverManager
{
    private static NetworkStateReceiverManager instance;

    private volatile DlnaNetworkInfo networkInfo;

    private NetworkStateReceiverManager()
    {
    }

    public static synchronized NetworkStateReceiverManager getInstance()
    {
        if (null == instance)
        {
            instance = new NetworkStateReceiverManager();
        }
        return instance;
    }

    /**
     * Stores the reported network; null means that none is known.
     * 
     * @param info
     *            the current network
     */
    public void onReceiveNetworkInfo(DlnaNetworkInfo info)
    {
        this.networkInfo = info;
    }

    public DlnaNetworkInfo getNetworkInfo()
    {
        return networkInfo;
    }
}
