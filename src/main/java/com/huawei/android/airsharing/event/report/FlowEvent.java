/*
 * Stores five integers describing the latest flow event in one shared instance and reports them
 * with the current Wi-Fi figures nested inside. setFlowInfo overwrites all fields at once, and
 * reset sets them back to 0.
 */
package com.huawei.android.airsharing.event.report;

import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.stats.report.ReportEvent;
import com.huawei.android.app.HiEventEx;

public final class FlowEvent extends ReportEvent {
    private static FlowEvent instance = null;

    private int mEventType = 0;
    private int protocolType = 0;
    private int flowType = 0;
    private int flowInfo = 0;
    private int extFlowInfo = 0;

    private FlowEvent() {
    }

    public static synchronized FlowEvent getInstance() {
        if (instance == null) {
            instance = new FlowEvent();
        }
        return instance;
    }

    public void setFlowInfo(int eventType, int protocolType, int flowType, int flowInfo, int extFlowInfo) {
        this.mEventType = eventType;
        this.protocolType = protocolType;
        this.flowType = flowType;
        this.flowInfo = flowInfo;
        this.extFlowInfo = extFlowInfo;
    }

    @Override
    public HiEventEx toHiEvent() {
        // The WIFIINFO entry is whatever DftManager returns for id 950005007, the id WifiInfoEvent
        // builds its event with, fetched at the moment this event is built.
        return new HiEventEx(950005014)
            .putInt("EVENTTYPE", mEventType)
            .putInt("PROTOCOLTYPE", protocolType)
            .putInt("FLOWTYPE", flowType)
            .putInt("FLOWINFO", flowInfo)
            .putInt("EXTFLOWINFO", extFlowInfo)
            .putHiEvent("WIFIINFO",
                DftManager.getInstance().getHiEvent(950005007));
    }

    @Override
    public void reset() {
        mEventType = 0;
        protocolType = 0;
        flowType = 0;
        flowInfo = 0;
        extFlowInfo = 0;
    }
}
