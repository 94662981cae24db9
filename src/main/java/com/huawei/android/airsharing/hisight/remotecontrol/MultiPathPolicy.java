/*
 * Drives MultipathEngineManager for the remote-control flow of a given bundle. initMultiPolicy
 * only queries support. enableMultiPath builds flow-scale parameters tied to an app id, plus a
 * policy JSON, and asks the engine to enable them; disableMultiPath rebuilds the same flow-scale
 * parameters and asks the engine to disable them. An empty bundle name or app id is logged and the
 * engine is not called, and engine return codes are only logged, never returned.
 */
package com.huawei.android.airsharing.hisight.remotecontrol;

import android.text.TextUtils;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.multipath.MultipathEngineManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多路径控制
 *
 */
final class MultiPathPolicy {
    private static final Logger LOG = Logger.getInstance();
    // How this app reaches the multipath engine; the engine takes 1 to 16 letters, digits or '_'.
    private static final String ACCESS_METHOD = "hisight";
    /**
     * Sent together with ACCESS_METHOD on every engine call in this class.
     */
    private static final String API_NAME = "remotecontrol";

    /**
     * One engine handle per MultiPathPolicy, created along with the object.
     */
    private MultipathEngineManager multiPathApi = MultipathEngineManager.create();
    /**
     * Both JSON fields are rebuilt on each enable or disable call, so they hold only the values
     * from the last call.
     */
    private JSONObject mpPolicyParams = null;
    private JSONObject flowScaleParams = null;

    final void initMultiPolicy(String bundleName) {
        if (TextUtils.isEmpty(bundleName)) {
            LOG.error("HiSight-MultiPathPolicy", "ERROR : param is empty");
        } else {
            // The result code is logged, not stored, so later enable or disable calls do not
            // depend on it.
            int queryRet = multiPathApi.getMultipathSupported(bundleName, ACCESS_METHOD, API_NAME);
            LOG.info("HiSight-MultiPathPolicy", "initMultiPolicy retCode : " + queryRet);
        }
    }

    final void enableMultiPath(String bundleName, String appId) {
        if (TextUtils.isEmpty(bundleName) || TextUtils.isEmpty(appId)) {
            LOG.error("HiSight-MultiPathPolicy", "enableMP ERROR : param is empty");
        } else {
            // Must run before flowScaleParams.toString() below, because it replaces the field with
            // a fresh object for this appId.
            setFlowScalePara(appId);
            mpPolicyParams = new JSONObject();
            try {
                mpPolicyParams.put("multipath_policy_type", 2);
            } catch (JSONException e) {
                LOG.error("HiSight-MultiPathPolicy", "setMultiPathPara ERROR " + e.toString());
            }
            int enableRet = multiPathApi.enableMultipathPolicy(bundleName, flowScaleParams.toString(),
                    mpPolicyParams.toString(), null, ACCESS_METHOD, API_NAME);
            // Zero counts as success; any other code is logged as an error.
            if (enableRet != 0) {
                LOG.error("HiSight-MultiPathPolicy", "ERROR : enableMP error " + enableRet);
            } else {
                LOG.info("HiSight-MultiPathPolicy", "enableMP success");
            }
        }
    }

    final void disableMultiPath(String bundleName, String appId) {
        if (TextUtils.isEmpty(bundleName) || TextUtils.isEmpty(appId)) {
            LOG.error("HiSight-MultiPathPolicy", "disableMP ERROR : param is empty");
        } else {
            // Builds the same flow-scale JSON that enableMultiPath builds for this appId; no
            // policy JSON is sent when disabling.
            setFlowScalePara(appId);
            int disableRet = multiPathApi.disableMultipathPolicy(bundleName, flowScaleParams.toString(),
                    ACCESS_METHOD, API_NAME);
            if (disableRet != 0) {
                LOG.error("HiSight-MultiPathPolicy", "ERROR : disableMP error " + disableRet);
            } else {
                LOG.info("HiSight-MultiPathPolicy", "disableMP success");
            }
        }
    }

    private void setFlowScalePara(String appId) {
        flowScaleParams = new JSONObject();
        try {
            flowScaleParams.put("multipath_flow_scale", 3);
            flowScaleParams.put("multipath_flow_type", 1);
            flowScaleParams.put("multipath_app_pid", appId);
        } catch (JSONException e) {
            LOG.error("HiSight-MultiPathPolicy", "setFlowScalePara ERROR " + e.toString());
        }
    }
}
