/*
 * Tracks servers this process advertises and servers found on the network, on top of two native
 * discovery layers. Callers register servers and discovery per server type; the NOW_SHARING_TYPE
 * type also starts the old client, whose XML server list is parsed into a separate list. Native
 * callbacks on an AsDiscoveryListener add or remove entries of mDiscServerList, and every change
 * is announced through onServerChanged with no arguments. Listeners then call getServerlist, which
 * merges both lists. One shared instance, from getInstance, holds all lists.
 */
package com.huawei.android.airsharing.discovery;

import android.os.Message;

import com.huawei.android.airsharing.util.IICLOG;
import com.huawei.android.airsharing.util.ThreadCommonHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @brief server discovery class
 */
public class ServerDiscovery {
    /** tag */
    private static final String TAG = ServerDiscovery.class.getSimpleName();

    /** IICLOG */
    private static final IICLOG mLog = IICLOG.getInstance();

    /** discovery type. */
    private static final String NOW_SHARING_TYPE = "com.huawei.android.airsharingcast";

    /** tag root info */
    public static final String PARSE_TAG_ROOT_INFO = "info";

    /** tag root server num */
    public static final String PARSE_TAG_ROOT_SERVERNUM = "servernum";

    /** tag root server list */
    public static final String PARSE_TAG_ROOT_SERVERLIST = "serverList";

    /** tag info id */
    public static final String PARSE_TAG_INFO_ID = "id";

    /** tag info port */
    public static final String PARSE_TAG_INFO_PORT = "port";

    /** tag info web port */
    public static final String PARSE_TAG_INFO_WEBSPORT = "websPort";

    /** tag info net mode */
    public static final String PARSE_TAG_INFO_NETMODE = "netMode";

    /** tag info name */
    public static final String PARSE_TAG_INFO_NAME = "name";

    /** tag info ip */
    public static final String PARSE_TAG_INFO_IP = "ip";

    /** discover listener for receive message */
    private AsOldDiscoveryListener mAsOldDiscoveryListener = new AsOldDiscoveryListener();

