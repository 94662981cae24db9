/*
 * Log severity levels whose integers 0 to 3 go to the native stack; DlnaManager also maps them to
 * Android log priorities.
 */
package com.huawei.android.multiscreen.dlna.sdk.dlnamanager;

/**
 * 
 * 日志等级枚举
 * 
 */
public enum ELogLevel
{

    /**
     * ERROR错误
     */
    ERROR(0),

    /**
     * WARNING警告
     */
    WARNING(1),

    /**
     * INFO信息
     */
    INFO(2),

    /**
     * TRACE跟踪
     */
    TRACE(3);

    private int value;

    private ELogLevel(int value)
    {
        this.value = value;
    }

    public final int getValue()
    {
        return value;
    }
}
