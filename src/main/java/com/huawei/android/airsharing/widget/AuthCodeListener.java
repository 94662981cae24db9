package com.huawei.android.airsharing.widget;

/**
 * AuthCodeInputLayout calls this with true once six characters are in, and with false after each
 * deletion.
 */
public interface AuthCodeListener {
    /**
     *
     * A callback for user authcode change
     *
     * @param endFlag false:not 6 numbers true:finish input 6 numbers
     */
    void onAuthCodeChanged(boolean endFlag);
}
