/*
 * Finds cast devices through the hwddmp DiscoverManager using a COAP subscription and a BLE
 * subscription, merges reports of one physical device from different media into a single
 * HiSightDevice, and tells HiSightManager when devices are found or lost. The constructor starts
 * binding the discovery service; because binding completes asynchronously, startDiscovery may only
 * flag discovering, and onServiceConnected starts the subscriptions once the bind finishes. Raw
 * reports live in lanDevices and bleDevices and merged devices in devices, all stamped with a
 * generation and guarded by LOCK. Each startDiscovery reports merged devices not seen since the
 * previous start as lost, prunes stale raw reports and strips their capabilities, then advances
 * the generation. stopDiscovery clears everything without reporting anything, and destroy also
 * unbinds.
 */
package com.huawei.android.airsharing.hisight.discovery;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.android.airsharing.api.ApiUtil;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.dft.TimeTracker;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.HiSightManager;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.hwddmp.client.DiscoverManager;
import com.huawei.hwddmp.discover.Capability;
import com.huawei.hwddmp.discover.ConnectAddr;
import com.huawei.hwddmp.discover.ConnectType;
import com.huawei.hwddmp.discover.DeviceInfo;
import com.huawei.hwddmp.discover.DiscoverMode;
import com.huawei.hwddmp.discover.ExchangeFreq;
import com.huawei.hwddmp.discover.ExchangeMedium;
import com.huawei.hwddmp.discover.IDiscoveryCallback;
import com.huawei.hwddmp.discover.SubscribeInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NearbyDiscovery implements Discovery
{
    static Logger sLog = Logger.getInstance();

    /**
     * Module name passed to every DiscoverManager start and stop call, so both subscriptions share
     * one owner.
     */
    private static final String MODULE = "com.huawei.android.airsharing+CastPlusDiscoveryModule";

    private DiscoverManager discoverManager;

    private int mPid;

    private Context mContext;

    private HiSightManager hiSightManager;

    /**
     * Merged devices, one HiSightDevice per physical device, mapped to the generation in which any
     * medium last reported it. Read and written under LOCK.
     */
    final Map devices = new HashMap();

    /**
     * Raw BLE DeviceInfo reports mapped to the generation in which each was last seen.
     */
    final Map bleDevices = new HashMap();

    /**
     * Raw COAP and LAN DeviceInfo reports, kept together, mapped to the generation in which each
     * was last seen.
     */
    final Map lanDevices = new HashMap();

    /**
     * Bumped by each startDiscovery and reset to 0 by stopDiscovery. Map entries stamped below it
     * at a start are stale.
     */
    int generation = 0;

    /**
     * True until the first startDiscoveryImpl after construction or a stop, so startTime marks the
     * start of each session for the time-cost log in createDevice.
     */
    private boolean firstRun = true;

    private long startTime;

    /**
     * Both flags are written from service and binder callbacks and from the start and stop calls,
     * so they are volatile and read without LOCK.
     */
    volatile boolean serviceBound = false;

    volatile boolean discovering = false;

    /**
     * Static, so every instance shares it. It guards the three maps and generation.
     */
    static final Object LOCK = new Object();

    private DiscoverManager.ServiceConnectionCallBack connectionCallback = new DiscoverManager.ServiceConnectionCallBack() {
        @Override
        public final void onServiceConnected() {
            sLog.i("HiSight-Discovery",
                    "bind nearby discovery service success, startDiscovery:" + discovering + ",bindService:"
                            + serviceBound);
            serviceBound = true;
            // Covers startDiscovery being called before the bind finished: discovering was already
            // set, so the subscriptions are started now.
            if (discovering) {
                startDiscoveryImpl();
            }
        }

        @Override
        public final void onServiceDisconnected() {
            sLog.d("HiSight-Discovery", "unbind nearby discovery service");
            serviceBound = false;
        }
    };

    private IDiscoveryCallback discoveryCallback = new IDiscoveryCallback.Stub() {
        @Override
        public final void onDiscoverySuccess(int subscribId) throws RemoteException
        {
        }

        @Override
        public final void onDiscoverFailed(int errCode, String errMsg) throws RemoteException
        {
            sLog.d("HiSight-Discovery", "onDiscoverFailed");
        }

        @Override
        public final void onDeviceFound(DeviceInfo deviceInfo) throws RemoteException
        {
            // Checked here cheaply and again under LOCK, since stopDiscovery may run between the
            // two checks.
            if (!discovering) {
                sLog.e("HiSight-Discovery", "a device is found, but we did not start discovery.");
                return;
            }

            if (deviceInfo == null) {
                return;
            }

            // Reports without an id hash are dropped, because matching the same device across
            // media relies on that hash.
            if (TextUtils.isEmpty(deviceInfo.getDevIdHash())) {
                return;
            }

            if (deviceInfo.getConnectAddrs() == null || deviceInfo.getConnectAddrs().isEmpty()) {
                sLog.e("HiSight-Discovery", "onDeviceInfoFound: connectAddrs list is empty");
                return;
            }

            // Reorders the address list in place: LAN addresses first, then BLE, then all others.
            // Each LAN address is inserted at index 0, so several LAN addresses end up reversed.
            // Example: [BLE, COAP, LAN] becomes [LAN, BLE, COAP], and the first address, LAN here,
            // decides which map holds the report.
            List<ConnectAddr> newAddrs = deviceInfo.getConnectAddrs();
            Iterator connectAddrIter = newAddrs.iterator();

            List<ConnectAddr> bleAddrs = new ArrayList<ConnectAddr>();

            while (connectAddrIter.hasNext()) {
                ConnectAddr connectAddr = (ConnectAddr) connectAddrIter.next();
                if (connectAddr.getConnectType() == ConnectType.LAN) {
                    connectAddrIter.remove();
                    bleAddrs.add(0, connectAddr);
                }

                if (connectAddr.getConnectType() == ConnectType.BLE) {
                    connectAddrIter.remove();
                    bleAddrs.add(connectAddr);
                }

            }

            newAddrs.addAll(0, bleAddrs);
            ConnectType deviceType = newAddrs.get(0).getConnectType();

            synchronized (LOCK) {
                if (!discovering) {
                    return;
                }
                Map deviceMap;
                // COAP and LAN share lanDevices; any other first-address type is logged and
                // ignored.
                switch (deviceType) {
                    case COAP:
                    case LAN:
                        deviceMap = lanDevices;
                        break;
                    case BLE:
                        deviceMap = bleDevices;
                        break;
                    default:
                        sLog.w("HiSight-Discovery", "onDeviceInfoFound, Device type is not supported, name: "
                                + ApiUtil.anonymize(deviceInfo.getPublishName()) + ", id: "
                                + UtilTools.maskString(deviceInfo.getDevIdHash()) + ", deviceType: " + deviceType);
                        return;
                }

                // containsKey relies on DeviceInfo equality. A first or changed report replaces
                // the older one with the same id hash and is then merged and reported; an
                // unchanged report only refreshes its stamp below.
                if (!deviceMap.containsKey(deviceInfo)) {
                    sLog.d("HiSight-Discovery",
                            "DeviceFound:" + ApiUtil.anonymize(deviceInfo.getPublishName()) + " ConnectType:"
                                    + Arrays.toString(deviceInfo.getConnectAddrs().toArray()));

                    removeSameDevice(deviceMap, deviceInfo);
                    notifyDeviceFound(deviceInfo, deviceType);
                }

                deviceMap.put(deviceInfo, generation);
                // Restamps the merged device too, so removeLostDevices keeps it as long as any
                // medium keeps reporting it.
                for (HiSightDevice device : (Set<HiSightDevice>) devices.keySet()) {
                    if (isSameDevice(deviceInfo, device)) {
                        devices.put(device, generation);
                    }
                }
            }
        }
    };

    /**
     * Binding starts at once and finishes asynchronously through connectionCallback, which sets
     * serviceBound.
     */
    public NearbyDiscovery(Context context, int pid, HiSightManager hiSightMgr) {
        mContext = context;
        mPid = pid;
        hiSightManager = hiSightMgr;

        discoverManager = new DiscoverManager(mContext, connectionCallback);
        discoverManager.bindDiscoverService();
    }

    /**
     * Matches on the exact, case-sensitive id hash and removes at most one entry. Callers hold
     * LOCK.
     */
    private static void removeSameDevice(Map deviceMap, DeviceInfo deviceInfo) {
        Iterator<Map.Entry<DeviceInfo, Integer>> iter = deviceMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<DeviceInfo, Integer> entry = iter.next();
            if (entry.getKey().getDevIdHash().equals(deviceInfo.getDevIdHash())) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * Runs under LOCK. Builds a fresh device from the report, then looks for a merged device that
     * isSameDevice accepts. If one is found, it is taken out of devices, updated from the new
     * report and put back, so only one entry per physical device remains. Either way the device is
     * stamped with the current generation and reported found, so a known device is reported again
     * whenever a new medium finds it.
     */
    private void notifyDeviceFound(DeviceInfo newDeviceInfo, ConnectType deviceType) {
        sLog.i("HiSight-Discovery", "notifyDeviceFoundLocked, deviceInfo " + ApiUtil.anonymize(newDeviceInfo.getDevIdHash())
                + ", name" + ApiUtil.anonymize(newDeviceInfo.getPublishName()));
        HiSightDevice notifyHisightDevice = createDevice(newDeviceInfo, deviceType);
        Iterator<Map.Entry<HiSightDevice, Integer>> deviceIter = devices.entrySet().iterator();
        while (deviceIter.hasNext()) {
            Map.Entry<HiSightDevice, Integer> deviceEntry = deviceIter.next();
            if (isSameDevice(newDeviceInfo, deviceEntry.getKey())) {
                deviceIter.remove();
                HiSightDevice device = deviceEntry.getKey();

                Map deviceInfoMap = device.getDeviceInfo();
                // createDevice stored the report under deviceType. If it reads back as null, the
                // known device is put back and reported unchanged.
                DeviceInfo mDeviceInfo = (DeviceInfo) notifyHisightDevice.getDeviceInfo().get(deviceType);
                if (mDeviceInfo == null) {
                    sLog.e("HiSight-Discovery", "the new device info is null");
                    notifyHisightDevice = device;
                    break;
                }

                // Network reports refresh the indication, the name and both IP addresses from the
                // first connect address. A BLE report sets the id hash and renames the device only
                // when no COAP or LAN info exists, so a network name is kept.
                switch (deviceType) {
                    case COAP:
                    case LAN:
                        device.setIndication(mDeviceInfo.getDevIdHash());
                        device.setDeviceName(mDeviceInfo.getPublishName());
                        device.setLocalIpAddress(UtilTools.getWifiIpAddress(mContext));
                        device.setRemoteIpAddress((mDeviceInfo.getConnectAddrs().get(0)).getAddress());
                        break;
                    case BLE:
                        if (!deviceInfoMap.containsKey(ConnectType.COAP) && !deviceInfoMap.containsKey(ConnectType.LAN)) {
                            device.setDeviceName(mDeviceInfo.getPublishName());
                        }
                        device.setDevIdHash(mDeviceInfo.getDevIdHash());
                        break;
                    default:
                        sLog.w("HiSight-Discovery", "Device type is not supported, deviceType:" + deviceType);
                        break;
                }

                // Capabilities accumulate across media: for example, 0x20 from a COAP report ORed
                // with 0x10 from BLE gives 0x30. The subtype follows the latest report.
                device.setCapability(
                        device.getCapability() | notifyHisightDevice.getCapability());
                device.setDeviceSubtype(notifyHisightDevice.getDeviceSubtype());
                deviceInfoMap.put(deviceType, mDeviceInfo);

                // the already known device is kept and reported instead of the new one
                notifyHisightDevice = device;
                break;
            }
        }

        devices.put(notifyHisightDevice, generation);
        hiSightManager.notifyDeviceFound(notifyHisightDevice);
    }

    /**
     * BLE devices get no local address and no remote IP. Other types use
     * UtilTools.getWifiIpAddress as the local address and the first connect address, LAN or COAP
     * after reordering, as the remote one.
     */
    private HiSightDevice createDevice(DeviceInfo newDeviceInfo, ConnectType deviceType) {
        sLog.i("HiSight-Discovery",
                "first find device " + ApiUtil.anonymize(newDeviceInfo.getPublishName()) + ", " + deviceType + ", time cost "
                        + (System.currentTimeMillis() - startTime) + "ms");
        HiSightDevice notifyHisightDevice;
        if (deviceType == ConnectType.BLE) {
            notifyHisightDevice = new HiSightDevice(newDeviceInfo.getPublishName(), newDeviceInfo.getDevIdHash(),
                    7, null, mPid);
            notifyHisightDevice.setDevIdHash(newDeviceInfo.getDevIdHash());
        } else {
            notifyHisightDevice = new HiSightDevice(newDeviceInfo.getPublishName(), newDeviceInfo.getDevIdHash(),
                    7, UtilTools.getWifiIpAddress(mContext), mPid);
            notifyHisightDevice.setRemoteIpAddress(((ConnectAddr) newDeviceInfo.getConnectAddrs().get(0)).getAddress());
        }

        notifyHisightDevice.getDeviceInfo().put(deviceType, newDeviceInfo);
        if (newDeviceInfo.getDeviceType() != null) {
            try {
                // The device type's hex string is read as a base-16 number, so "0E" gives subtype
                // 14. A string that does not parse leaves the subtype unset here.
                int devType = Integer.parseInt(newDeviceInfo.getDeviceType().toHexString(), 16);
                notifyHisightDevice.setDeviceSubtype(devType);
            } catch (NumberFormatException e) {
                sLog.e("HiSight-Discovery",
                        "Exception: getDeviceType fail, type " + newDeviceInfo.getDeviceType().toHexString());
            }
        }

        // When cust data is missing or shorter than two bytes, capability 32 is set instead.
        boolean isSuccess = parseCustData(notifyHisightDevice, newDeviceInfo);
        if (!isSuccess) {
            // 兼容 发现设备有可能没有 cust data
            sLog.e("HiSight-Discovery", "parse cust data fail, add set device capability hw mirror");
            notifyHisightDevice.setCapability(32);
        }

        return notifyHisightDevice;
    }

    /**
     * A match needs a non-null pair, a merged device holding at least one DeviceInfo, and a
     * non-empty hash. The hash then matches if it equals the device's indication ignoring case, or
     * if UtilTools.isIdMatchingSha256 accepts the pair in either order.
     */
    private static boolean isSameDevice(DeviceInfo newDeviceInfo, HiSightDevice device) {
        boolean flag = false;

        if (newDeviceInfo != null && device != null && !device.getDeviceInfo().isEmpty()) {
            if (!TextUtils.isEmpty(newDeviceInfo.getDevIdHash())) {
                if (newDeviceInfo.getDevIdHash().equalsIgnoreCase(device.getIndication())
                        || UtilTools.isIdMatchingSha256(newDeviceInfo.getDevIdHash(), device.getIndication())
                        || UtilTools.isIdMatchingSha256(device.getIndication(), newDeviceInfo.getDevIdHash())) {
                    flag = true;
                }

                return flag;
            }
        }

        return flag;
    }

    @Override
    public final void startDiscovery() {
        sLog.i("HiSight-Discovery",
                "startDiscovery in, startDiscovery:" + discovering + ",bindService:" + serviceBound);

        TimeTracker.markThirdStart();

        // Order matters. Lost merged devices are reported first, using stamps that any medium
        // refreshes; then stale raw reports are pruned and their capabilities stripped; only then
        // is generation advanced, so this run's reports get the new stamp. Example: at generation
        // 2, a device last seen at 1 is reported lost, one seen at 2 survives, and generation
        // becomes 3.
        synchronized (LOCK) {
            removeLostDevices();
            removeExpiredInMap(bleDevices);
            removeExpiredInMap(lanDevices);
            generation++;
        }

        startDiscoveryImpl();
        sLog.i("HiSight-Discovery", "startDiscovery out");
    }

    void startDiscoveryImpl() {
        // Subscription 0 searches over COAP at SUPER_HIGH frequency, and subscription 1 over BLE
        // at VERY_HIGH. Both are active, cast-plus, not limited to the same account, and have
        // isWakeRemote false.
        SubscribeInfo support_legacy = new SubscribeInfo.Builder().setSubscribeId(0)
                .setDiscoverMode(DiscoverMode.ACTIVE)
                .isSameAccount(false)
                .isWakeRemote(false)
                .setExchangeMedium(ExchangeMedium.COAP)
                .setExchangeFreq(ExchangeFreq.SUPER_HIGH)
                .setCapability(Capability.CAST_PLUS)
                .build();

        SubscribeInfo in_nearby = new SubscribeInfo.Builder().setSubscribeId(1).setDiscoverMode(DiscoverMode.ACTIVE)
                .isSameAccount(false)
                .isWakeRemote(false)
                .setExchangeMedium(ExchangeMedium.BLE)
                .setExchangeFreq(ExchangeFreq.VERY_HIGH)
                .setCapability(Capability.CAST_PLUS)
                .build();

        if (firstRun) {
            firstRun = false;
            startTime = System.currentTimeMillis();
            sLog.i("HiSight-Discovery", "first discovery started");
        }

        // Set before the bound check so that onServiceConnected can start both subscriptions if
        // binding completes later.
        discovering = true;

        if (serviceBound) {
            discoverManager.startDiscovery(MODULE, support_legacy, discoveryCallback);
            discoverManager.startDiscovery(MODULE, in_nearby, discoveryCallback);
        }

        sLog.i("HiSight-Discovery",
                "startDiscoveryImpl out, startDiscovery:" + discovering + ",bindService:" + serviceBound);

    }

    @Override
    public final void stopDiscovery() {
        sLog.d("HiSight-Discovery",
                "stopDiscovery in, startDiscovery:" + discovering + ",bindService:" + serviceBound);
        // Clears all three maps and resets generation without reporting any device lost.
        synchronized (LOCK) {
            discovering = false;
            devices.clear();
            lanDevices.clear();
            bleDevices.clear();
            generation = 0;
        }

        // Only subscription 1 is stopped here, and only while bound. Subscription 0 is stopped in
        // destroy.
        if (serviceBound) {
            discoverManager.stopDiscovery(MODULE, 1);
        }

        discovering = false;
        // The next start measures time-to-first-device again.
        firstRun = true;

        sLog.d("HiSight-Discovery",
                "stopDiscovery out, startDiscovery:" + discovering + ",bindService:" + serviceBound);
    }

    @Override
    public final void destroy() {
        sLog.d("HiSight-Discovery", "discovery destroy");
        // Subscription 0 is stopped whether or not the service is bound. stopDiscovery then stops
        // subscription 1 and clears state, and unbinding follows only if the service is bound.
        discoverManager.stopDiscovery(MODULE, 0);
        stopDiscovery();
        if (serviceBound) {
            discoverManager.unbindDiscoverService();
            serviceBound = false;
        }
        sLog.d("HiSight-Discovery", "discovery destroy out");
    }

    /**
     * Caller holds LOCK. Each stale report is removed, and every merged device it matches loses
     * that report's type. Its capability is reset and rebuilt from the remaining reports' cust
     * data, falling back to 32 where a report has none. Example: a device built from COAP (0x20)
     * and BLE (0x10) holds 0x30 and drops to 0x20 when the BLE report goes stale. The merged
     * device keeps its stamp and is not reported lost here.
     */
    private void removeExpiredInMap(Map deviceMap) {
        Iterator<Map.Entry<DeviceInfo, Integer>> deviceIter = deviceMap.entrySet().iterator();
        while (deviceIter.hasNext()) {
            Map.Entry deviceEntry = (Map.Entry<DeviceInfo, Integer>) deviceIter.next();
            if (this.generation - ((Integer) deviceEntry.getValue()) > 0) {
                deviceIter.remove();
                DeviceInfo deviceInfo = (DeviceInfo) deviceEntry.getKey();
                if (deviceInfo.getConnectAddrs() == null || deviceInfo.getConnectAddrs().isEmpty()) {
                    sLog.e("HiSight-Discovery", "onDeviceInfoFound: connectAddrs list is empty");
                    continue;
                }

                // The type comes from the first address, which onDeviceFound reordered, so it is
                // the key under which the report was merged into the device's info map.
                ConnectType deviceType = deviceInfo.getConnectAddrs().get(0).getConnectType();

                // The device info map is part of a device's hash, so a changed device is taken out
                // of the map and put back under its new hash.
                Map<HiSightDevice, Integer> changed = new HashMap<>();
                Iterator<Map.Entry<HiSightDevice, Integer>> entryIter = devices.entrySet().iterator();
                while (entryIter.hasNext()) {
                    Map.Entry<HiSightDevice, Integer> entry = entryIter.next();
                    if (isSameDevice(deviceInfo, entry.getKey())) {
                        sLog.i("HiSight-Discovery", deviceType + " capability has been removed from "
                                + ApiUtil.anonymize(((HiSightDevice) entry.getKey()).getDeviceName()));
                        HiSightDevice mdevice = entry.getKey();
                        entryIter.remove();
                        changed.put(mdevice, entry.getValue());

                        // 去掉相同设备的对应类型的deviceinfo
                        mdevice.getDeviceInfo().remove(deviceType);
                        mdevice.setCapability(0);

                        // 重设同一设备的capability
                        Iterator iterator = mdevice.getDeviceInfo().values().iterator();
                        while (iterator.hasNext()) {
                            DeviceInfo info = (DeviceInfo) iterator.next();
                            if (!parseCustData(mdevice, info)) {
                                mdevice.setCapability(32);
                            }
                        }
                    }
                }
                devices.putAll(changed);
            }
        }
    }

    /**
     * Caller holds LOCK. Reports lost and removes every merged device stamped before the current
     * generation.
     */
    private void removeLostDevices() {
        Iterator<Map.Entry<HiSightDevice, Integer>> iterator = devices.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<HiSightDevice, Integer> entry = iterator.next();
            if ((generation - entry.getValue()) > 0) {
                sLog.i("HiSight-Discovery",
                        "one device lost " + ApiUtil.anonymize(((HiSightDevice) entry.getKey()).getDeviceName()));
                hiSightManager.notifyDeviceLost((HiSightDevice) entry.getKey());
                iterator.remove();
            }
        }
    }

    /**
     * Needs at least two cust-data bytes under CAST_PLUS, and then returns true even if no bit is
     * set. Only the first byte's bits and the bytes from index 2 on are read. Bit 8 adds 0x20, bit
     * 4 adds 0x10 and bit 1 adds 8, each ORed onto the current value. Example: {0x0C, x, 0x61,
     * 0x62} adds 0x30 and sets the user id to "ab".
     */
    private static boolean parseCustData(HiSightDevice hisightDevice, DeviceInfo deviceInfo) {
        boolean flag = false;

        if (deviceInfo == null || deviceInfo.getCustDataMap() == null) {
            sLog.e("HiSight-Discovery", "parseCustData fail, cust data map is null");
        } else {
            byte[] value = (byte[]) deviceInfo.getCustDataMap().get(Capability.CAST_PLUS);
            if (hisightDevice != null && value != null && value.length >= 2) {
                sLog.d("HiSight-Discovery", "custData is " + Arrays.toString(value));

                if ((value[0] & 8) != 0) {
                    sLog.i("HiSight-Discovery", "hisight device add HW_CAST_MIRROR");
                    hisightDevice.setCapability(hisightDevice.getCapability() | 0x20);
                }

                if ((value[0] & 4) != 0) {
                    sLog.i("HiSight-Discovery", "hisight device add HW_CAST_APP_STREAM");
                    hisightDevice.setCapability(hisightDevice.getCapability() | 0x10);
                }

                if ((value[0] & 1) != 0) {
                    sLog.i("HiSight-Discovery", "hisight device add DLNA_OVER_P2P");
                    hisightDevice.setCapability(hisightDevice.getCapability() | 8);
                }

                // The high half of the first byte is logged as a version number.
                sLog.i("HiSight-Discovery",
                        "hisight device version number:" + (value[0] >> 4) + ",custData length " + value.length);

                int userLen = value.length - 2;
                // Only a tail of 1 to 4 bytes becomes the user id. A longer or absent tail leaves
                // the user id unset.
                if (userLen > 0 && userLen <= 4) {
                    byte[] user_buf = new byte[userLen];
                    System.arraycopy(value, 2, user_buf, 0, userLen);
                    hisightDevice.setUserId(new String(user_buf, StandardCharsets.UTF_8));

                    sLog.i("HiSight-Discovery",
                            "hisight device productId length " + userLen + ",productId " + hisightDevice.getUserId());
                }

                flag = true;
            } else {
                sLog.e("HiSight-Discovery", "parseCustData fail, " + Arrays.toString(value));
            }
        }

        return flag;
    }
}
