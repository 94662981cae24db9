package com.huawei.android.airsharing.player;

import android.os.SystemClock;

/**
 * Waits in the background until the device list's device manager is available, then resumes
 * refreshing.
 *
 */
final class ConnectPollTask implements Runnable
{
    private static final int RECONNECT_MAX_COUNT = 20;

    private static final int RECONNECT_WAIT_INTERVAL = 100;

    private final DeviceListActivity activity;

    /**
     * Polls the device manager up to a fixed number of times.
     */
    @Override
    public final void run()
    {
        // Tries at most 20 times, 100 ms apart, and gives up silently after about 2 seconds. The
        // sleep blocks, so this must not run on the UI thread.
        for (int i = 1; i <= RECONNECT_MAX_COUNT; i++)
        {
            if (activity.business != null && activity.business.deviceManager != null)
            {
                activity.continueRefresh();
                break;
            }
            else
            {
                SystemClock.sleep(RECONNECT_WAIT_INTERVAL);
            }
        }
    }

    ConnectPollTask(DeviceListActivity activity)
    {
        this.activity = activity;
    }
}
