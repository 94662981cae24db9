/*
 * Carries one option value for FtSocket.setOption and getOption, as an int, a string or a boolean.
 * The constructor used fixes type, and the getters for the other two kinds return their field
 * defaults: -1, an empty string and false.
 */
package com.huawei.android.airsharing.hisight.channel.socket;

public class StreamAttr {
    private static final int VALUE_TYPE_UNKNOWN = 0;
    private static final int VALUE_TYPE_INT = 1;
    private static final int VALUE_TYPE_STRING = 2;
    private static final int VALUE_TYPE_BOOL = 3;

    /**
     * type is the only record of which constructor ran, so callers should check getType before
     * reading a value.
     */
    private int type = VALUE_TYPE_UNKNOWN;
    private int intVal = -1;
    private String strVal = "";
    private boolean isVal = false;

    public StreamAttr(int value) {
        type = VALUE_TYPE_INT;
        intVal = value;
    }

    public StreamAttr(String value) {
        type = VALUE_TYPE_STRING;
        strVal = value;
    }

    public StreamAttr(boolean value) {
        type = VALUE_TYPE_BOOL;
        isVal = value;
    }

    public int getType() {
        return type;
    }

    public int getIntValue() {
        return intVal;
    }

    public String getStrValue() {
        return strVal;
    }

    public boolean getBoolValue() {
        return isVal;
    }
}
