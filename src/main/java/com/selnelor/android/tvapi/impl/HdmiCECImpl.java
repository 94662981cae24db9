package com.selnelor.android.tvapi.impl;

import com.selnelor.android.tvapi.HdmiCEC;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.util.LogUtils;

public class HdmiCECImpl extends HdmiCEC
{
    /**
     * volatile plus a second null check under the class lock keep creation to a single instance.
     */
    private static volatile HdmiCECImpl instance = null;

    private HdmiCECImpl()
    {
        // Calling getInstance first makes sure HitvManager and its native library exist.
        long nativeContext = HitvManager.getInstance().getNativeContext();
    }

    public static HdmiCECImpl getInstance()
    {
        if (null == instance)
        {
            synchronized (HdmiCECImpl.class)
            {
                if (null == instance)
                {
                    instance = new HdmiCECImpl();
                }
            }
        }
        LogUtils.debug("HiMW_HdmiCECImpl", "HdmiCECImpl  :" + instance);
        return instance;
    }
}
