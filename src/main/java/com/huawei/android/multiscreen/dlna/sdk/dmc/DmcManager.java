package com.huawei.android.multiscreen.dlna.sdk.dmc;

import com.huawei.android.multiscreen.dlna.sdk.jni.DlnaUniswitch;
import com.huawei.android.multiscreen.dlna.sdk.util.DIDLiteHeaderManager;
import com.huawei.android.multiscreen.dlna.sdk.util.DebugLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the remote devices that the native stack finds, by device id, and tells the device
 * listeners when one comes up or goes down.
 */
public class DmcManager implements IDmcManager
{
    private static final String TAG = "DmcManager";

    private final Map<Integer, IRemoteDevice> deviceMap = new LinkedHashMap<Integer, IRemoteDevice>();

    private final List<DeviceChangedListener> deviceListenerList = new ArrayList<DeviceChangedListener>();

    private final List<HuaweiIdChangedListener> huaweiIdListenerList = new ArrayList<HuaweiIdChangedListener>();

    @Override
    public void searchDevice()
    {
        // The stack answers at once; the devices it finds arrive later through onDeviceUp.
        int ret = DlnaUniswitch.getInstance().dlnaApiDmcSearchDevice();
        DebugLog.d(TAG, "searchDevice ret = " + ret);
    }

    @Override
    public IRemoteDevice getDeviceById(int deviceId)
    {
        synchronized (deviceMap)
        {
            return deviceMap.get(deviceId);
        }
    }

    @Override
    public List getRemoteDmrDeviceList()
    {
        return getDeviceList(IRemoteDmrDevice.class);
    }

    @Override
    public List getRemoteDmsDeviceList()
    {
        return getDeviceList(IRemoteDmsDevice.class);
    }

    @Override
    public void addDeviceListener(DeviceChangedListener listener)
    {
        synchronized (deviceListenerList)
        {
            if (listener != null && !deviceListenerList.contains(listener))
            {
                deviceListenerList.add(listener);
            }
        }
    }

    @Override
    public void removeDeviceListener(DeviceChangedListener listener)
    {
        synchronized (deviceListenerList)
        {
            deviceListenerList.remove(listener);
        }
    }

    @Override
    public void addHuaweiIdListener(HuaweiIdChangedListener listener)
    {
        synchronized (huaweiIdListenerList)
        {
            huaweiIdListenerList.add(listener);
        }
    }

    @Override
    public void removeHuaweiIdListener(HuaweiIdChangedListener listener)
    {
        synchronized (huaweiIdListenerList)
        {
            huaweiIdListenerList.remove(listener);
        }
    }

    /**
     * Called by the native stack when a device answers a search or announces itself. A device
     * whose id is already known replaces the old entry.
     */
    public void onDeviceUp(IRemoteDevice device)
    {
        DebugLog.d(TAG, "onDeviceUp " + device);
        synchronized (deviceMap)
        {
            deviceMap.put(device.getDeviceId(), device);
        }
        for (DeviceChangedListener listener : getDeviceListeners())
        {
            listener.onDeviceUp(device);
        }
    }

    /**
     * Called by the native stack when a device says goodbye or stops answering. An unknown id is
     * ignored.
     */
    public void onDeviceDown(int deviceId)
    {
        IRemoteDevice device;
        synchronized (deviceMap)
        {
            device = deviceMap.remove(deviceId);
        }
        if (device == null)
        {
            return;
        }
        DebugLog.d(TAG, "onDeviceDown " + device);
        releaseDevice(deviceId);
        for (DeviceChangedListener listener : getDeviceListeners())
        {
            listener.onDeviceDown(device);
        }
    }

    /**
     * Forgets every device without telling the listeners; DlnaManager calls it after the stack
     * stopped.
     */
    public void clearAllDevice()
    {
        synchronized (deviceMap)
        {
            for (Integer deviceId : deviceMap.keySet())
            {
                releaseDevice(deviceId);
            }
            deviceMap.clear();
        }
    }

    private static void releaseDevice(int deviceId)
    {
        DmcListenerManager.getInstance().removeVolumeChangedListener(deviceId);
        DIDLiteHeaderManager.getInstance().removeDeviceDIDLLiteHeader(deviceId);
    }

    private List<DeviceChangedListener> getDeviceListeners()
    {
        synchronized (deviceListenerList)
        {
            return new ArrayList<DeviceChangedListener>(deviceListenerList);
        }
    }

    private List<IRemoteDevice> getDeviceList(Class<? extends IRemoteDevice> type)
    {
        List<IRemoteDevice> list = new ArrayList<IRemoteDevice>();
        synchronized (deviceMap)
        {
            for (IRemoteDevice device : deviceMap.values())
            {
                if (type.isInstance(device))
                {
                    list.add(device);
                }
            }
        }
        return list;
    }
}
