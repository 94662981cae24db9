package com.huawei.hwkitassistant;

/**
 * @ClassName HwKitAssistant.IInitListener
 * @Description 初始化信息，用于回调函数
 */
public interface HwKitAssistant$IInitListener {
    /**
     * Status codes are plain ints; this interface declares no constants for them.
     */
    void onInitFinish(int code);

    void onLoadCompatibleDataFinish(int code);
}
