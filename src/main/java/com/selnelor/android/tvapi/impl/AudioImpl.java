package com.selnelor.android.tvapi.impl;

import com.selnelor.android.tvapi.Audio;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.util.LogUtils;

public class AudioImpl extends Audio
{
    /**
     * volatile, together with the locked second null check, ensures only one instance is ever
     * created and published.
     */
    private static volatile AudioImpl instance = null;

    private AudioImpl()
    {
        // Calling getInstance first makes sure HitvManager and its native library exist.
        long nativeContext = HitvManager.getInstance().getNativeContext();
    }

    public static AudioImpl getInstance()
    {
        if (null == instance)
        {
            synchronized (AudioImpl.class)
            {
                if (null == instance)
                {
                    instance = new AudioImpl();
                }
            }
        }
        LogUtils.debug("HiMW_AudioImpl", "AudioImpl  :" + instance);
        return instance;
    }
}
