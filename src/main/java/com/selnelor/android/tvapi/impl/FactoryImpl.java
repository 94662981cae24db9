package com.selnelor.android.tvapi.impl;

import com.selnelor.android.tvapi.Factory;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.util.LogUtils;

import java.util.ArrayList;

public class FactoryImpl extends Factory
{
    /**
     * volatile plus a second null check under the class lock keep creation to a single instance.
     */
    private static volatile FactoryImpl instance = null;

    private FactoryImpl()
    {
        new ArrayList();
        // Calling getInstance first makes sure HitvManager and its native library exist before
        // this singleton.
        long nativeContext = HitvManager.getInstance().getNativeContext();
    }

    public static FactoryImpl getInstance()
    {
        if (null == instance)
        {
            synchronized (FactoryImpl.class)
            {
                if (null == instance)
                {
                    instance = new FactoryImpl();
                }
            }
        }
        LogUtils.debug("HiMW_FactoryImpl", "FactoryImpl  :" + instance);
        return instance;
    }
}
