package com.huawei.hwddmp.client;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.android.airsharing.looper.Utils;
import com.huawei.hwddmp.discover.Capability;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;
import com.huawei.hwddmp.discover.DeviceType;
import com.huawei.hwddmp.discover.ExchangeMedium;
import com.huawei.hwddmp.discover.IDiscoveryCallback;
import com.huawei.hwddmp.discover.SubscribeInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor nearby SDK's discovery client. Binding connects at once. A COAP
 * subscription asks each device nearby (see {@link NearbyNetwork}) to describe itself, on a
 * background thread, and reports those that publish the subscribed capability, with their LAN
 * address. This machine has no BLE radio, so a BLE subscription finds nothing.
 */
public class DiscoverManager {
    private static final String TAG = "hwddmp-Discover";

    private final ServiceConnectionCallBack callBack;

    private final Map<String, SubscribeInfo> subscriptions = new ConcurrentHashMap<>();

    private volatile boolean bound;

    public DiscoverManager(Context context, ServiceConnectionCallBack callBack) {
        this.callBack = callBack;
    }

    public void bindDiscoverService() {
        bound = true;
        callBack.onServiceConnected();
    }

    public void unbindDiscoverService() {
        bound = false;
        subscriptions.clear();
        callBack.onServiceDisconnected();
    }

    public void startDiscovery(String module, SubscribeInfo info, IDiscoveryCallback callback) {
        if (!bound) {
            return;
        }
        String key = module + "#" + info.getSubscribeId();
        subscriptions.put(key, info);
        new Thread(() -> discover(key, info, callback), "hwddmp-discover-" + info.getSubscribeId()).start();
    }

    public void stopDiscovery(String module, int subscribeId) {
        subscriptions.remove(module + "#" + subscribeId);
    }

    private void discover(String key, SubscribeInfo info, IDiscoveryCallback callback) {
        try {
            callback.onDiscoverySuccess(info.getSubscribeId());
            if (info.getExchangeMedium() != ExchangeMedium.COAP) {
                return;
            }
            for (InetSocketAddress peer : NearbyNetwork.peers()) {
                DeviceInfo found = describe(peer, info.getCapability());
                // a subscription stopped meanwhile reports nothing more
                if (found != null && subscriptions.get(key) == info) {
                    callback.onDeviceFound(found);
                }
            }
        } catch (RemoteException e) {
            Log.w(TAG, "discovery callback failed");
        }
    }

    private static DeviceInfo describe(InetSocketAddress peer, Capability capability) {
        try (Socket socket = NearbyNetwork.connect(peer.getHostString(), peer.getPort())) {
            NearbyNetwork.writeJson(socket, new JSONObject().put("type", "discover"));
            JSONObject reply = NearbyNetwork.readJson(socket);
            JSONObject custData = reply.optJSONObject("custData");
            if (custData == null || !custData.has(capability.name())) {
                return null;
            }
            Map<Capability, byte[]> custDataMap = new HashMap<>();
            custDataMap.put(capability, Utils.hexToBytes(custData.getString(capability.name())));
            List<ConnectAddr> addrs = new ArrayList<>();
            addrs.add(new ConnectAddr(ConnectType.LAN, peer.getHostString(), reply.getInt("port")));
            return new DeviceInfo.Builder()
                    .setDeviceIdHash(reply.getString("devIdHash"))
                    .setDeviceName(reply.optString("name"))
                    .setDeviceType(DeviceType.fromHexString(reply.optString("deviceType")))
                    .setConnectAddrs(addrs)
                    .setCapabilityList(Collections.singletonList(capability))
                    .setCustDataMap(custDataMap)
                    .build();
        } catch (IOException | JSONException e) {
            Log.i(TAG, "no device answers at " + peer + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The discovery service's connection state.
     */
    public interface ServiceConnectionCallBack {
        void onServiceConnected();

        void onServiceDisconnected();
    }
}
