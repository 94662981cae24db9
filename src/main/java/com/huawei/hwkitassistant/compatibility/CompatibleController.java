/*
 * Loads a version compatibility table through an ApiClient and answers compatibility questions
 * from it. loadData sends the request under the stored key and posts a 3-second LoadTimeoutTask.
 * VersionTableCallback forwards the reply to onLoadDataResult, which parses the table into
 * CompatibleRecord entries and notifies the listener when cancelTask returns true for the timeout
 * task; otherwise the timeout task reports 800. After loading, isCompatible and
 * getRequiredServiceVersion use the record whose SDK version is nearest at or below the given one.
 */
package com.huawei.hwkitassistant.compatibility;

import android.os.Looper;

import com.huawei.hmskit.kit.api.KitGetVersionTableResponse;
import com.huawei.hmskit.kit.api.ResponseEntity;
import com.huawei.hmskit.kitsupport.api.client.ApiClient;
import com.huawei.hwkitassistant.handler.TaskHandler;
import com.huawei.hwkitassistant.log.HwLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 兼容性信息类，用来加载和检查兼容性
 *
 */
public class CompatibleController implements CompatibilityChecker {
    private static final String TAG = "CompatibleController";
    private static final int MSG_LOAD_TIMEOUT = 1010;
    private static final long WAIT_LOAD_TIME = 3000L;
    private static final int RESULT_OK = 0;
    private static final String VER_LIST = "kit_verion_list";
    private static final int DEFAULT_FORCED_UPDATE_FLAG = 1;

    private String requestKey;
    private List records = new ArrayList<CompatibleRecord>();
    /**
     * Package-private so that LoadTimeoutTask can report through it. Each loadData call with
     * non-null arguments replaces it.
     */
    LoadResultListener callback;
    /**
     * Set by any OK result, even one whose entity is not a version table. After that, loadData
     * answers 0 at once without sending a request.
     */
    private boolean loaded = false;
    private final TaskHandler handler;

    /**
     * 构造函数
     *
     * @param requestKey 请求标识
     * @param looper 专用线程的运行环境looper
     */
    public CompatibleController(String requestKey, Looper looper) {
        this.handler = new TaskHandler(looper);
        this.requestKey = requestKey;
    }

    /**
     * Returns the record with the highest valid SDK version not above sdkVer, or null if every
     * record is higher or invalid. Example: records 1.0.0, 2.0.0 and 3.0.0 with sdkVer 2.5.0 give
     * diffs of 10,500,000 and 500,000, and 3.0.0 is skipped, so 2.0.0 wins. When two records have
     * the same SDK version, the first in the list is kept, because the comparison is strict.
     */
    private CompatibleRecord findRecord(Version sdkVer) {
        CompatibleRecord cr = null;
        int compValue = sdkVer.toInteger();
        int bestMatchDiff = Integer.MAX_VALUE;

        for (Object record : records) {
            CompatibleRecord tmp = (CompatibleRecord) record;
            Version recVer = new Version(tmp.getSdkVersion());
            if (!recVer.isValid()) {
                continue;
            }

            int diff = 0;
            int recVal = recVer.toInteger();
            if (compValue >= recVal && (diff = compValue - recVal) < bestMatchDiff) {
                bestMatchDiff = diff;
                cr = tmp;
            }
        }
        return cr;
    }

    @Override
    public void loadData(ApiClient apiClient, LoadResultListener listener) {
        // With a null client or listener, nothing is sent and no callback ever fires.
        if (apiClient == null || listener == null) {
            return;
        }

        this.callback = listener;
        if (loaded) {
            listener.onLoadResult(0);
        } else {
            HwLog.info(TAG, "loadData called");
            apiClient.sendRequestByName(requestKey, new VersionTableCallback(this));

            handler.postTask(MSG_LOAD_TIMEOUT, WAIT_LOAD_TIME,
                    new LoadTimeoutTask(this));
        }
    }

    /**
     * 版本表加载回调，该回调取消了超时任务<br>
     * 如果该回调没有在规定时间内调用，则由超时任务回调超时结果
     * @param result 结果
     * @param entity 请求响应实体
     */
    void onLoadDataResult(int result, ResponseEntity entity) {
        HwLog.info(TAG, "onLoadDataResult result ", result);

        if (result == RESULT_OK) {
            if (entity instanceof KitGetVersionTableResponse) {
                KitGetVersionTableResponse response = (KitGetVersionTableResponse) entity;
                parseVersionTable(response);
            } else {
                HwLog.warn(TAG, "onLoadDataResult get unexpected entity type");
            }

            // Set even after a parse that left records empty. With no records, isCompatible
            // returns true and getRequiredServiceVersion returns 1 for every version.
            loaded = true;
        }

        // A result, including a failing code, reaches the listener only when cancelTask returns
        // true for the timeout task.
        if (handler.cancelTask(MSG_LOAD_TIMEOUT)) {
            if (callback != null) {
                callback.onLoadResult(result);
            }
        }

    }

    private void parseVersionTable(KitGetVersionTableResponse response) {
        // Cleared first, so a missing table, a missing kit_verion_list array or a malformed root
        // leaves no records instead of old ones. Bad entries are skipped individually.
        records.clear();

        JSONObject versionTable = response.getVersionTable();
        if (versionTable == null) {
            return;
        }

        JSONArray verList;
        try {
            verList = versionTable.getJSONArray(VER_LIST);
        } catch (JSONException e) {
            HwLog.warn(TAG, "retrieveFromJson got JSONException when parsing root");
            return;
        }

        int verCount = verList.length();
        for (int i = 0; i < verCount; ++i) {
            JSONObject record;
            try {
                record = verList.getJSONObject(i);
                CompatibleRecord compatibleRecord = CompatibleRecord.fromJson(record);
                // 字段不全的记录为null，不加入列表
                if (compatibleRecord != null) {
                    records.add(compatibleRecord);
                }
            } catch (JSONException e) {
                HwLog.warn(TAG, "retrieveFromJson got JSONException ", i);
            }
        }
    }

    @Override
    public boolean isCompatible(Version sdkVer, Version serviceVer) {
        if (sdkVer == null || serviceVer == null) {
            HwLog.error(TAG, "sdk or service version is null");
            return true;
        }

        if (!sdkVer.isValid() || !serviceVer.isValid()) {
            HwLog.error(TAG, "isCompatible got invalid version");
            return true;
        }

        boolean ret = true;
        CompatibleRecord record = findRecord(sdkVer);
        if (record != null) {
            Version requiredServiceVer = new Version(record.getServiceVersion());
            if (serviceVer.toInteger() < requiredServiceVer.toInteger()) {
                ret = false;
            }
        } else {
            HwLog.info(TAG, "No record found in compatible for SDK ver ", sdkVer);
        }

        return ret;
    }

    @Override
    public int getRequiredServiceVersion(Version sdkVer) {
        if (sdkVer == null || !sdkVer.isValid()) {
            return DEFAULT_FORCED_UPDATE_FLAG;
        }

        int flag = DEFAULT_FORCED_UPDATE_FLAG;
        CompatibleRecord record = findRecord(sdkVer);
        if (record != null) {
            flag = record.getForcedUpdateFlag();
        }

        return flag;
    }
}
