package com.huawei.hwddmp.client;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.hwddmp.deviceinfo.BasicInfo;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfo;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfoList;
import com.huawei.hwddmp.deviceinfo.VerifyCallback;
import com.huawei.hwddmp.discover.ConnectInfo;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;
import com.huawei.hwddmp.service.IConnectCallback;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the vendor nearby SDK's device manager. The online nodes are the peers with an open
 * auth channel (see {@link NearbyNetwork}). A device verifies when it is online under its id hash;
 * the link to a verified node is the LAN connection of that channel.
 */
public class DeviceManager {
    private static final String TAG = "hwddmp-DeviceManager";

    private static final AtomicInteger CONNECT_IDS = new AtomicInteger();

    private final ServiceConnectionListener listener;

    public DeviceManager(Context context, ServiceConnectionListener listener) {
        this.listener = listener;
    }

    public void bindDevMonitor() {
        listener.onServiceConnected();
    }

    public NodeBasicInfoList getRemoteNodesBasicInfo() {
        List<NodeBasicInfo> nodes = new ArrayList<>();
        for (String udid : NearbyNetwork.ONLINE_NODES.keySet()) {
            nodes.add(new NodeBasicInfo(NearbyNetwork.nodeIdOf(udid)));
        }
        return new NodeBasicInfoList(nodes);
    }

    public String getUdidByNodeId(String nodeId) {
        return NearbyNetwork.udidOfNode(nodeId);
    }

    public void verifyDevice(String pkgName, DeviceInfo deviceInfo, VerifyCallback callback) {
        String udid = deviceInfo == null ? null : NearbyNetwork.udidOfNode(deviceInfo.getDevIdHash());
        try {
            if (udid == null) {
                callback.onDeviceVerifyFail("device is not online");
            } else {
                callback.onDeviceVerifyPass(new BasicInfo(NearbyNetwork.nodeIdOf(udid)));
            }
        } catch (RemoteException e) {
            Log.w(TAG, "verify callback failed");
        }
    }

    public void connectVerifiedDevice(String pkgName, int type, String peerId, IConnectCallback callback) {
        Socket socket = NearbyNetwork.nodeSocket(peerId);
        try {
            if (socket == null) {
                callback.onConnectFailed(-1, "node is not online");
            } else {
                callback.onConnected(CONNECT_IDS.incrementAndGet(), new ConnectInfo(ConnectType.LAN,
                        socket.getLocalAddress().getHostAddress(), socket.getInetAddress().getHostAddress()));
            }
        } catch (RemoteException e) {
            Log.w(TAG, "connect callback failed");
        }
    }

    public void disconnectDevice(String pkgName, int type, ConnectInfo connectInfo, IConnectCallback callback) {
        if (connectInfo == null) {
            return;
        }
        try {
            callback.onDisconnected(CONNECT_IDS.get());
        } catch (RemoteException e) {
            Log.w(TAG, "disconnect callback failed");
        }
    }

    /**
     * The device monitor service's connection state.
     */
    public interface ServiceConnectionListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }
}