    /** mOldDiscoveryHandler */
    private ThreadCommonHandler mOldDiscoveryHandler = new ThreadCommonHandler() {

        // Messages are ignored; the handler's only use in this class is the destroy() call in
        // unRegisterDiscover.
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /** mRegHostServerList */
    private List<RegServer> mRegHostServerList = Collections
            .synchronizedList(new ArrayList<RegServer>());

    /** mDiscServerList */
    private List<DiscServer> mDiscServerList = Collections
            .synchronizedList(new ArrayList<DiscServer>());

    /** mAsDiscoveryListenerList */
    private List<AsDiscoveryListener> mAsDiscoveryListenerList = Collections
            .synchronizedList(new ArrayList<AsDiscoveryListener>());

    /** mIServerDiscoveryListenerList */
    private List<IServerDiscoveryListener> mIServerDiscoveryListenerList = Collections
            .synchronizedList(new ArrayList<IServerDiscoveryListener>());

    /** mOldDiscServerList */
    private List<DiscServer> mOldDiscServerList = Collections
            .synchronizedList(new ArrayList<DiscServer>());

    /** mStServerDiscovery */
    private static ServerDiscovery mStServerDiscovery = null;

    /**
     * @brief private constructor
     */
    private ServerDiscovery() {

    }

    /**
     * @brief return instance of ServerDiscovery
     * @return instance of ServerDiscovery
     */
    public static ServerDiscovery getInstance() {
        // Created lazily on the first call; later calls return the same object, so all callers
        // share one set of lists.
        if (null == mStServerDiscovery) {
            mStServerDiscovery = new ServerDiscovery();
        }

        return mStServerDiscovery;
    }

    /**
     * @brief loadServerInfoXml
     * @param xmlString xmlString
     */
    private void loadServerInfoXml(String xmlString) {
        mLog.d(TAG, "xmlString = " + xmlString);

        // getBytes uses the platform default charset to turn the native string back into bytes for
        // the parser.
        byte[] xmlContent = xmlString.getBytes();

        InputStream xmlInputStream = null;

        xmlInputStream = new ByteArrayInputStream(xmlContent);

        DocumentBuilderFactory xmlParser = DocumentBuilderFactory.newInstance();
        xmlParser.setValidating(false);

        // refuse DOCTYPE declarations so no external entities get resolved
        try {
            xmlParser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Runs only when the parser does not support the DOCTYPE feature; entity references
            // are then left unexpanded instead.
            xmlParser.setExpandEntityReferences(false);
        }

        DocumentBuilder xmlDOC = null;

        try {
            xmlDOC = xmlParser.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Every parse failure returns before mOldDiscServerList is touched, so the previous
            // old-server list stays as it was.
            return;
        }

        Document doc = null;

        try {
            doc = xmlDOC.parse(xmlInputStream);
        } catch (SAXException e) {
            return;
        } catch (IOException e) {
            return;
        }

        if (null == doc) {
            return;
        }

        NodeList rootNodeList = doc.getElementsByTagName(PARSE_TAG_ROOT_INFO);

        // Only the first info element is read; if it is missing or has no children the old list is
        // kept unchanged.
        if ((null == rootNodeList) || (rootNodeList.getLength() == 0)
                || !rootNodeList.item(0).hasChildNodes()) {
            return;
        }

        // Cleared only after a usable root is found, so each accepted XML replaces the whole old
        // list rather than merging into it.
        mOldDiscServerList.clear();

        // parser root information nodes
        NodeList child = rootNodeList.item(0).getChildNodes();
        for (int i = 0; i < child.getLength(); i++) {
            if (PARSE_TAG_ROOT_SERVERNUM.equalsIgnoreCase(child.item(i).getNodeName())) {
                String count = child.item(i).getTextContent();
                // The count is only logged; the number of entries added comes from the children of
                // serverList, not from this value.
                int serverCount = Integer.parseInt(count);
                mLog.d(TAG, "servernum =" + serverCount);
            } else if (PARSE_TAG_ROOT_SERVERLIST.equalsIgnoreCase(child.item(i).getNodeName())) {
                Node infoNode = child.item(i);
                NodeList childlist = infoNode.getChildNodes();
                // Every child of serverList is visited, including whitespace text nodes; those
                // have no children, so parseServerNodeXml returns null and they are skipped.
                for (int j = 0; j < childlist.getLength(); j++) {
                    // Entries are appended in document order, one per server element of serverList.
                    DiscServer info = parseServerNodeXml(infoNode.getChildNodes().item(j));
                    if (info != null) {
                        mOldDiscServerList.add(info);
                    }
                }

            }
        }
    }

    /**
     * @brief parse XML from Node to DiscServer
     * @param node Node
     * @return instance of DiscServer
     */
    private DiscServer parseServerNodeXml(Node node) {
        // The XML carries no type, so every old-protocol server gets NOW_SHARING_TYPE and is
        // returned by getServerlist for that type.
        String serverType = NOW_SHARING_TYPE;
        String serverName = null;
        String serverDesp = null;
        String serverIP = null;
        int serverPort = 0;

        if (null == node) {
            return null;
        }

        if (node.hasChildNodes()) {

            NodeList child = node.getChildNodes();
            for (int i = 0; i < child.getLength(); i++) {
                if (PARSE_TAG_INFO_ID.equalsIgnoreCase(child.item(i).getNodeName())) {
                    int id = Integer.parseInt(child.item(i).getTextContent());
                    mLog.d(TAG, "id = " + id);
                } else if (PARSE_TAG_INFO_PORT.equalsIgnoreCase(child.item(i).getNodeName())) {
                    serverPort = Integer.parseInt(child.item(i).getTextContent());
                } else if (PARSE_TAG_INFO_WEBSPORT.equalsIgnoreCase(child.item(i).getNodeName())) {
                    // The websPort text is stored in the description field.
                    serverDesp = child.item(i).getTextContent();
                } else if (PARSE_TAG_INFO_NETMODE.equalsIgnoreCase(child.item(i).getNodeName())) {
                    int netMode = Integer.parseInt(child.item(i).getTextContent());
                    mLog.d(TAG, "netMode = " + netMode);
                } else if (PARSE_TAG_INFO_NAME.equalsIgnoreCase(child.item(i).getNodeName())) {
                    serverName = child.item(i).getTextContent();
                } else if (PARSE_TAG_INFO_IP.equalsIgnoreCase(child.item(i).getNodeName())) {
                    serverIP = child.item(i).getTextContent();
                }
            }

            // Any element with children yields a server, even if none of its tags matched; its
            // name, description and IP are then null and its port is 0.
            return new DiscServer(serverType, serverName, serverDesp, serverIP, serverPort);
        }

        return null;
    }

    /** @brief Inner class, AsOldDiscoveryListener */
    private class AsOldDiscoveryListener extends IOldDiscoveryListener {
        @Override
        public void onServerChanged() {
            // The native callback only signals a change; the full list is pulled here as XML. A
            // null result leaves the list alone and notifies nobody.
            String xml = OldADManager.nativeGetServerList();
            if (xml != null) {
                loadServerInfoXml(xml);
                // Called after loadServerInfoXml even when that method returned early, so
                // listeners can be told of a change while the old list is unchanged.
                notifyServerChanged();
            }
        }
    }

    /** @brief Inner class, AsDiscoveryListener */
    private class AsDiscoveryListener extends IDiscoveryListener {
        /** the caller's listener that registered this type */
        private IServerDiscoveryListener mCaller;

        @Override
        public void onServerUp(DiscServer[] servers) {
            mLog.d(TAG, "AsDiscoveryListener onServerUp");

            // Logs the count, or "null", before the null check below.
            String serversStr = (servers == null) ? "null" : String.valueOf(servers.length);
            mLog.d(TAG, "AsDiscoveryListener servers = " + serversStr);

            if (servers != null) {
                for (DiscServer server : servers) {
                    // Servers already present with the same type, IP, name and port are not added
                    // twice.
                    if (!judgeServerInList(server, mDiscServerList)) {
                        mDiscServerList.add(server);
                        mLog.d(TAG, "AsDiscoveryListener onServerUp IP" + server.mServerIp);
                        mLog.d(TAG, "AsDiscoveryListener onServerUp Name" + server.mServerName);
                        mLog.d(TAG, "AsDiscoveryListener onServerUp Type" + server.mServerType);
                        mLog.d(TAG, "AsDiscoveryListener onServerUp Port" + server.mServerPort);
                    }
                }
                // Fires once per non-null callback, even when the array is empty or every server
                // was already listed.
                notifyServerChanged();
            }

        }

        @Override
        public void onServerDown(DiscServer[] servers) {
            if (servers != null) {
                for (DiscServer server : servers) {
                    if (judgeServerInList(server, mDiscServerList)) {
                        // remove uses DiscServer.equals, which compares the same four fields as
                        // judgeServerInList, so a new object reported down removes the listed one.
                        // One notification goes out per removed server, so three removals give
                        // three callbacks.
                        mDiscServerList.remove(server);
                        notifyServerChanged();
                    }
                }
            }

        }

        @Override
        public void onServerTimeout(DiscServer[] servers) {
            if (servers != null) {
                for (DiscServer server : servers) {
                    // Timed-out servers are handled like servers that went down.
                    if (judgeServerInList(server, mDiscServerList)) {
                        mDiscServerList.remove(server);
                        notifyServerChanged();
                    }
                }
            }
        }

    }

    /**
     * @brief start discovery
     * @return if success return 0
     */
    public int start() {
        int ret = 0;
        // The native layer is started only while nothing is registered; otherwise 0 is returned
        // without a native call.
        if (mRegHostServerList.isEmpty() && mAsDiscoveryListenerList.isEmpty()) {
            ret = ADManager.nativeStart();
        }

        return ret;
    }

    /**
     * @brief stop discovery
     */
    public void stop() {
        // Same condition as start: the native layer is stopped only when no servers and no
        // discovery listeners are registered.
        if (mRegHostServerList.isEmpty() && mAsDiscoveryListenerList.isEmpty()) {
            ADManager.nativeStop();
        }
    }

    /**
     * @brief register server
     * @param serverName serverName
     * @param serverType serverType
     * @param serverDesp serverDesp
     * @param serverPort serverPort
     * @return if success return 0
     */
    public int registerServer(String serverName, String serverType, String serverDesp,
            int serverPort) {
        int ret = -1;

        if ((serverType == null) || (serverName == null)) {
            mLog.e(TAG, "invalid parameter serverType == NULL  or serverType == NULL");
            return ret;
        }

        // A second registration with the same name and type returns -1 before any native call;
        // port and description are not compared.
        if (!mRegHostServerList.isEmpty()) {
            for (RegServer regServer : mRegHostServerList) {
                if (regServer.mServerName.equals(serverName)
                        && regServer.mServerType.equals(serverType)) {
                    mLog.e(TAG, "this server had registered!");
                    return ret;
                }
            }
        }

        RegServer mRegServer = new RegServer(serverType, serverName, serverDesp, serverPort);

        // The server is recorded only when the native call returns 0, so the list holds only
        // servers the native layer accepted.
        ret = ADManager.nativeRegisterServer(mRegServer);
        if (ret == 0) {
            mRegHostServerList.add(mRegServer);
        }

        return ret;

    }

    /**
     * @brief unregister server
     * @param serverName serverName
     * @param serverType serverType
     * @return if success return 0
     */
    public int unRegisterServer(String serverName, String serverType) {
        int ret = -1;

        if ((serverType == null) || (serverName == null)) {
            mLog.e(TAG, "invalid parameter serverType == NULL  or serverType == NULL");
            return ret;
        }

        // The loop iterates over a copy because matching entries are removed from
        // mRegHostServerList inside it.
        List<RegServer> curList = new ArrayList<RegServer>();
        curList.addAll(mRegHostServerList);

        // Every matching entry is unregistered; ret keeps the result of the last match and stays
        // -1 when nothing matched.
        for (RegServer regServer : curList) {
            if (regServer.mServerType.equals(serverType)
                    && regServer.mServerName.equals(serverName)) {

                ret = ADManager.nativeUnRegisterServer(regServer);
                if (ret == 0) {
                    mRegHostServerList.remove(regServer);
                }

            }
        }

        curList.clear();
        return ret;
    }

    /**
     * @brief register discover
     * @param serverType serverType
     * @param hostIP hostIP
     * @param mServerDiscoveryListener mServerDiscoveryListener
     * @return if success return 0
     */
    public int registerDiscover(String serverType, String hostIP,
            IServerDiscoveryListener mServerDiscoveryListener) {
        mLog.e(TAG, "registerDiscover");

        int ret = -1;

        if ((serverType == null) || (hostIP == null)) {
            mLog.e(TAG, "invalid parameter serverType == NULL  or hostIp == NULL");
            return ret;
        }

        if (mServerDiscoveryListener == null) {
            mLog.e(TAG, "mServerDiscoveryListener is null !");
            return ret;
        }

        // Only one AsDiscoveryListener exists per server type, whatever the caller, so a second
        // caller asking for the same type gets -1.
        if (!mAsDiscoveryListenerList.isEmpty()) {
            for (AsDiscoveryListener masDiscoveryListener : mAsDiscoveryListenerList) {
                if (masDiscoveryListener.getServerType().equals(serverType)) {
                    mLog.e(TAG, "this discovery had registered!");
                    return ret;
                }
            }
        }

        if (serverType.equals(NOW_SHARING_TYPE)) {
            // The old client is started first; if it fails, nothing has been added yet and its
            // result is returned.
            ret = OldADManager.nativeClientStart(hostIP, mAsOldDiscoveryListener);
            if (ret != 0) {
                mLog.e(TAG, "register OldADManager failed !");
                return ret;
            }
        }

        // The wrapper remembers its caller so unRegisterDiscover can tell whether that caller
        // still has other types registered.
        AsDiscoveryListener mAsDiscoveryListener = new AsDiscoveryListener();
        mAsDiscoveryListener.setServerType(serverType);
        mAsDiscoveryListener.mCaller = mServerDiscoveryListener;
        mAsDiscoveryListenerList.add(mAsDiscoveryListener);

        // A caller that registers several types is stored once, so it gets one onServerChanged per
        // change.
        boolean listenerAdded = !mIServerDiscoveryListenerList.contains(mServerDiscoveryListener);
        if (listenerAdded) {
            mIServerDiscoveryListenerList.add(mServerDiscoveryListener);
        }

        ret = ADManager.nativeRegisterDiscover(mAsDiscoveryListener);
        mLog.e(TAG, "registerDiscover ret = " + ret);
        if (ret != 0) {
            // A nonzero native result takes back what was added or started above.
            mAsDiscoveryListenerList.remove(mAsDiscoveryListener);
            // The caller is removed again only if this call added it, so registrations it made for
            // other types stay intact.
            if (listenerAdded) {
                mIServerDiscoveryListenerList.remove(mServerDiscoveryListener);
            }
            if (serverType.equals(NOW_SHARING_TYPE)) {
                OldADManager.nativeClientStop();
            }
        }

        return ret;
    }

    /**
     * @brief unregister discover
     * @param serverType serverType
     * @param mServerDiscoveryListener mServerDiscoveryListener
     * @return if success return 0
     */
    public int unRegisterDiscover(String serverType,
            IServerDiscoveryListener mServerDiscoveryListener) {
        // Starts at 0, so a null type or a type with no registration returns 0.
        int ret = 0;

        if (serverType == null) {
            mLog.e(TAG, "invalid parameter serverType == NULL");
            return ret;
        }

        // iterate over copies, entries are removed from the lists inside the loops
        for (AsDiscoveryListener masDiscoveryListener : new ArrayList<AsDiscoveryListener>(mAsDiscoveryListenerList)) {
            if (masDiscoveryListener.getServerType().equals(serverType)) {

                // For NOW_SHARING_TYPE the old client is stopped, its list emptied and its handler
                // destroyed before the native unregister, whatever that call returns.
                if (serverType.equals(NOW_SHARING_TYPE)) {
                    OldADManager.nativeClientStop();
                    mOldDiscServerList.clear();
                    mOldDiscoveryHandler.destroy();
                }
                ret = ADManager.nativeUnRegisterDiscover(masDiscoveryListener);

                // A wrapper whose native unregister fails stays in the list.
                if (ret == 0) {
                    mAsDiscoveryListenerList.remove(masDiscoveryListener);
                }
            }
        }

        // Cached servers of this type are dropped whether or not the native unregister succeeded.
        for (DiscServer discServer : new ArrayList<DiscServer>(mDiscServerList)) {
            if (discServer.mServerType.equals(serverType)) {
                mDiscServerList.remove(discServer);
            }
        }

        // The caller's listener is removed only if the last native unregister succeeded and no
        // other type it registered is left.
        boolean callerHasOtherType = false;
        for (AsDiscoveryListener masDiscoveryListener : new ArrayList<AsDiscoveryListener>(mAsDiscoveryListenerList)) {
            // Compares callers by reference; any remaining wrapper, including one whose unregister
            // failed above, keeps the caller registered.
            callerHasOtherType |= masDiscoveryListener.mCaller == mServerDiscoveryListener;
        }
        if ((ret == 0) && !callerHasOtherType && mIServerDiscoveryListenerList.contains(mServerDiscoveryListener)) {
            mIServerDiscoveryListenerList.remove(mServerDiscoveryListener);
        }

        return ret;
    }

    /**
     * @brief get Server list
     * @param serverType serverType
     * @return List<DiscServer>
     */
    public List<DiscServer> getServerlist(String serverType) {
        mLog.e(TAG, "getServerlist::: serverType= " + serverType);
        // A new list is returned on every call, but it holds the same DiscServer objects as the
        // internal lists.
        List<DiscServer> mRetDiscServerList = new ArrayList<DiscServer>();

        if (serverType == null) {
            mLog.e(TAG, "invalid parameter serverType == NULL");

            return mRetDiscServerList;
        }

        mLog.d(TAG, "mDiscServerList size = " + mDiscServerList.size());
        // Iterating a synchronizedList requires holding its lock, which keeps native callbacks
        // from changing it during the loop.
        synchronized (mDiscServerList) {
            for (DiscServer discServer : mDiscServerList) {
                if (discServer.mServerType.equals(serverType)) {
                    mRetDiscServerList.add(discServer);
                }
            }
        }

        // Old-protocol servers are appended after the others without removing duplicates, because
        // mOldDiscServerList holds only that type.
        if (serverType.equals(NOW_SHARING_TYPE)) {
            synchronized (mOldDiscServerList) {
                for (DiscServer discServer : mOldDiscServerList) {
                    mRetDiscServerList.add(discServer);
                }
            }
        }

        mLog.e(TAG, "mRetDiscServerList.size() = " + mRetDiscServerList.size());

        return mRetDiscServerList;
    }

    /**
     * @brief notify Server Changed
     */
    private void notifyServerChanged() {
        mLog.d(TAG, "ServerDis notifyServerChanged");
        // Every registered caller is called with no arguments; each must call getServerlist to see
        // the new state.
        for (IServerDiscoveryListener mServerDiscoveryListener : mIServerDiscoveryListenerList) {
            mServerDiscoveryListener.onServerChanged();
        }
    }

    /**
     * @brief judge server if is in list
     * @param hwServer hwServer
     * @param svrList svrList
     * @return true or false
     */
    private boolean judgeServerInList(DiscServer hwServer, List<DiscServer> svrList) {
        if ((hwServer == null) || (svrList == null)) {
            return false;
        }

        boolean bRet = false;

        for (DiscServer svrOfList : svrList) {
            // Matches on type, IP, name and port with String.equals; the loop runs to the end even
            // after a match.
            if (svrOfList.mServerType.equals(hwServer.mServerType)
                    && svrOfList.mServerIp.equals(hwServer.mServerIp)
                    && svrOfList.mServerName.equals(hwServer.mServerName)
                    && (svrOfList.mServerPort == hwServer.mServerPort)) {
                bRet = true;
            }
        }

        return bRet;
    }

}
