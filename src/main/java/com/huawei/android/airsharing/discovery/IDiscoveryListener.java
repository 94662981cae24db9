package com.huawei.android.airsharing.discovery;

/**
 * Class IDiscoveryListener server discovery listener.
 */
public abstract class IDiscoveryListener {

    /** Discovery listener static id. */
    private static int mStListenerIdStatic = 1;

    /** Discovery listener id. */
    private int mListenerId = mStListenerIdStatic++;

    /** discovery type. */
    private String mServerType = "";

    /**
     * Sets the server type.
     *
     * @param serverType
     *            the new server type
     * @return if success return 0
     */
    public int setServerType(String serverType) {
        // Any value is stored as given, null included, and 0 is always returned. ServerDiscovery
        // compares this type to refuse a second listener for the same type.
        mServerType = serverType;
        return 0;
    }

    /**
     * Gets the server type.
     *
     * @return return server type
     */
    public String getServerType() {
        return mServerType;
    }

    /**
     * On server up.
     */
    public abstract void onServerUp(DiscServer[] serverList);

    /**
     * On server down.
     */
    public abstract void onServerDown(DiscServer[] serverList);

    /**
     * On server timeout.
     */
    public abstract void onServerTimeout(DiscServer[] serverList);

}
