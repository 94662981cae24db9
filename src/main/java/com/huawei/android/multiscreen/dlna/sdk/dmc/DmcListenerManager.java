/*
 * Routes native volume-change reports to one listener per device id, kept in a map that the add,
 * remove and sync methods share under the map's lock.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc;

import com.huawei.android.multiscreen.dlna.sdk.common.VolumeInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * DMC代理事件管理器
 * 
 */
public class DmcListenerManager
{
    private static DmcListenerManager instance;
    
    /**
     * Holds at most one listener per device id; adding for an id that already has one replaces it.
     */
    private final Map<Integer, VolumeChangedListener> listenerMap = new HashMap<Integer, VolumeChangedListener>();
    
    public static synchronized DmcListenerManager getInstance()
    {
        if (null == instance)
        {
            instance = new DmcListenerManager();
        }
        
        return instance;
    }
    
    private DmcListenerManager()
    {
        
    }

    /**
     * 添加音量监听
     * 
     * @param deviceId
     * @param listener
     */
    public void addVolumeChangedListener(int deviceId, VolumeChangedListener listener)
    {
        synchronized (listenerMap)
        {
            listenerMap.put(deviceId, listener);
        }
    }

    /**
     * 移除音量监听
     * 
     * @param deviceId
     */
    public void removeVolumeChangedListener(int deviceId)
    {
        synchronized (listenerMap)
        {
            listenerMap.remove(deviceId);
        }
    }

    /**
     * DLAN用户处理音量更改时发送的消息
     * 
     * @param deviceId
     * @param event
     * @param instanceId
     * @param volume
     */
    public void dmcSyncVolume(int deviceId, int event, int instanceId, int volume)
    {
        // Reports for ids with no listener are dropped. The listener runs on the caller's thread
        // while the map lock is held, so add and remove calls wait until it returns.
        synchronized (listenerMap)
        {
            if (listenerMap.containsKey(deviceId))
            {
                VolumeInfo volumeInfo = new VolumeInfo();
                // Only the current volume is set on the VolumeInfo handed to the listener.
                volumeInfo.setCurrentVolume(volume);
                listenerMap.get(deviceId).onVolumeChange(volumeInfo);
            }
        }
    }
}
