/*
 * Sends remote-control text and key codes to one device through the DlnaUniswitch singleton, and
 * reads back the remote text and cursor state. Each native call passes the stored deviceId with a
 * fixed 0 as its second argument. A native result of 0 counts as success. Blank text gets the
 * "&nbsp" marker appended when sent, and getRemoteText strips that marker.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc;

import com.huawei.android.multiscreen.dlna.sdk.common.ECursorStatus;
import com.huawei.android.multiscreen.dlna.sdk.common.ESendTextType;
import com.huawei.android.multiscreen.dlna.sdk.jni.DlnaUniswitch;

/**
 * 遥控器控制接口实现
 * 
 */
public class RcuController implements IRcuController
{
	private DlnaUniswitch instance = DlnaUniswitch.getInstance();
	/**
	 * Five characters long, which is the count getRemoteText removes from the end of the remote
	 * text.
	 */
	public static final String white_space = "&nbsp";
	private int deviceId;
	/**
	 * Native cursor codes are mapped in getRemoteCursorStatus: 1 becomes TEXT, 0 becomes NONETEXT,
	 * and any other value becomes INVALID.
	 */
	public static final int cursor_input = 1;
    public static final int cursor_non_input = 0;

	public RcuController(int deviceId)
    {
        this.deviceId = deviceId;
    }
    
	@Override
	public boolean sendText(ESendTextType sendType, String text) {
	    if (text == null) {
	        text = "";
	    }
	    // empty or blank text is sent with a trailing white_space marker
        if(text.length() == 0 || (text.length() > 0 && text.trim().isEmpty())) {
            // For example, "" is sent as "&nbsp" and "  " as "  &nbsp".
            text += white_space;
        }
        // sendType must be non-null, since its value is read here. Null text has already been
        // turned into "" and then padded with the marker.
        int result = instance.ruiRcuCPApiSendText(deviceId, 0, sendType.getValue(), text);
        boolean isSuccess = result == 0;
		return isSuccess;
	}

	@Override
	public boolean sendKey(String key_code) {
	    boolean isSuccess;
	    // Null, empty or whitespace-only key codes return false without calling the native layer.
	    if (key_code == null || key_code.length() == 0 || key_code.trim().isEmpty())
        {
	        return false;
        }
	    int result = instance.ruiRcuCPApiSendKey(deviceId, 0, key_code);
	    isSuccess = result == 0;
		return isSuccess;
	}

	@Override
	public String getRemoteText() {
	    // A null result from the native call is returned as null.
	    String remoteText = instance.ruiRcuCPApiGetRemoteText(deviceId, 0);
	    // drop the trailing white_space marker
        if(remoteText == null)
        {
            remoteText = null;
        }
        else if(remoteText.endsWith(white_space))
        {
            // Removes the last 5 characters, so "ab&nbsp" becomes "ab".
            remoteText = remoteText.substring(0, remoteText.length() - 5);
        }
		return remoteText;
	}

	@Override
	public ECursorStatus getRemoteCursorStatus() {

	    ECursorStatus cursorStatus;
	    switch (instance.ruiRcuCPApiGetRemoteCursorStatus(deviceId, 0))
        {
            case cursor_input:
                cursorStatus = ECursorStatus.TEXT;
                break;
            case cursor_non_input:
                cursorStatus = ECursorStatus.NONETEXT;
                break;
            default:
                cursorStatus = ECursorStatus.INVALID;
                break;
        }
		return cursorStatus;
	}

}
