package com.selnelor.android.tvapi.impl;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.SourceManager;
import com.selnelor.android.tvapi.util.LogUtils;

public class SourceManagerImpl extends SourceManager
{
    /**
     * volatile plus a second null check under the class lock keep creation to a single instance,
     * even under concurrent calls.
     */
    private static volatile SourceManagerImpl instance = null;

    private SourceManagerImpl()
    {
        // Calling getInstance first makes sure HitvManager and its native library exist.
        long nativeContext = HitvManager.getInstance().getNativeContext();
    }

    public static SourceManagerImpl getInstance()
    {
        if (null == instance)
        {
            synchronized (SourceManagerImpl.class)
            {
                if (null == instance)
                {
                    instance = new SourceManagerImpl();
                }
            }
        }
        LogUtils.debug("HiMW_SourceManagerImpl", "SourceManagerImpl  :" + instance);
        return instance;
    }
}
