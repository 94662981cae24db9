/*
 * Publishes this device as a server through the shared ServerDiscovery singleton, subscribes to
 * servers of a chosen type, and relays discovery changes to registered IEventListeners. Subclasses
 * supply the host IP, description and message port used when registering. startServer and
 * subscribServers both start the discovery singleton and remember their arguments only when
 * registration returns 0. stopServer and unsubscribServers reuse those remembered values and stop
 * discovery only if unregistration succeeds. getServerList reads the discovered servers for the
 * remembered subscription type and copies each into an HwServer.
 */
package com.huawei.android.airsharing.service;

import android.content.Context;

import com.huawei.android.airsharing.api.HwServer;
import com.huawei.android.airsharing.api.IEventListener;
import com.huawei.android.airsharing.api.IServerManager;
import com.huawei.android.airsharing.discovery.DiscServer;
import com.huawei.android.airsharing.discovery.IServerDiscoveryListener;
import com.huawei.android.airsharing.discovery.ServerDiscovery;
import com.huawei.android.airsharing.util.IICLOG;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSharingManager implements IServerManager {
    private static final String TAG = BaseSharingManager.class.getSimpleName();

    private static final IICLOG mLog = IICLOG.getInstance();

    protected Context mContext;

    /**
     * Type from the last subscribServers call, or null after a failed one. getServerList uses it
     * as its filter and unsubscribServers as its key.
     */
    private String mSubServerType;

    /**
     * Set together with mServerName only when registerServer returns 0, so stopServer unregisters
     * with nulls if no start ever succeeded.
     */
    private String mServerType;

    private String mServerName;

    /**
     * Guarded by this instance's lock, because every method that touches it is synchronized.
     */
    private List<IEventListener> mListNowSharingListener;

    /**
     * One listener object for the instance's lifetime, so unsubscribServers removes exactly the
     * object that subscribServers registered.
     */
    private AsServerDiscoveryListener mAsServerDiscoveryListener = new AsServerDiscoveryListener();

    public abstract String getHostIp();

    public abstract String getDescription();

    public abstract int getMsgPort();

    public BaseSharingManager(Context context) {
        mLog.d(TAG, "BaseServerManager enter");
        mContext = context;
        if (null == mListNowSharingListener) {
            mListNowSharingListener = new ArrayList<IEventListener>();
        }
        mLog.d(TAG, "BaseServerManager exit");
    }

    @Override
    public synchronized void setHwSharingListener(IEventListener mIAirSharingListener) {
        mLog.d(TAG, "BaseServerManager setHwSharingListener enter");

        // Duplicates are ignored, so a listener added twice is still called only once per event.
        if (mListNowSharingListener.contains(mIAirSharingListener) == false) {
            mLog.d(TAG, "BaseServerManager mListNowSharingListener add");
            mListNowSharingListener.add(mIAirSharingListener);
        }
        mLog.d(TAG, "BaseServerManager setHwSharingListener exit");
    }

    @Override
    public synchronized void clsHwSharingListener(IEventListener mIAirSharingListener) {
        mLog.d(TAG, "BaseServerManager clsHwSharingListener enter");

        if (mListNowSharingListener.contains(mIAirSharingListener)) {
            mLog.d(TAG, "BaseServerManager mListNowSharingListener remove");
            mListNowSharingListener.remove(mIAirSharingListener);
        }
        mLog.d(TAG, "BaseServerManager clsHwSharingListener exit");

    }

    /**
     * Calls every listener, even after one returns false, and returns the AND of their results.
     * For example, true, false, true gives false with all three called. An empty list gives true.
     * Listener calls happen under this instance's lock.
     */
    protected synchronized boolean onEvent(int eventId, String msg) {
        mLog.d(TAG, "BaseServerManager onServerChanged enter");
        boolean output = true;
        for (IEventListener mHwListener : mListNowSharingListener) {
            mLog.d(TAG, "BaseServerManager onServerChanged onEvent");
            // The listener call comes before "&& output", so an earlier false result cannot skip
            // it through short-circuiting.
            output = mHwListener.onEvent(eventId, msg) && output;
        }

        mLog.d(TAG, "BaseServerManager onServerChanged exit");

        return output;
    }

    @Override
    public boolean startServer(String serverName, String serverType) {
        mLog.d(TAG, "BaseServerManager startServer enter");
        mLog.d(TAG, "BaseServerManager startServer serverName = " + serverName
                + ",serverType = " + serverType);
        // Discovery is started before registering, and this happens again on every call.
        ServerDiscovery.getInstance().start();
        String des = getDescription();
        int msgPort = getMsgPort();
        mLog.d(TAG, "BaseServerManager startServer des = " + des + ",msgPort = " + msgPort);
        int ret = ServerDiscovery.getInstance().registerServer(serverName, serverType, des,
                msgPort);
        mLog.d(TAG, "BaseServerManager registerServer ret = " + ret);
        boolean result = false;
        // Name and type are stored only on a zero return, which is what stopServer later
        // unregisters.
        if (ret == 0) {
            mServerName = serverName;
            mServerType = serverType;
            result = true;
        }

        return result;

    }

    @Override
    public boolean stopServer() {
        mLog.d(TAG, "BaseServerManager stopServer enter");

        int ret = ServerDiscovery.getInstance().unRegisterServer(mServerName, mServerType);
        mLog.d(TAG, "BaseServerManager stopServer ret = " + ret);
        if (ret == 0) {
            // Discovery is stopped only after a successful unregister, so a failure leaves it
            // running.
            ServerDiscovery.getInstance().stop();
        }
        mLog.d(TAG, "BaseServerManager stopServer exit");
        return ret == 0;
    }

    @Override
    public List<HwServer> getServerList() {
        mLog.d(TAG, "-----> getServerList: mSubServerType = " + mSubServerType);
        List<HwServer> outputList;
        // The filter is mSubServerType, which is null if subscribServers never succeeded.
        List<DiscServer> discList = ServerDiscovery.getInstance().getServerlist(this.mSubServerType);
        outputList = new ArrayList<HwServer>();

        for (DiscServer disc : discList) {
            outputList.add(getIHwServer(disc));
        }

        mLog.d(TAG, "<======== getServerList outputList.size = " + outputList.size());
        return outputList;
    }

    /**
     * Copies name, description, port and IP from the discovery record into a new HwServer, in that
     * constructor order.
     */
    private HwServer getIHwServer(DiscServer discServer) {
        mLog.d(TAG, "BaseServerManager getIHwServer");
        String name = discServer.mServerName;
        String description = discServer.mServerDesp;
        int point = discServer.mServerPort;
        String ipAddr = discServer.mServerIp;
        HwServer hwServer = new HwServer(name, description, point, ipAddr);
        return hwServer;
    }

    @Override
    public void subscribServers(String serverType) {
        mLog.d(TAG, "-----> subscribServers:serverType=" + serverType);
        // The type is stored before registering, then cleared below if registration fails.
        mSubServerType = serverType;
        ServerDiscovery.getInstance().start();
        // The discovery filter is the subclass's host IP. Change notifications arrive through
        // mAsServerDiscoveryListener.
        int ret = ServerDiscovery.getInstance().registerDiscover(serverType, getHostIp(),
                mAsServerDiscoveryListener);
        mLog.d(TAG, "BaseServerManager registerDiscover ret = " + ret);
        if (ret != 0) {
            mSubServerType = null;
            mLog.e(TAG, "serverType == null ");
        }
        mLog.d(TAG, "<============ subscribServers exit");
    }

    @Override
    public void unsubscribServers() {
        mLog.d(TAG, "BaseServerManager unsubscribServers enter");
        int ret = ServerDiscovery.getInstance().unRegisterDiscover(mSubServerType,
                mAsServerDiscoveryListener);
        mLog.d(TAG, "BaseServerManager unRegisterDiscover ret = " + ret);
        // As in stopServer, discovery stops only when unregistering returns 0.
        if (ret == 0) {
            ServerDiscovery.getInstance().stop();
        }
        mLog.d(TAG, "BaseServerManager unsubscribServers exit");

    }

    private class AsServerDiscoveryListener extends IServerDiscoveryListener {
        public AsServerDiscoveryListener() {
        }

        @Override
        public void onServerChanged() {
            // Every discovery change is forwarded to all listeners as event id 60 with this type
            // string. The combined result is discarded.
            BaseSharingManager.this.onEvent(60, "EVENT_TYPE_SERVER_CHANGED");
        }
    }

}
