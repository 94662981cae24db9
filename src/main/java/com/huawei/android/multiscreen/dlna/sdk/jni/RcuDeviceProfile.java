/*
 * Read-only view of a device's volume, display and image-format properties; it declares only
 * getters and no constructor or setters, so each field stays at its Java default (false, 0 or
 * null) unless assigned by other means.
 */
package com.huawei.android.multiscreen.dlna.sdk.jni;

public class RcuDeviceProfile
{
    private boolean bServerVolumeControl;

    private String scVersion;

    /**
     * 显示宽度
     */
    private int ulDisplayWidth;

    /**
     * 显示高度
     */
    private int ulDisplayHeight;

    /**
     * 是否支持设置显示视频的位置坐标
     */
    private boolean bVideoViewPortRequired;

    /**
     * 设备支持的图片格式
     */
    private String scImageEncoding;

    private String scShortName;

    /**
     * Getter names keep the field's b prefix, so callers use isbServerVolumeControl and
     * isbVideoViewPortRequired.
     */
    public boolean isbServerVolumeControl()
    {
        return bServerVolumeControl;
    }

    public String getScVersion()
    {
        return scVersion;
    }

    public int getUlDisplayWidth()
    {
        return ulDisplayWidth;
    }

    public int getUlDisplayHeight()
    {
        return ulDisplayHeight;
    }

    public boolean isbVideoViewPortRequired()
    {
        return bVideoViewPortRequired;
    }

    public String getScImageEncoding()
    {
        return scImageEncoding;
    }

    public String getScShortName()
    {
        return scShortName;
    }

}
