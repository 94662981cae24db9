/*
 * Holds one transport-info reply as raw values stored through setters (source, return code, and
 * integer state and status codes), and decodes the two integer codes into enum values each time
 * they are read, so toString and callers see names rather than numbers.
 */
package com.huawei.android.multiscreen.dlna.sdk.jni;

public class DLNATransportInfo
{
    private String source;
    private int returnValue;
    /**
     * Raw status code, decoded only by getTranStatus.
     */
    private int tranStatus;
    /**
     * Raw state code, decoded only by getTranState.
     */
    private int tranState;

    public void setReturnValue(int value)
    {
        this.returnValue = value;
    }

    public void setTranState(int value)
    {
        this.tranState = value;
    }

    public void setTranStatus(int value)
    {
        this.tranStatus = value;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public String getSource()
    {
        return this.source;
    }

    public int getReturnValue()
    {
        return returnValue;
    }

    /**
     * Codes 0 to 5 map in order onto STOPPED through TRANSITIONING; for example, 2 gives
     * PAUSED_PLAYBACK, and any other value, including negatives, gives INVALID. Because INVALID is
     * the enum's first constant, a code equals the returned constant's ordinal minus one, so
     * ordinal cannot stand in for the code.
     */
    public DlnaTransportStateEnum getTranState()
    {
        switch (tranState)
        {
            case 0:
                return DlnaTransportStateEnum.STOPPED;
            case 1:
                return DlnaTransportStateEnum.PLAYING;
            case 2:
                return DlnaTransportStateEnum.PAUSED_PLAYBACK;
            case 3:
                return DlnaTransportStateEnum.PAUSED_RECODING;
            case 4:
                return DlnaTransportStateEnum.NO_MEDIA_PRESENT;
            case 5:
                return DlnaTransportStateEnum.TRANSITIONING;
            default:
                return DlnaTransportStateEnum.INVALID;
        }
    }

    /**
     * Code 0 gives OK and 1 gives ERROR_OCCURRED; any other value gives INVALID, which again makes
     * ordinal one more than the code.
     */
    public DlnaTransportStatusEnum getTranStatus()
    {
        switch (tranStatus)
        {
            case 0:
                return DlnaTransportStatusEnum.OK;
            case 1:
                return DlnaTransportStatusEnum.ERROR_OCCURRED;
            default:
                return DlnaTransportStatusEnum.INVALID;
        }
    }

    @Override
    public String toString()
    {
        // Prints the decoded enum names for state and status, not the stored integers.
        return "DLNATransportInfo [returnValue=" + returnValue + ", tranState=" + getTranState() + ", tranStatus="
                + getTranStatus() + ", source=" + source + "]";
    }

    /**
     * 播放状态
     * 
     */
    public enum DlnaTransportStateEnum
    {
        /**
         * 非法
         */
        INVALID,

        /**
         * 停止了
         */
        STOPPED,

        /**
         * 播放中
         */
        PLAYING,

        /**
         * 暂停了
         */
        PAUSED_PLAYBACK,

        /**
         * 暂停记录中
         */
        PAUSED_RECODING,

        /**
         * 没设置播放源
         */
        NO_MEDIA_PRESENT,

        TRANSITIONING
    }

    /**
     * 当前状态
     * 
     */
    public enum DlnaTransportStatusEnum
    {
        /**
         * 非法
         */
        INVALID,

        /**
         * 成功
         */
        OK,

        ERROR_OCCURRED
    }
}
