/*
 * Lets a caller ask a system multipath engine service, reached over Binder by service name, to
 * enable or disable a multipath policy for a package, or to report whether multipath is supported.
 * Each public method follows the same order: it checks the package name and the access method and
 * API name, looks up the service, validates any JSON parameters locally, and only then makes the
 * remote call. The JSON validators return an error text, or a finish marker or null on success,
 * and validateParam turns these into one marker the callers compare against. The class has no
 * fields, so instances share no state.
 */
package com.huawei.multipath;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.android.os.ServiceManagerEx;
import com.huawei.systemserver.networkengine.IMultipathEngine;
import com.huawei.systemserver.networkengine.MultipathEngineStub;
import com.huawei.systemserver.networkengine.MultipathPolicy;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client-side access to the HiMPEngineService multipath engine.
 */
public final class MultipathEngineManager {
    /**
     * Instances are made only through create; since the class holds no state, any instance behaves
     * the same.
     */
    private MultipathEngineManager() {}

    /**
     * Creates a new instance.
     *
     * @return Constructed MultipathEngineManager
     */
    public static MultipathEngineManager create() {
        return new MultipathEngineManager();
    }

    /**
     * The service is looked up again on every call and never cached, so a restarted service is
     * picked up by the next call. Returns null when the binder is absent or cannot be converted,
     * and callers map that to -1.
     */
    private static IMultipathEngine getEngineService() {
        IBinder binder = ServiceManagerEx.getService("HiMPEngineService");
        if (binder == null) {
            Log.e("HiMPEngineManagerMP", "get service failed.");
            return null;
        }
        IMultipathEngine service = MultipathEngineStub.asInterface(binder);
        if (service == null) {
            Log.e("HiMPEngineManagerMP", "getService() is null.");
        }
        return service;
    }

    /**
     * Enable the multipath policy.
     *
     * @param packId          the packageId
     * @param multipathparam  the flow scale parameters as JSON
     * @param netIpId         the multipath policy parameters as JSON
     * @param multipathParam  the policy object; when non-null the system must support it
     * @param accessMethod    the access method
     * @param apiName         the api name
     *
     * @return the result
     */
    public final int enableMultipathPolicy(String packId, String multipathparam, String netIpId,
        MultipathPolicy multipathParam, String accessMethod, String apiName) {
        // Format checks run before the service lookup, so a bad package or access name returns -2
        // even when the service is down.
        if (!isValidPackageName(packId) || !checkAccessFormat(accessMethod, apiName)) {
            Log.e("HiMPEngineManagerMP", "enableMultipathPolicy: Format error");
            return -2;
        }
        IMultipathEngine service = getEngineService();
        if (service == null) {
            return -1;
        }
        // netIpId is validated with type 1, the policy checks, and multipathparam with type 2, the
        // flow scale checks. The first failing check ends the call with -2, and its message is
        // logged.
        String errorPrefix = validateParam(netIpId, 1);
        if (!"paramCheckFinish".equals(errorPrefix)) {
            Log.e("HiMPEngineManagerMP", "enableMultipathPolicy: " + errorPrefix + ", sdk return -2");
            return -2;
        }
        errorPrefix = validateParam(multipathparam, 2);
        if (!"paramCheckFinish".equals(errorPrefix)) {
            Log.e("HiMPEngineManagerMP", "enableMultipathPolicy: " + errorPrefix + ", sdk return -2");
            return -2;
        }
        // The compatibility probe is an extra Binder transaction, made only when a policy object
        // is passed. An incompatible system gives -3, the same code as a failed remote call.
        if (multipathParam != null && !checkSystemCompatible()) {
            return -3;
        }
        try {
            return service.enableMultipathPolicy(packId, multipathparam, netIpId, multipathParam,
                accessMethod, apiName);
        } catch (RemoteException e) {
            Log.e("HiMPEngineManagerMP", "enableMultipathPolicy RemoteException");
            return -3;
        }
    }

