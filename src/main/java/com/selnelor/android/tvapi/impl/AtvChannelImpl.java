package com.selnelor.android.tvapi.impl;

import com.selnelor.android.tvapi.AtvChannel;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.util.LogUtils;

public class AtvChannelImpl extends AtvChannel
{
    /**
     * volatile, together with the second null check under the class lock, ensures only one
     * instance is ever published.
     */
    private static volatile AtvChannelImpl instance = null;

    private AtvChannelImpl()
    {
        // Calling getInstance first makes sure HitvManager, and with it the native library,
        // exists.
        long nativeContext = HitvManager.getInstance().getNativeContext();
    }

    public static AtvChannelImpl getInstance()
    {
        if (null == instance)
        {
            synchronized (AtvChannelImpl.class)
            {
                if (null == instance)
                {
                    instance = new AtvChannelImpl();
                }
            }
        }
        LogUtils.debug("HiMW_AtvChannelImpl", "AtvChannelImpl  :" + instance);
        return instance;
    }
}
