package com.huawei.android.airsharing.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.authority.UtilTools;

import java.util.Locale;

/**
 * The disclaimer shown before wireless projection is first used: a title, the notice text, Agree
 * and Cancel. The callbacks are read when a button or the back key is pressed, so the hosts may set
 * them after show(). Every callback dismisses the dialog itself.
 */
public final class NoticeDialog {
    private final Context mContext;
    private final AlertDialog mDialog;
    private ClickCallback positiveListener;
    private ClickCallback negativeListener;
    private ClickCallback keyListener;

    public NoticeDialog(Context context) {
        mContext = context;
        // getIdentifier returns 0 when the named style does not exist; 0 picks the default theme.
        int themeId = context.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        String content = String.format(Locale.ROOT, context.getString(R.string.notice_content),
                context.getString(R.string.notice_content_permisson2), context.getString(R.string.notice_content_permission));
        mDialog = new AlertDialog.Builder(context, themeId)
                .setTitle(R.string.notice_title)
                .setMessage(content)
                .setPositiveButton(R.string.notice_agree, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    onClicked(keyListener);
                }
                return true;
            }
        });
    }

    /**
     * May be called again while showing (the hosts call it in onCreate and onResume).
     */
    public void show() {
        mDialog.show();
        // 2 is ORIENTATION_LANDSCAPE.
        if (mContext.getResources().getConfiguration().orientation == 2) {
            UtilTools.setDialogLayoutSize(mDialog, 2, 0.75d);
        }
        // Set on the buttons after show(), so a click does not dismiss the dialog on its own.
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClicked(positiveListener);
            }
        });
        mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClicked(negativeListener);
            }
        });
    }

    void onClicked(ClickCallback callback) {
        if (callback != null) {
            callback.onClicked();
        } else {
            mDialog.dismiss();
        }
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public AlertDialog getDialog() {
        return mDialog;
    }

    public void setPositiveListener(ClickCallback listener) {
        positiveListener = listener;
    }

    public void setNegativeListener(ClickCallback listener) {
        negativeListener = listener;
    }

    public void setKeyListener(ClickCallback listener) {
        keyListener = listener;
    }
}