    /**
     * Disable the multipath policy.
     *
     * @param packId         the packageId
     * @param multipathparam the flow scale parameters as JSON
     * @param accessMethod   the access method
     * @param apiName        the api name
     *
     * @return the result
     */
    public final int disableMultipathPolicy(String packId, String multipathparam, String accessMethod,
        String apiName) {
        // The return codes match enableMultipathPolicy: -2 for bad input, -1 when the service is
        // missing, -3 on RemoteException.
        if (!isValidPackageName(packId) || !checkAccessFormat(accessMethod, apiName)) {
            Log.e("HiMPEngineManagerMP", "disableMultipathPolicy: Format error: packageName");
            return -2;
        }
        IMultipathEngine service = getEngineService();
        if (service == null) {
            return -1;
        }
        // Only the flow scale JSON is checked here, because disabling takes no policy JSON.
        String errorPrefix = validateParam(multipathparam, 2);
        if (!"paramCheckFinish".equals(errorPrefix)) {
            Log.e("HiMPEngineManagerMP", "disableMultipathPolicy: " + errorPrefix);
            return -2;
        }
        try {
            return service.disableMultipathPolicy(packId, multipathparam, accessMethod, apiName);
        } catch (RemoteException e) {
            Log.e("HiMPEngineManagerMP", "disableMultipathPolicy RemoteException: " + e);
            return -3;
        }
    }

    /**
     * Get the multipathSupported.
     *
     * @param packId       the packageId
     * @param accessMethod the access method
     * @param apiName      the api name
     *
     * @return the result
     */
    public final int getMultipathSupported(String packId, String accessMethod, String apiName) {
        // No JSON parameters are involved, so after the name checks the call goes straight to the
        // service.
        if (!isValidPackageName(packId) || !checkAccessFormat(accessMethod, apiName)) {
            Log.e("HiMPEngineManagerMP", "getMultipathSupported: Format error");
            return -2;
        }
        IMultipathEngine service = getEngineService();
        if (service == null) {
            return -1;
        }
        try {
            return service.getMultipathSupported(packId, accessMethod, apiName);
        } catch (RemoteException e) {
            Log.e("HiMPEngineManagerMP", "getMultipathSupported RemoteException");
            return -3;
        }
    }

