/*
 * Callback contract through which an RTSP session reports module events, negotiated custom
 * parameters, render readiness, setup, play, pause and trigger requests, errors and teardown. The
 * boolean methods return the implementer's answer to a request.
 */
package com.huawei.android.airsharing.hisight.rtsp;

import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;

public interface RtspSessionCallback {
    void notifyEventChange(int moduleId, int eventId, String moduleData);

    void notifyModuleCustomParamsNegotiation(String controllerParams, String mediaParams);

    void onRenderReady(ParamInfo paramInfo, int readyFlag);

    boolean onSetupRequest(ParamInfo paramInfo, int vtpPort, int status);

    boolean onPlayRequest(ParamInfo paramInfo, int vtpPort);

    void notifyError();

    void onTriggerRequest(int trigger);

    boolean onPauseRequest();

    void tearDown();
}
