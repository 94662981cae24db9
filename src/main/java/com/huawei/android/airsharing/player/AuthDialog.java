/*
 * Builds and runs a system-alert PIN entry dialog: the constructor inflates the layout, wires the
 * code input to AuthCodeWatcher and creates the AlertDialog, applyStyle optionally recolors it,
 * and show() displays it, installs the button and key listeners and posts ShowSoftInputRunnable
 * after 200 ms to raise the keyboard. The helper listeners in this package read the
 * package-private fields directly, and when a caller callback is unset they dismiss the dialog
 * themselves. dismiss() and either button click cancel the pending keyboard runnable and hide the
 * keyboard.
 */
package com.huawei.android.airsharing.player;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.widget.AuthCodeInputLayout;
import com.huawei.android.airsharing.widget.ThreadPoolManager;

import java.util.HashMap;

public final class AuthDialog {
    static final String TAG = "AuthDialog";
    static final Logger sLog = Logger.getInstance();
    /**
     * Caller callback for the back key, run by AuthKeyListener; this and the other two
     * ClickCallback fields stay null until their setters run.
     */
    ClickCallback keyListener;
    private AlertDialog.Builder mBuilder;
    private View mContentView;
    Context mContext;
    /**
     * Text color for the disabled OK button; 0 keeps the theme color. Set by applyStyle, read by
     * show() and AuthCodeWatcher.
     */
    int mDisableButtonColor = 0;
    private TextView mTitleView;
    private int menuTheme = 0;
    ClickCallback negativeListener;
    ClickCallback okListener;
    AuthCodeInputLayout authCodeInputLayout;
    AlertDialog alertDailog;
    /**
     * Text color for the enabled OK button and for the cancel button; 0 keeps the theme color.
     */
    int mButtonColor = 0;
    Button mOkButton = null;
    private Button mCancelButton = null;
    /**
     * One shared instance, so removeCallbacks in show(), dismiss() and the click listeners cancels
     * exactly the posted keyboard request.
     */
    Runnable mRunnable = new ShowSoftInputRunnable(this);
    private TextView mSubTitleView;

    public AuthDialog(Context context) {
        this.mContext = context;
        // getIdentifier returns 0 when the style is not present, so menuTheme may be 0.
        this.menuTheme = this.mContext.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        this.mContext.setTheme(this.menuTheme);
        // Inflating through a wrapper with AuthTheme styles the layout's widgets with that theme
        // rather than the dialog theme.
        this.mContentView = LayoutInflater.from(new ContextThemeWrapper(this.mContext, R.style.AuthTheme)).inflate(R.layout.authcode_process, null);
        this.mBuilder = new AlertDialog.Builder(this.mContext, this.menuTheme);
        this.mBuilder.setView(this.mContentView);
        this.mOkButton = (Button) this.mContentView.findViewById(R.id.positive_button);
        this.mOkButton.setText(R.string.uibc_ok);
        this.mCancelButton = (Button) this.mContentView.findViewById(R.id.negative_button);
        this.mCancelButton.setText(R.string.cancel);
        this.alertDailog = this.mBuilder.create();
        sLog.d(TAG, "initAlertDialog");
        View title = this.mContentView.findViewById(R.id.textview_title_2);
        View subTitle = this.mContentView.findViewById(R.id.textview_device_list_2);
        if (title instanceof TextView) {
            this.mTitleView = (TextView) title;
        }
        if (subTitle instanceof TextView) {
            this.mSubTitleView = (TextView) subTitle;
        }
        // The view under this id must be an AuthCodeInputLayout; the watcher then drives the OK
        // button from code input.
        this.authCodeInputLayout = (AuthCodeInputLayout) this.mContentView.findViewById(R.id.authcode_layout_2);
        this.authCodeInputLayout.setAuthCodeListener(new AuthCodeWatcher(this));
        // Both title views are dereferenced here, so the layout must hold TextViews under both
        // ids.
        this.mTitleView.setText(this.mContext.getResources().getString(R.string.app_name_2_new));
        this.mSubTitleView.setText(this.mContext.getResources().getString(R.string.hisight_input_hichain_pin_code));
        // 2003 is the TYPE_SYSTEM_ALERT window type.
        this.alertDailog.getWindow().setType(2003);
        this.mTitleView.announceForAccessibility(this.mTitleView.getText());
    }

    public final AlertDialog getAlertDialog() {
        return this.alertDailog;
    }

    public final void setSubTitle(CharSequence subTitle) {
        if (subTitle != null) {
            this.mSubTitleView.setText(subTitle);
        }
    }

    public final void setInputType(int type) {
        if (this.authCodeInputLayout != null) {
            this.authCodeInputLayout.setInputType(type);
        }
    }

    public final void setAuthCodeEnabled(boolean enable) {
        if (this.authCodeInputLayout != null) {
            this.authCodeInputLayout.setPasswordMode(enable);
        }
    }

