/*
 * Holds one row of the compatibility table: an SDK version string, a minimum service version
 * string and an integer forced-update flag. Instances are built only through fromJson.
 */
package com.huawei.hwkitassistant.compatibility;

import android.text.TextUtils;

import com.huawei.hwkitassistant.log.IntParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 兼容性记录类，存储单个兼容性记录
 *
 */
public class CompatibleRecord {
    private static final String SDK_VERSION = "sdk_ver";
    private static final String SERVICE_VERSION = "service_ver";
    private static final String FORCED_UPDATE_FLAG = "forced_update_flag";
    private static final int DEFAULT_FORCED_UPDATE_FLAG = 1;

    private String sdkVersion;
    private String serviceVersion;
    private int forcedUpdateFlag;

    private CompatibleRecord(String sdkVersion, String serviceVersion, int flag) {
        this.sdkVersion = sdkVersion;
        this.serviceVersion = serviceVersion;
        this.forcedUpdateFlag = flag;
    }

    /**
     * 强制更新标志 (1:非强制更新 0：强制更新)
     *
     * @return 强制更新标志
     */
    public int getForcedUpdateFlag() {
        return forcedUpdateFlag;
    }

    /**
     * 获取SDK版本
     *
     * @return SDK版本
     */
    public String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * 获取服务版本
     *
     * @return 服务版本
     */
    public String getServiceVersion() {
        return serviceVersion;
    }

    /**
     * CompatibleRecord工厂方法，从JSONObject创建CompatibleRecord
     *
     * @param json JSON串
     * @return CompatibleRecord
     * @throws JSONException JSON解析异常
     */
    public static CompatibleRecord fromJson(JSONObject json) throws JSONException {
        // Returns null for a null object, or when sdk_ver, service_ver or forced_update_flag is
        // missing or empty, since optString gives an empty string for missing keys;
        // CompatibleController drops such rows. Version strings are not validated here. The flag
        // string goes through IntParser.parseIntOrDefault with 1 as the fallback.
        if (json != null) {
            String sdkVersion = json.optString(SDK_VERSION);
            String serviceVersion = json.optString(SERVICE_VERSION);
            String flag = json.optString(FORCED_UPDATE_FLAG);

            if (TextUtils.isEmpty(sdkVersion) || TextUtils.isEmpty(serviceVersion)
                    || TextUtils.isEmpty(flag)) {
                return null;
            }

            int intValue = IntParser.parseIntOrDefault(flag, DEFAULT_FORCED_UPDATE_FLAG);
            return new CompatibleRecord(sdkVersion, serviceVersion, intValue);
        } else {
            return null;
        }
    }
}
