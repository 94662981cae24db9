package com.selnelor.android.tvapi.impl;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.SystemSetting;
import com.selnelor.android.tvapi.util.LogUtils;

public class SystemSettingImpl extends SystemSetting
{
    /**
     * volatile plus a second null check under the class lock keep creation to a single instance.
     */
    private static volatile SystemSettingImpl instance = null;

    private SystemSettingImpl()
    {
        long nativeContext = HitvManager.getInstance().getNativeContext();
    }

    public static SystemSettingImpl getInstance()
    {
        if (null == instance)
        {
            synchronized (SystemSettingImpl.class)
            {
                if (null == instance)
                {
                    instance = new SystemSettingImpl();
                }
            }
        }
        LogUtils.debug("HiMW_SystemSettingImpl", "SystemSettingImpl  :" + instance);
        return instance;
    }

    /**
     * Returns the first int of the reply to command 32805. invoke's status is ignored, so a failed
     * call is not reported separately.
     */
    public static int readSettingValue()
    {
        return HitvManager.getInstance().excuteCommandGet(32805);
    }
}
