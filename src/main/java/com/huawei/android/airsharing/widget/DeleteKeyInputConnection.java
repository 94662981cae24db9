/*
 * Wraps the edit text's input connection so that backspace is handed to the edit text's
 * DeleteKeyListener instead of editing text.
 */
package com.huawei.android.airsharing.widget;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

final class DeleteKeyInputConnection extends InputConnectionWrapper {
    private PinNumberEditText editText;

    DeleteKeyInputConnection(PinNumberEditText targetView, InputConnection target,
            boolean mutable) {
        super(target, true);
        this.editText = targetView;
    }

    @Override
    public final boolean sendKeyEvent(KeyEvent event) {
        // Only the key-down of Del goes to the listener, and it is consumed there; the key-up, all
        // other keys, and Del with no listener set pass to the wrapped connection.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Handle Del key.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (editText.deleteListener != null) {
                    editText.deleteListener.onDeleteKey();
                    return true;
                }
            }
        }
        return super.sendKeyEvent(event);
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Soft keyboards may send backspace as the deletion of one character before the cursor;
        // that case becomes a Del down/up pair so that it reaches the listener as well.
        if (beforeLength == 1 && afterLength == 0) {
            return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }
}
