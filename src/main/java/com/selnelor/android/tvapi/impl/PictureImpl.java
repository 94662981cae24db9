package com.selnelor.android.tvapi.impl;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.Picture;
import com.selnelor.android.tvapi.util.LogUtils;

public class PictureImpl extends Picture
{
    /**
     * volatile plus a second null check under the class lock keep creation to a single instance.
     */
    private static volatile PictureImpl instance = null;

    private PictureImpl()
    {
        // Calling getInstance first makes sure HitvManager and its native library exist.
        long nativeContext = HitvManager.getInstance().getNativeContext();
    }

    public static PictureImpl getInstance()
    {
        if (null == instance)
        {
            synchronized (PictureImpl.class)
            {
                if (null == instance)
                {
                    instance = new PictureImpl();
                }
            }
        }
        LogUtils.debug("HiMW_PictureImpl", "PictureImpl  :" + instance);
        return instance;
    }
}
