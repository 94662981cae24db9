/*
 * Asks PowerKit for a resource-use grant for this package and later releases it. Both calls pass
 * the same package name and resource mask 65535, so unapplyResourceUse releases what
 * applyResourceUse requested. A missing PowerKit instance, a RemoteException or a
 * SecurityException is logged and gives false.
 */
package com.huawei.android.airsharing.power;

import android.content.Context;
import android.os.RemoteException;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.pgmng.plug.PowerKit;

public final class PowerKitUtil {

    private static final Logger sLog = Logger.getInstance();

    /**
     * Taken once from the PowerKit singleton in the constructor; both methods check it for null
     * before use.
     */
    private PowerKit powerKit;

    private Context mContext;

    public PowerKitUtil(Context context) {
        mContext = context;
        powerKit = PowerKit.getInstance();
    }

    public final boolean applyResourceUse() {
        boolean res = false;
        try {
            if (powerKit != null) {
                // Duration is 30 * 60 * 1000 = 1,800,000 ms, that is, 30 minutes.
                res = powerKit.applyForResourceUse(mContext,
                        "com.huawei.android.airsharing",
                        65535,
                        30 * 60 * 1000L,
                        "user-multiCastScreen_airsharing");
            } else {
                sLog.d("HuaweiPowerKitUtil", "pgsdk is null");
            }
            // The result is logged in every non-throwing case, including false when PowerKit is
            // null.
            sLog.d("HuaweiPowerKitUtil", "applyForResourceUse, res=" + res);
        } catch (RemoteException e) {
            sLog.e("HuaweiPowerKitUtil", "applyForResourceUse calling powerkit api RemoteException");
        } catch (SecurityException e) {
            sLog.e("HuaweiPowerKitUtil", "applyForResourceUse calling powerkit api SecurityException");
        }
        return res;
    }

    public final boolean unapplyResourceUse() {
        boolean res = false;
        try {
            if (powerKit != null) {
                // Same package and mask as the apply call, with no duration.
                res = powerKit.unapplyForResourceUse(mContext,
                        "com.huawei.android.airsharing",
                        65535);
            } else {
                sLog.d("HuaweiPowerKitUtil", "pgsdk is null");
            }
            sLog.d("HuaweiPowerKitUtil", "unapplyForResourceUse, res=" + res);
        } catch (RemoteException e) {
            sLog.e("HuaweiPowerKitUtil", "unapplyForResourceUse calling powerkit api RemoteException");
        } catch (SecurityException e) {
            sLog.e("HuaweiPowerKitUtil", "unapplyForResourceUse calling powerkit api SecurityException");
        }
        return res;
    }
}
