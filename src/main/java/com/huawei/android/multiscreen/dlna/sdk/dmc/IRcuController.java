package com.huawei.android.multiscreen.dlna.sdk.dmc;

import com.huawei.android.multiscreen.dlna.sdk.common.ECursorStatus;
import com.huawei.android.multiscreen.dlna.sdk.common.ESendTextType;

/**
 * 遥控器控制接口
 * 
 */
public interface IRcuController
{
    /**
     * Sends text to the focused input field of the remote device.
     * 
     * @param sendType append or replace
     * @param text the text
     * @return boolean whether the device accepted it
     */
    boolean sendText(ESendTextType sendType, String text);

    /**
     * Sends a remote-control key.
     * 
     * @param keyCode the key
     * @return boolean whether the device accepted it
     */
    boolean sendKey(String keyCode);

    /**
     * Reads the text of the focused input field of the remote device.
     * 
     * @return String the text, or null
     */
    String getRemoteText();

    /**
     * Reads whether the remote cursor is in an input field.
     * 
     * @return ECursorStatus the cursor status
     */
    ECursorStatus getRemoteCursorStatus();
}
