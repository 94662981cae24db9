package com.selnelor.android.tvapi.impl;

import com.selnelor.android.tvapi.HdmiTx;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.util.LogUtils;

public class HdmiTxImpl extends HdmiTx
{
    /**
     * volatile plus a second null check under the class lock keep creation to a single instance.
     */
    private static volatile HdmiTxImpl instance = null;

    private HdmiTxImpl()
    {
        // Calling getInstance first makes sure HitvManager and its native library exist.
        long nativeContext = HitvManager.getInstance().getNativeContext();
    }

    public static HdmiTxImpl getInstance()
    {
        if (null == instance)
        {
            synchronized (HdmiTxImpl.class)
            {
                if (null == instance)
                {
                    instance = new HdmiTxImpl();
                }
            }
        }
        LogUtils.debug("HiMW_HdmiTxImpl", "HdmiTxImpl  :" + instance);
        return instance;
    }
}
