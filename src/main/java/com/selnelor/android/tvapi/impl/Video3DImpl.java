package com.selnelor.android.tvapi.impl;

import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.Video3D;
import com.selnelor.android.tvapi.util.LogUtils;

/**
 * @ingroup HiSysServiceManager
 * @brief The Video3D class provides Java APIs for the video three-dimensional
 *        (3D) service.
 */
public class Video3DImpl extends Video3D {
    /**
     * volatile makes the double-checked locking below work: without it another thread could see a
     * non-null reference to an object whose constructor has not finished.
     */
    private static volatile Video3DImpl mVideo3D = null;

    /**
     * Obtains the unique instance of the <b>Video3DImpl</b> object.
     * 
     * @return Returns the unique<b>Video3DImpl</b> object.
     */
    public static Video3DImpl getInstance() {
        if (mVideo3D == null) {
            synchronized (Video3DImpl.class) {
                if (mVideo3D == null) {
                    mVideo3D = new Video3DImpl();
                }
            }
        }
        LogUtils.debug("HiMW_Video3DImpl", "Video3DImpl  :" + mVideo3D);
        return mVideo3D;
    }

    private Video3DImpl() {
        // The constructor only runs once, inside the synchronized block, so this call happens at
        // most once per process.
        HitvManager.getInstance().getNativeContext();
    }
}
