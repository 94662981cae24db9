package com.selnelor.android.tvapi.impl;

import com.selnelor.android.tvapi.CusEx;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.util.LogUtils;

public class CusExImpl extends CusEx
{
    /**
     * volatile plus a second null check under the class lock keep creation to a single instance.
     */
    private static volatile CusExImpl instance = null;

    private CusExImpl()
    {
        // Calling getInstance first makes sure HitvManager and its native library exist.
        long nativeContext = HitvManager.getInstance().getNativeContext();
    }

    public static CusExImpl getInstance()
    {
        if (null == instance)
        {
            synchronized (CusExImpl.class)
            {
                if (null == instance)
                {
                    instance = new CusExImpl();
                }
            }
        }
        LogUtils.debug("HiMW_CusExImpl", "CusExImpl  :" + instance);
        return instance;
    }
}
