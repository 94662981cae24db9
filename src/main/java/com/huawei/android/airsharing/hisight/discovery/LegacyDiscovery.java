/*
 * Finds cast devices through the Emcom one-hop service, turns each qualifying report into a
 * HiSightDevice, and tells HiSightManager when devices appear or disappear. The registered
 * callback filters reports by a capability bit and required fields, builds devices from the JSON
 * in deviceId and reservedInfo, and stamps each with the current generation in the shared devices
 * map. Each startDiscovery reports as lost and drops every device not stamped since the previous
 * start, advances the generation, then registers the callback and starts finding. stopDiscovery
 * clears the map without reporting anything, and destroy also unregisters. The same callback hands
 * received data and connection-state changes to ConnectionManager.
 */
package com.huawei.android.airsharing.hisight.discovery;

import android.content.Context;
import android.emcom.IOnehopCallback;
import android.emcom.OnehopDeviceInfo;
import android.os.RemoteException;

import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.dft.TimeTracker;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.HiSightManager;
import com.huawei.android.airsharing.hisight.connection.ConnectionManager;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.emcom.EmcomManagerEx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyDiscovery implements Discovery
{

    private int mPid;

    private Context mContext;

    HiSightManager hiSightManager;

    static Logger sLog = Logger.getInstance();

    /**
     * Maps each known HiSightDevice to the generation in which it was last reported. Every access
     * synchronizes on the map because the Emcom callback and the start and stop calls all change
     * it.
     */
    final Map devices = new HashMap();

    /**
     * Advanced once per startDiscovery. At the next start, entries stamped below its value are
     * treated as lost.
     */
    int generation = 0;

    /**
     * Receives device lists, raw data and connection-state changes from Emcom once it is
     * registered in startDiscovery.
     */
    private IOnehopCallback onehopCallback = new IOnehopCallback.Stub() {

        @Override
        public void onOnehopDeviceListChanged(List list)
        {
            if (list == null) {
                sLog.d("HiSight-LegacyDiscovery", "deviceInfo list is " + null);
                return;
            }

            sLog.d("HiSight-LegacyDiscovery", "onOnehopDeviceListChanged in");

            Iterator it = list.iterator();
            while (it.hasNext()) {
                OnehopDeviceInfo deviceInfo = (OnehopDeviceInfo) it.next();

                // Only entries whose first capability byte has the bit with value 8 set go on. For
                // example 0x0C passes, while 0x04, an empty bitmap or a null bitmap is skipped.
                if (deviceInfo.capabilityBitmap == null || deviceInfo.capabilityBitmap.length == 0
                        || (deviceInfo.capabilityBitmap[0] & 8) != 8) {
                    sLog.w("HiSight-LegacyDiscovery", "It is not Huawei cast+ device.");
                    continue;
                }

                // Both fields are required: parseDeviceInfo reads deviceId as JSON, and the name
                // is passed to the HiSightDevice constructor.
                if (deviceInfo.deviceName == null || deviceInfo.deviceId == null) {
                    sLog.e("HiSight-LegacyDiscovery", "deviceName or device Id is null.");
                    continue;
                }

                Optional<HiSightDevice> hiSightDeviceOptional = parseDeviceInfo(deviceInfo);
                if (!hiSightDeviceOptional.isPresent()) {
                    sLog.e("HiSight-LegacyDiscovery", "create HiSight device failed");
                    continue;
                }

                HiSightDevice hiSightDevice = hiSightDeviceOptional.get();
                sLog.d("HiSight-LegacyDiscovery", "dev found: " + hiSightDevice);

                synchronized (devices) {
                    // A device not equal to any key is new. If an older entry is the same physical
                    // device per isSameDevice, that entry is reported lost and removed first, so
                    // the manager sees a replacement rather than a duplicate. Only the first such
                    // entry is dropped.
                    if (!devices.containsKey(hiSightDevice)) {
                        Iterator<Map.Entry<HiSightDevice, Integer>> deviceIter = devices.entrySet().iterator();
                        while (deviceIter.hasNext()) {
                            Map.Entry<HiSightDevice, Integer> deviceEntry = deviceIter.next();
                            if (deviceEntry.getKey().isSameDevice(hiSightDevice)) {
                                hiSightManager.notifyDeviceLost(deviceEntry.getKey());
                                deviceIter.remove();
                                break;
                            }
                        }

                        hiSightManager.notifyDeviceFound(hiSightDevice);
                    }

                    // Runs for new and already known devices alike, restamping the entry with the
                    // current generation so the next startDiscovery keeps it.
                    devices.put(hiSightDevice, generation);
                }
            }
        }

        @Override
        public void onOnehopDataReceived(String deviceId, int deviceType, byte[] data, int i, String s)
                throws RemoteException
        {
            // Received bytes go straight to ConnectionManager. When it reports that it could not
            // handle them, a timeout is signalled instead.
            if (!ConnectionManager.getInstance().handleReceiveData(data)) {
                ConnectionManager.getInstance().notifyTimeout();
            }
        }

        @Override
        public void onOnehopSendStateUpdated(String string) throws RemoteException
        {
            // Nothing to do
        }

        @Override
        public void onOnehopDeviceConnectStateChanged(String jsonData) throws RemoteException
        {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonData);
            } catch (JSONException e) {
                sLog.e("HiSight-LegacyDiscovery", "onOnehopDeviceConnectStateChanged, construct jsonData failed");
                return;
            }

            // A missing or non-numeric state reads as -1. Only state 0 triggers sending handshake
            // data; every other state is handled as a timeout.
            int state = jsonObject.optInt("state", -1);
            if (state == 0) {
                ConnectionManager.getInstance().notifySendHandshakeData();
            }
            else {
                ConnectionManager.getInstance().notifyTimeout();
            }

        }

        @Override
        public String onOnehopCommonCallback(String s) throws RemoteException
        {

            return "";
        }
    };

    /**
     * Only stores its arguments; nothing is registered with Emcom until startDiscovery.
     */
    public LegacyDiscovery(Context context, int pid, HiSightManager hiSightMgr) {
        mPid = pid;
        hiSightManager = hiSightMgr;
        mContext = context;
    }

    @Override
    public final void startDiscovery() {
        sLog.d("HiSight-LegacyDiscovery", "startDiscovery with CastPlusDiscoveryModule");
        TimeTracker.markThirdStart();

        synchronized (devices) {
            sLog.d("HiSight-LegacyDiscovery", "update device in");

            Iterator<Map.Entry<HiSightDevice, Integer>> iterator = devices.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<HiSightDevice, Integer> entry = iterator.next();
                // Worked example: with generation 3, an entry stamped 2 is reported lost and
                // removed, while one stamped 3 stays. Generation then becomes 4, so a device must
                // be reported again during this run to survive the next start.
                if ((this.generation - entry.getValue()) > 0) {
                    hiSightManager.notifyDeviceLost(entry.getKey());
                    iterator.remove();
                }
            }

            this.generation++;
        }

        // The module is registered before device finding starts so that results reach
        // onehopCallback. This happens on every start.
        EmcomManagerEx.getInstance().onehopRegisterModule("CastPlusDiscoveryModule", onehopCallback);
        EmcomManagerEx.getInstance().onehopStartDeviceFind("CastPlusDiscoveryModule", false);
    }

    @Override
    public final void stopDiscovery() {
        sLog.d("HiSight-LegacyDiscovery", "stopDiscovery");

        // Device find is stopped. Devices are cleared without being reported lost. Generation is
        // kept.
        EmcomManagerEx.getInstance().onehopStopDeviceFind("CastPlusDiscoveryModule");
        synchronized (devices) {
            devices.clear();
        }
    }

    @Override
    public final void destroy() {
        sLog.d("HiSight-LegacyDiscovery", "discovery destroy");
        // Finding is stopped and the map cleared before the module is unregistered.
        stopDiscovery();
        EmcomManagerEx.getInstance().onehopUnregisterModule("CastPlusDiscoveryModule");
        sLog.d("HiSight-LegacyDiscovery", "discovery destroy out");
    }

    /**
     * Returns empty only when deviceId or reservedInfo is not valid JSON. Missing keys fall back:
     * UDID and wifiIpAddr become empty strings and serviceData defaults to "32". A non-numeric
     * serviceData also yields 32, so "48" gives capability 48 and "abc" gives 32.
     */
    Optional<HiSightDevice> parseDeviceInfo(OnehopDeviceInfo deviceInfo) {
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(deviceInfo.deviceId);
        } catch (JSONException e) {
            sLog.e("HiSight-LegacyDiscovery", "construct deviceId failed");
            return Optional.empty();
        }

        String offhopIdHash = jsonObject.optString("UDID");

        JSONObject jsonObject2;
        try {
            jsonObject2 = new JSONObject(deviceInfo.reservedInfo);
        } catch (JSONException e) {
            sLog.e("HiSight-LegacyDiscovery", "construct reservedInfo failed");
            return Optional.empty();
        }
        String ip = jsonObject2.optString("wifiIpAddr");
        String capabilityStr = jsonObject2.optString("serviceData", "32");

        int capability;
        try {
            capability = Integer.parseInt(capabilityStr);
        } catch (NumberFormatException e) {
            sLog.e("HiSight-LegacyDiscovery", "capability format exception and set HW_CAST_MIRROR capability");
            capability = 32;
        }

        // The local address comes from UtilTools.getWifiIpAddress and the remote one from
        // reservedInfo. The subtype is copied unchanged from the Emcom device type.
        HiSightDevice hiSightDevice = new HiSightDevice(deviceInfo.deviceName, offhopIdHash,
                7,
                UtilTools.getWifiIpAddress(mContext), mPid);
        hiSightDevice.setRemoteIpAddress(ip);
        hiSightDevice.setDeviceSubtype(deviceInfo.deviceType);

        hiSightDevice.setCapability(capability);

        return Optional.of(hiSightDevice);
    }

}
