/*
 * Role combinations for initializing the native DLNA stack; each constant carries the integer
 * passed to stack init, from 7 to 10.
 */
package com.huawei.android.multiscreen.dlna.sdk.dlnamanager;

/**
 *
 * DLNA堆栈初始化模式
 *
 */
public enum EDlnaInitMode
{
    /**
     * 初始化DMS角色和DMC角色
     */
    DMS_DMC(7),

    /**
     * 初始化DMR角色和DMC角色
     */
    DMR_DMC(8),

    /**
     * 初始化DMC角色
     */
    DMC(9),

    /**
     * 初始化DMS、DMR角色和DMC角色
     */
    DMS_DMR_DMC(10);

    private int value;

    private EDlnaInitMode(int value)
    {
        this.value = value;
    }

    public final int getValue()
    {
        return value;
    }
}
