package com.huawei.android.airsharing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.huawei.android.airsharing.looper.Logger;

/**
 * EditText whose input connection sends Del keys to a DeleteKeyListener. The owner is told of a
 * delete even when the field holds no text.
 */
public class PinNumberEditText extends EditText {
    static {
        // Only touches the Logger singleton when the class loads.
        Logger.getInstance();
    }

    DeleteKeyListener deleteListener;

    /**
     * Constructor: Initialize the component.
     *
     * @param context Context
     */
    public PinNumberEditText(Context context) {
        super(context);
    }
    /**
     * Constructor: Initialize the component.
     *
     * @param context Context
     * @param attrs attrs
     */
    public PinNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Constructor: Initialize the component.
     *
     * @param context Context
     * @param attrs attrs
     * @param defStyle default style
     */
    public PinNumberEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final boolean fullEditor = true;
        // Wraps the connection from the keyboard so delete requests reach deleteListener.
        return new DeleteKeyInputConnection(this, super.onCreateInputConnection(outAttrs),
                                            fullEditor);
    }

    /**
     *  Register an callback to be invoked when a delete key operation is
     *  performed.
     *
     * @param listener The callback to be invoked
     */
    public final void setDeleteListener(DeleteKeyListener listener) {
        // With null, Del keys get the editor's default handling.
        this.deleteListener = listener;
    }
}
