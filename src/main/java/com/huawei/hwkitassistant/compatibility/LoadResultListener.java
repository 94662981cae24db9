package com.huawei.hwkitassistant.compatibility;

/**
 * 版本兼容表加载结果回调接口
 *
 */
public interface LoadResultListener {
    /**
     * 回调版本兼容表加载结果
     *
     * loadResult = 0 加载成功 <br>
     * 800 等待加载结果回调超时<br>
     * @param loadResult 版本兼容表加载结果
     */
    void onLoadResult(int loadResult);
}