    /**
     * Hides the keyboard for whichever view in the dialog has focus; does nothing without a
     * focused view that has a window token.
     */
    final void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) this.mContext.getSystemService("input_method");
        if (imm != null && this.alertDailog != null) {
            View curFoucus = this.alertDailog.getCurrentFocus();
            if (!(curFoucus == null || curFoucus.getWindowToken() == null)) {
                imm.hideSoftInputFromWindow(curFoucus.getWindowToken(), 0);
            }
        }
    }

    public final void show() {
        this.alertDailog.show();
        // 2 is Configuration.ORIENTATION_LANDSCAPE; the resize runs only in landscape and only
        // after the dialog is shown.
        if (this.mContext.getResources().getConfiguration().orientation == 2) {
            UtilTools.setDialogLayoutSize(this.alertDailog, 2, 0.75d);
        }
        // New listeners are set on every show() call, replacing earlier ones.
        this.mOkButton.setOnClickListener(new PositiveClickListener(this));
        this.mCancelButton.setOnClickListener(new NegativeClickListener(this));
        if (this.mButtonColor != 0) {
            this.mCancelButton.setTextColor(this.mButtonColor);
        }
        // OK starts disabled on each show; AuthCodeWatcher enables it once the input reports a
        // usable code.
        this.mOkButton.setEnabled(false);
        if (this.mDisableButtonColor != 0) {
            this.mOkButton.setTextColor(this.mDisableButtonColor);
        }
        this.alertDailog.setOnKeyListener(new AuthKeyListener(this));
        // 8192 is FLAG_SECURE, keeping the PIN screen out of screenshots and screen recording;
        // dismiss() clears it again.
        this.alertDailog.getWindow().addFlags(8192);
        // Removing first leaves at most one pending keyboard request, fired 200 ms after the
        // latest show().
        ThreadPoolManager.getInstance().getMainHandler().removeCallbacks(this.mRunnable);
        ThreadPoolManager.getInstance().getMainHandler().postDelayed(this.mRunnable, 200);
    }

    public final void setPositiveListener(ClickCallback listener) {
        this.okListener = listener;
    }

    public final void setNegativeListener(ClickCallback listener) {
        this.negativeListener = listener;
    }

    public final void setKeyListener(ClickCallback listener) {
        this.keyListener = listener;
    }

    public final void dismiss() {
        // Cancelling the pending runnable first stops the keyboard from being raised after the
        // dialog is gone.
        ThreadPoolManager.getInstance().getMainHandler().removeCallbacks(this.mRunnable);
        hideSoftInput();
        if (this.alertDailog != null) {
            this.alertDailog.getWindow().clearFlags(8192);
            this.alertDailog.dismiss();
        }
    }

    public final String getAuthCode() {
        // Returns an empty string when there is no input layout.
        return this.authCodeInputLayout != null ? this.authCodeInputLayout.getAuthCode() : "";
    }

    public final boolean isShowing() {
        boolean showing = false;
        if (this.alertDailog == null) {
            return false;
        }
        if (this.alertDailog.isShowing()) {
            showing = true;
        }
        return showing;
    }

    /**
     * Recolors the given drawable in place; callers check instanceof GradientDrawable first
     * because the cast would otherwise throw ClassCastException.
     */
    private static GradientDrawable tintBackground(Drawable drawable, int color) {
        GradientDrawable shapeDrawable = (GradientDrawable) drawable;
        shapeDrawable.setColor(color);
        return shapeDrawable;
    }

    /**
     * Every key must be present: a missing key gives null and intValue() throws
     * NullPointerException. A value of 0 leaves that part unchanged, but button and disableButton
     * are stored as given and only take effect in show() and AuthCodeWatcher, so call this before
     * show(). Example: button 0 leaves the cancel button in its theme color.
     */
    public final void applyStyle(HashMap<String, Integer> styles) {
        int color = ((Integer) styles.get("title")).intValue();
        if (color != 0) {
            this.mTitleView.setTextColor(color);
        }
        color = ((Integer) styles.get("subtitle")).intValue();
        if (color != 0) {
            this.mSubTitleView.setTextColor(color);
        }
        Drawable drawable;
        color = ((Integer) styles.get("background")).intValue();
        if (color != 0) {
            // The one background color tints the dialog body here and both buttons below.
            drawable = this.mContext.getResources().getDrawable(R.drawable.corners_bg, null);
            if (drawable instanceof GradientDrawable) {
                this.mContentView.setBackground(tintBackground(drawable, color));
            }
            // Each button gets its own copy of the tinted drawable.
            drawable = this.mContext.getResources().getDrawable(R.drawable.button_bg, null);
            if (drawable instanceof GradientDrawable) {
                this.mOkButton.setBackground(tintBackground(drawable, color));
                this.mCancelButton.setBackground(tintBackground(drawable.getConstantState().newDrawable().mutate(), color));
            }
        }
        color = ((Integer) styles.get("content")).intValue();
        if (color != 0) {
            this.authCodeInputLayout.setCodeTextColor(color);
        }
        this.mButtonColor = ((Integer) styles.get("button")).intValue();
        this.mDisableButtonColor = ((Integer) styles.get("disableButton")).intValue();
        color = ((Integer) styles.get("divider")).intValue();
        // The view under list_divider is cast to TextView, so it must be one.
        if (color != 0) {
            ((TextView) this.mContentView.findViewById(R.id.list_divider)).setBackgroundColor(color);
        }
    }
}