    // Probes the engine service with transaction 14; a handled transaction means the system is compatible.
    private static boolean checkSystemCompatible() {
        // Both parcels are obtained before the try block, so the finally block can recycle them on
        // every exit path, including the early return when the binder is null.
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        boolean compatible = false;
        try {
            IBinder binder = ServiceManagerEx.getService("HiMPEngineService");
            if (binder == null) {
                Log.e("HiMPEngineManagerMP", "get service failed.");
                return false;
            }
            // The interface token is written so the service side can check which interface the
            // caller is using before it handles transaction 14.
            data.writeInterfaceToken("com.huawei.systemserver.networkengine.IHiMPEngineManager");
            // Only the boolean result of transact is used, and the reply parcel is never read. A
            // false result means the service did not handle transaction 14.
            boolean result = binder.transact(14, data, reply, 0);
            if (result) {
                compatible = true;
            }
            if (!compatible) {
                Log.e("HiMPEngineManagerMP", "enableMultipathPolicy: system incompatible.");
            }
            return compatible;
        } catch (RemoteException e) {
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Each dot-separated segment must start with one or more letters and may continue with
     * letters, digits or underscores. For example, "com.example.app1" passes, while "1abc",
     * "com..x", "com." and "" fail.
     */
    private static boolean isValidPackageName(String pkg) {
        return pkg != null && pkg.matches("^[a-zA-Z]+[0-9a-zA-Z_]*(\\.[a-zA-Z]+[0-9a-zA-Z_]*)*$");
    }

    /**
     * This is the shared access check for all public methods. It logs once, whichever of the two
     * values failed.
     */
    private boolean checkAccessFormat(String method, String api) {
        if (isValidIdentifier(method) && isValidIdentifier(api)) {
            return true;
        }
        Log.e("HiMPEngineManagerMP", "Bad method to access API!");
        return false;
    }

    /**
     * Allows 1 to 16 characters from letters, digits and underscore. A 17-character value, an
     * empty string or null fails.
     */
    private static boolean isValidIdentifier(String str) {
        return str != null && str.matches("^[a-zA-Z0-9_]{1,16}$");
    }

    /**
     * Checks one entry of the app list; returns "paramCheckFinish" when it is valid.
     */
    private String checkAppEntry(JSONObject appEntry) {
        // A null entry comes from JSONObject.getJSONObject only if it returned null. An element
        // that is not an object makes it throw, and checkAppListParam reports that.
        if (appEntry == null) {
            return "Format error: \"multipath_app_list\"";
        }
        if (!appEntry.has("multipath_app_pkgname")) {
            return "No value for \"multipath_app_pkgname\"";
        }
        try {
            if (!isValidPackageName(appEntry.getString("multipath_app_pkgname"))) {
                return "Illegal \"multipath_app_pkgname\"";
            }
        } catch (JSONException e) {
            return "Format error: \"multipath_app_pkgname\"";
        }
        if (!appEntry.has("multipath_app_switch")) {
            return "No value for \"multipath_app_switch\"";
        }
        try {
            // getInt throws when the value cannot be read as an int, which gives the format error
            // below. Values outside 0 to 3 get the "Illegal" message instead.
            switch (appEntry.getInt("multipath_app_switch")) {
                case 0:
                case 1:
                case 2:
                case 3:
                    break;
                default:
                    return "Illegal \"multipath_app_switch\"";
            }
        } catch (JSONException e) {
            return "Format error: \"multipath_app_switch\"";
        }
        if (!appEntry.has("multipath_switch_time")) {
            return "No value for \"multipath_switch_time\"";
        }
        String switchTime;
        try {
            switchTime = appEntry.getString("multipath_switch_time");
        } catch (JSONException e) {
            return "Format error: \"multipath_switch_time\"";
        }
        try {
            // A new SimpleDateFormat is built for each call, using the default locale and lenient
            // parsing. Only a ParseException rejects the value, and the parsed date itself is
            // discarded.
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(switchTime);
        } catch (ParseException e) {
            return "Format error: \"multipath_switch_time\"";
        }
        return "paramCheckFinish";
    }

    /**
     * Checks the app list parameters; returns "paramCheckFinish" when they are valid.
     */
    private String checkAppListParam(String param) {
        // Unlike the policy and flow scale checkers, this one returns the finish marker rather
        // than null on success, so validateParam returns its result directly in either case.
        if (param == null) {
            return "Format error: \"appListParamJson\"";
        }
        JSONObject appListParam;
        try {
            appListParam = new JSONObject(param);
        } catch (JSONException e) {
            return "Format error: \"appListParamJson\"";
        }
        if (!appListParam.has("multipath_user_id")) {
            return "No value for \"multipath_user_id\"";
        }
        try {
            String user = appListParam.getString("multipath_user_id");
            if (user == null) {
                return "Format error: \"multipath_user_id\"";
            }
            // The user id must start with a letter. After that, letters, digits and the listed
            // punctuation are allowed. For example, "user_1@x" passes and "1user" fails.
            if (!user.matches("^[a-zA-Z]+[0-9a-zA-Z@#$%&\\*()\\[\\]<>?_\\.]*$")) {
                return "Format error: \"multipath_user_id\"";
            }
        } catch (JSONException e) {
            return "Format error: \"multipath_user_id\"";
        }
        // The app list is optional, and an empty array passes. The loop stops at the first entry
        // that fails and returns that entry's error.
        if (appListParam.has("multipath_app_list")) {
            try {
                JSONArray appList = appListParam.getJSONArray("multipath_app_list");
                for (int index = 0; index < appList.length(); index++) {
                    String result = checkAppEntry(appList.getJSONObject(index));
                    if (!"paramCheckFinish".equals(result)) {
                        return result;
                    }
                }
            } catch (JSONException e) {
                return "Format error: \"multipath_app_list\"";
            }
        }
        return "paramCheckFinish";
    }

    /**
     * Checks the policy parameters; returns null when they are valid.
     */
    private String checkPolicyParam(String param) {
        if (param == null) {
            return "Format error: \"multipathparam\"";
        }
        JSONObject polcyParam;
        try {
            polcyParam = new JSONObject(param);
        } catch (JSONException e) {
            return "Format error: \"multipathparam\"";
        }
        // multipath_policy_type is required and must be 1, 2 or 3. The check order is fixed, so
        // the first problem found is the one reported.
        if (!polcyParam.has("multipath_policy_type")) {
            return "No value for \"multipath_policy_type\"";
        }
        int policyType;
        try {
            policyType = polcyParam.getInt("multipath_policy_type");
        } catch (JSONException e) {
            return "Format error: \"multipath_policy_type\"";
        }
        switch (policyType) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                return "Illegal \"multipath_policy_type\": " + policyType;
        }
        // multipath_scenario_flag may be missing, but when it is present it must be 0, 1 or 2.
        if (polcyParam.has("multipath_scenario_flag")) {
            int scenarioFlag;
            try {
                scenarioFlag = polcyParam.getInt("multipath_scenario_flag");
            } catch (JSONException e) {
                return "Format error: \"multipath_scenario_flag\"";
            }
            switch (scenarioFlag) {
                case 0:
                case 1:
                case 2:
                    break;
                default:
                    return "Illegal \"multipath_scenario_flag\": " + scenarioFlag;
            }
        }
        // RTT and bandwidth are optional, and each is only checked to be a non-negative int. A
        // missing key passes.
        String error = checkNonNegativeInt(polcyParam, "multipath_param_rtt");
        if (error != null) {
            return error;
        }
        return checkNonNegativeInt(polcyParam, "multipath_param_bandwidth");
    }

    /**
     * Checks the flow scale parameters; returns null when they are valid.
     */
    private String checkFlowScaleParam(JSONObject flowScaleParam) {
        // The caller has already parsed a non-null JSON object, so this method starts by checking
        // the keys. The scale must be 1 to 4 and the type 1 to 3.
        if (!flowScaleParam.has("multipath_flow_scale")) {
            return "No value for \"multipath_flow_scale\"";
        }
        int flowScale;
        try {
            flowScale = flowScaleParam.getInt("multipath_flow_scale");
        } catch (JSONException e) {
            return "Format error: \"multipath_flow_scale\"";
        }
        switch (flowScale) {
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                return "Illegal \"multipath_flow_scale\": " + flowScale;
        }
        if (!flowScaleParam.has("multipath_flow_type")) {
            return "No value for \"multipath_flow_type\"";
        }
        int flowScaleType;
        try {
            flowScaleType = flowScaleParam.getInt("multipath_flow_type");
        } catch (JSONException e) {
            return "Format error: \"multipath_flow_type\"";
        }
        switch (flowScaleType) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                return "Illegal \"multipath_flow_type\": " + flowScaleType;
        }
        // Only scale 2 requires an address and port. For example, scale 2 with type 1 goes on to
        // the IP checks, while scale 1 with type 3 skips them.
        if (flowScale == 2) {
            String ipError = checkIpAddressAndPort(flowScaleParam, flowScaleType);
            if (ipError != null) {
                return ipError;
            }
        }
        // Carrier, deploy type and group are optional non-negative ints, checked in this order.
        String error = checkNonNegativeInt(flowScaleParam, "multipath_ip_carrier");
        if (error != null) {
            return error;
        }
        error = checkNonNegativeInt(flowScaleParam, "multipath_ip_deploytype");
        if (error != null) {
            return error;
        }
        return checkNonNegativeInt(flowScaleParam, "multipath_ip_group");
    }

