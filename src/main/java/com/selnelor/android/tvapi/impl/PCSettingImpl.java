package com.selnelor.android.tvapi.impl;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.PCSetting;
import com.selnelor.android.tvapi.util.LogUtils;

public class PCSettingImpl extends PCSetting
{
    /**
     * volatile plus a second null check under the class lock keep creation to a single instance.
     */
    private static volatile PCSettingImpl instance = null;

    private PCSettingImpl()
    {
        // Calling getInstance first makes sure HitvManager and its native library exist.
        long nativeContext = HitvManager.getInstance().getNativeContext();
    }

    public static PCSettingImpl getInstance()
    {
        if (null == instance)
        {
            synchronized (PCSettingImpl.class)
            {
                if (null == instance)
                {
                    instance = new PCSettingImpl();
                }
            }
        }
        LogUtils.debug("HiMW_PCSettingImpl", "PCSettingImpl  :" + instance);
        return instance;
    }
}
