/*
 * Keeps a lazily created process-wide singleton that reports casting status to one registered
 * listener. startDiscovery, when Utils.IS_WELINK_CAST is on and a listener is set, classifies the
 * device as INVALID, CONNECTED or DISCONNECTED and pushes that status to the listener.
 * isConnectedExtDisplay asks platform classes, through reflection, whether an external display is
 * connected for a fixed package.
 */
package com.huawei.android.airsharing.welink;

import android.content.Context;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;

import java.lang.reflect.InvocationTargetException;

public final class HwWelinkManager {
    private static HwWelinkManager instance = null;
    private static final Object lock = new Object();
    private static Logger sLog = Logger.getInstance();
    private Context mContext;
    private WeLinkStatusListener statusListener;

    /**
     * The method and the block both lock the class, so concurrent first calls still create only
     * one instance.
     */
    public static synchronized HwWelinkManager getInstance() {
        HwWelinkManager hwWelinkManager;
        synchronized (HwWelinkManager.class) {
            if (instance == null) {
                instance = new HwWelinkManager();
            }
            hwWelinkManager = instance;
        }
        return hwWelinkManager;
    }

    /**
     * startDiscovery hands this context to the Utils checks.
     */
    public final void init(Context context) {
        this.mContext = context;
    }

    public final void startDiscovery() {
        // Holding lock stops setStatusListener from swapping the listener between the null check
        // and the callback; the callback also runs under this lock.
        synchronized (lock) {
            if (Utils.IS_WELINK_CAST && this.statusListener!=null) {
                sLog.d("HwWelinkManager", "startDiscoveryWeLink in");
                // INVALID wins when either Utils check fails; only then is the external display
                // queried, giving CONNECTED on true and DISCONNECTED otherwise.
                if (!Utils.isWorksInstalled(this.mContext) || !Utils.isEmployeeWifi(this.mContext)) {
                    this.statusListener.onDevStatusChanged(EWeLinkDevStatus.INVALID);
                } else if (HwWelinkManager.isConnectedExtDisplay()) {
                    this.statusListener.onDevStatusChanged(EWeLinkDevStatus.CONNECTED);
                } else {
                    this.statusListener.onDevStatusChanged(EWeLinkDevStatus.DISCONNECTED);
                }
            }
        }
    }

    /**
     * Only logs; no state is changed.
     */
    public static void stopDiscovery() {
        sLog.d("HwWelinkManager", "stopDiscoveryWeLink in");
    }

    public static boolean isConnectedExtDisplay() {
        boolean isConnected = false;
        if (Utils.IS_WELINK_CAST) {
            try {
                // Any failed class lookup, method lookup or invocation is logged by type and
                // leaves the result false.
                Object getHwPCManager = Class.forName("android.util.HwPCUtils").getMethod("getHwPCManager", new Class[0]).invoke(null, new Object[0]);
                if (getHwPCManager != null) {
                    Object isConnectExtDisplayFromPkg = Class.forName("android.pc.IHwPCManager").getMethod("isConnectExtDisplayFromPkg", new Class[]{String.class}).invoke(getHwPCManager, new Object[]{"com.huawei.works"});
                    // A null or non-Boolean return also leaves false.
                    if (isConnectExtDisplayFromPkg instanceof Boolean) {
                        isConnected = ((Boolean) isConnectExtDisplayFromPkg).booleanValue();
                    }
                }
            } catch (IllegalArgumentException ignore) {
                sLog.e("HwWelinkManager", "IllegalArgumentException");
            } catch (InvocationTargetException ignore) {
                sLog.e("HwWelinkManager", "InvocationTargetException");
            } catch (ClassNotFoundException ignore) {
                sLog.e("HwWelinkManager", "ClassNotFoundException");
            } catch (NoSuchMethodException ignore) {
                sLog.e("HwWelinkManager", "NoSuchMethodException");
            } catch (IllegalAccessException ignore) {
                sLog.e("HwWelinkManager", "IllegalAccessException");
            }
        }
        return isConnected;
    }

    public final void setStatusListener(WeLinkStatusListener listener) {
        synchronized (lock) {
            this.statusListener = listener;
        }
    }

    public enum EWeLinkDevStatus {

        INVALID(0),
        DISCONNECTED(1),
        CONNECTED(2),
        ADD(3),
        REMOVE(4);
        /**
         * Numeric code from 0 for INVALID to 4 for REMOVE; startDiscovery only reports the first
         * three statuses.
         */
        private int value;

        private EWeLinkDevStatus(int value) {
            this.value = value;
        }
    }
}