    /**
     * Checks the IP address and port entries; returns null when they are valid.
     */
    private static String checkIpAddressAndPort(JSONObject flowScaleParam, int flowScaleType) {
        // Type 3 is rejected before the address is looked at, so with scale 2 it fails even when a
        // valid address and port are given.
        if (flowScaleType == 3) {
            return "Illegal for \"multipath_flow_scale\": MP_ENABLETYPE_IPPORT and \"multipath_flow_type\": MP_PROTOCOLTYPE_TCPUDP";
        }
        if (!flowScaleParam.has("multipath_ip_address")) {
            return "No value for \"multipath_ip_address\"";
        }
        String address;
        try {
            address = flowScaleParam.getString("multipath_ip_address");
        } catch (JSONException e) {
            return "Format error: \"multipath_ip_address\"";
        }
        if (!address.matches("^((2[0-4]\\d|25[0-5]|[1-9]?\\d|1\\d{2})\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)$")) {
            return "Illegal \"multipath_ip_address\"";
        }
        if (!flowScaleParam.has("multipath_ip_port")) {
            return "No value for \"multipath_ip_port\"";
        }
        String port;
        try {
            port = flowScaleParam.getString("multipath_ip_port");
        } catch (JSONException e) {
            return "Format error: \"multipath_ip_port\"";
        }
        // Accepts a comma-separated list of single ports or colon ranges, such as "80,8000:8080".
        // Only the shape is checked, not the numeric bounds, so "99999" also matches.
        if (!port.matches("^((\\d+)|(\\d+:\\d+))((,(\\d+))|(,(\\d+:\\d+)))*$")) {
            return "Illegal \"multipath_ip_port\"";
        }
        return null;
    }

