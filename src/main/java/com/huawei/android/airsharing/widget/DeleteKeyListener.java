package com.huawei.android.airsharing.widget;

/**
 * Called on each Del key-down in PinNumberEditText. That key event then does not reach the editor.
 */
public interface DeleteKeyListener {
    /**
     * A callback for deletekey event
     *
     */
    void onDeleteKey();
}
