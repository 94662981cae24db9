package com.huawei.android.airsharing.discovery;

/**
 * A Class RegServer. A RegServer Object is an information of device.
 */
public class RegServer {

    /** default timeout. */
    private static final int DEFAULT_SERVER_TIMEOUT = 15;

    /** static id */
    private static int mStServerIdStatic = 1;

    /** Device type. */
    public String mServerType;

    /** Device name. */
    public String mServerName;

    /** Device description. */
    public String mServerDesp;

    /** Device port. */
    public int mServerPort;

    /** Device timeout. */
    public int mServerTimeout;

    /** Device id. */
    private int mServerId;

    /**
     * Instantiates a new RegServer.
     * 
     * @param svrType
     *            the svr type
     * @param svrName
     *            the svr name
     * @param svrDesp
     *            the svr desp
     * @param svrPort
     *            the svr port
     */
    public RegServer(String svrType, String svrName, String svrDesp, int svrPort) {
        this.mServerType = svrType;
        this.mServerName = svrName;
        this.mServerDesp = svrDesp;
        this.mServerPort = svrPort;
        // Every registration starts with the default timeout of 15. The field is public, so
        // callers may change it before registering.
        this.mServerTimeout = DEFAULT_SERVER_TIMEOUT;
        // Takes the next id from a class-wide counter starting at 1, so the third RegServer
        // created gets id 3.
        this.mServerId = mStServerIdStatic++;
    }

}