    /**
     * Checks that an optional integer entry is not negative; returns null when it is valid.
     */
    private static String checkNonNegativeInt(JSONObject param, String key) {
        // A missing key counts as valid. Zero is allowed, and for example -1 gives "Illegal key:
        // -1".
        if (param.has(key)) {
            int value;
            try {
                value = param.getInt(key);
            } catch (JSONException e) {
                return "Format error: " + key;
            }
            if (value < 0) {
                return "Illegal " + key + ": " + value;
            }
        }
        return null;
    }

    /**
     * Validates a parameter of the given type (1 policy, 2 flow scale, 3 app list);
     * returns "paramCheckFinish" when no error was found.
     */
    private String validateParam(String param, int paramType) {
        String errorMsg;
        // Type 1 passes the raw string, because checkPolicyParam does its own null check and
        // parsing. Type 2 is parsed here, because checkFlowScaleParam expects a JSONObject.
        switch (paramType) {
            case 1:
                errorMsg = checkPolicyParam(param);
                if (errorMsg != null) {
                    return errorMsg;
                }
                break;
            case 2: {
                if (param == null) {
                    return "Format error: \"flowScaleParamJson\"";
                }
                JSONObject flowScaleParam;
                try {
                    flowScaleParam = new JSONObject(param);
                } catch (JSONException e) {
                    return "Format error: \"flowScaleParamJson\"";
                }
                errorMsg = checkFlowScaleParam(flowScaleParam);
                if (errorMsg != null) {
                    return errorMsg;
                }
                break;
            }
            case 3:
                errorMsg = checkAppListParam(param);
                if (errorMsg != null) {
                    return errorMsg;
                }
                break;
            // Any other type number does no checking and falls through to the finish marker, so an
            // unknown type always counts as valid.
            default:
                break;
        }
        // Callers compare against this exact string, so every checker's success value ends up here
        // as the marker and never as an error.
        return "paramCheckFinish";
    }
}
