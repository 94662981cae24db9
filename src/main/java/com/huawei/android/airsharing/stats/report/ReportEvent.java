package com.huawei.android.airsharing.stats.report;

import com.huawei.android.app.HiEventEx;
import com.huawei.android.app.HiViewEx;

/**
 * Base for reportable events; by default the event uses id 0 and reset() does nothing.
 */
public abstract class ReportEvent implements HiViewEx.Reportable {
    /**
     * The toHiEvent
     * @return HiEventEx the data of object
     */
    public HiEventEx toHiEvent() {
        return new HiEventEx(0);
    }

    public void reset() {
    }
}
