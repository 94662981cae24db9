/*
 * Turns connection events from a device listener into authentication dialogs and relays the user's
 * answers back to PlayerSourceManager and CallbackManager. init registers mConnectListener. Each
 * listener callback stores the device and its code in shared fields and posts a message to
 * mHandler. On the main looper, mHandler dismisses any open dialog and builds the PIN,
 * retry/failure or kit dialog from those fields. Button, back-key and home-press handlers then
 * disconnect, submit a code or confirm, broadcast a ConnectionStatusEvent and dismiss. init must
 * run before any dialog is built, since every dialog needs mContext and mThemeId. Colours from
 * applyColorSet are read only when a dialog is built.
 */
package com.huawei.android.airsharing.player;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.api.AuthRequestEvent;
import com.huawei.android.airsharing.api.ColorSet;
import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.hisight.HiSightManager;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.miracast.CallbackManager;
import com.huawei.android.airsharing.miracast.P2pEventListener;

import java.util.HashMap;
import java.util.Locale;

public final class AuthCenter {
    /**
     * Set by init and used for resources, theming and registering the home receiver; null until
     * then.
     */
    Context mContext;
    /**
     * Last device reported by mConnectListener; the handler cases and the PIN dialog's negative
     * button read it.
     */
    DeviceInfo2 mDeviceInfo;
    /**
     * Filled lazily by the handler on its first message, before any dialog whose buttons use it
     * exists.
     */
    PlayerSourceManager mConnectionManager;
    /**
     * Written by the listener and read by the handler: mAuthType for message 1, mFailReason for 2,
     * mKitCode for 3.
     */
    int mAuthType = 0;
    private int mThemeId = 0;
    int mFailReason = 0;
    int mKitCode = 0;
    /**
     * Refreshed from the connection manager at the start of every handled message.
     */
    String mPackageName = "";
    /**
     * Each dialog field keeps the most recent instance, also after dismissal; dismissAllDialogs
     * and resizeDialog check isShowing before acting.
     */
    AuthDialog mPinDialog = null;
    AlertDialog mRetryDialog = null;
    AlertDialog mFailDialog = null;
    AlertDialog mKitDialog = null;
    /**
     * True after onConnectSuccess, reset by the auth-code and failure callbacks; the home receiver
     * disconnects only while this is false.
     */
    boolean mAuthSucceeded = false;
    /**
     * Colours from applyColorSet; a value of 0 counts as unset for the retry, fail and kit
     * dialogs.
     */
    private int mTitleColor = 0;
    private int mSubtitleColor = 0;
    private int mDialogBackgroundColor = 0;
    private int mButtonColor = 0;
    private int mDisableButtonColor = 0;
    private int mContentTextColor = 0;
    private int mDividerColor = 0;
    /**
     * Only the kit dialog assigns this.
     */
    private RelativeLayout mTitleLayout = null;
    /**
     * Non-null exactly while a receiver registered by registerHomeReceiver is still registered.
     */
    private BroadcastReceiver mHomeReceiver = null;
    /**
     * All dialogs are built in this handler's handleMessage, so listener callbacks only post
     * messages. The handler runs on the main looper, since the singleton may be constructed on a
     * thread without one. It builds dialogs for messages posted by mConnectListener and the retry
     * button: 1 is the PIN entry, 2 is retry or failure, 3 is kit verification.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            // Fetched here rather than in the constructor, so the manager is available before any
            // dialog's button callbacks can run.
            if (mConnectionManager == null) {
                mConnectionManager = PlayerSourceManager.getInstance();
            }
            mPackageName = mConnectionManager.getCallerPackageName();
            // Messages are dropped for these three callers before dismissAllDialogs, so any dialog
            // already open stays as it is and no new one appears.
            if ("com.huawei.filemanager.desktopinstruction".equals(mPackageName) || "com.huawei.desktop.explorer".equals(mPackageName) || "com.huawei.android.airsharing".equals(mPackageName)) {
                log.i("AuthCenter", "called by " + mPackageName + ", not handle: " + message.what);
                return;
            }
            switch (message.what) {
                case 1: {
                    if (mDeviceInfo == null) {
                        log.e("AuthCenter", "mDeviceInfo is null");
                        return;
                    }
                    // Each case dismisses what is showing first, so a new event replaces the
                    // current dialog instead of stacking on it.
                    dismissAllDialogs();
                    showHiSightAuthCode(mDeviceInfo, mAuthType);
                    break;
                }
                case 2: {
                    if (mDeviceInfo == null) {
                        log.e("AuthCenter", "mDeviceInfo is null");
                        return;
                    }
                    dismissAllDialogs();
                    // Wrong-code reasons get the retry dialog and retries-exceeded reasons get the
                    // final fail dialog. Any other reason returns with nothing shown, since every
                    // dialog was already dismissed above.
                    if (mFailReason == DeviceListActivity.ERROR_HICHAIN_AUTH_FAIL || mFailReason == DeviceListActivity.ERROR_USER_AUTH_FAIL) {
                        showRetryDialog(mDeviceInfo, mFailReason);
                    } else if (mFailReason == DeviceListActivity.ERROR_PIN_RETRY_OVER_THREE || mFailReason == DeviceListActivity.ERROR_PWD_RETRY_OVER_THREE) {
                        showFailDialog(mDeviceInfo, mFailReason);
                    } else {
                        log.e("AuthCenter", "Failed reason is out of expect" + mFailReason);
                        return;
                    }
                    break;
                }
                case 3: {
                    if (mDeviceInfo == null) {
                        log.e("AuthCenter", "mDeviceInfo is null");
                        return;
                    }
                    dismissAllDialogs();
                    // Last case in the switch, so no break is needed.
                    showKitDialog(mDeviceInfo, mKitCode);
                }
            }
        }
    };
    // Only device type 7 is handled.
    // Fields are set here and read later on the handler thread, so a second callback before handling
    // overwrites them.
    private P2pEventListener mConnectListener = new P2pEventListener() {
        @Override
        public final void onConnectStartWithAuthCode(DeviceInfo2 deviceInfo2, int authType) {
            log.d("AuthCenter", "onConnectStartWithAuthCode in");
            // Events for devices of any other type, or with no nested device, are ignored with no
            // message posted.
            if (deviceInfo2 != null && deviceInfo2.getHisightDevice() != null && deviceInfo2.getHisightDevice().getDeviceType() == 7) {
                mDeviceInfo = deviceInfo2;
                mAuthType = authType;
                // Cleared so that a home press during the new PIN prompt disconnects.
                mAuthSucceeded = false;
                Message message = mHandler.obtainMessage();
                message.what = 1;
                // The handler reads only message.what; the bundle is left empty.
                message.setData(new Bundle());
                mHandler.sendMessage(message);
            }
        }

        @Override
        public final void onConnectFail(DeviceInfo2 deviceInfo2, int reason) {
            log.d("AuthCenter", "onConnectFail in, reason = " + reason);
            if (deviceInfo2 != null && deviceInfo2.getHisightDevice() != null && deviceInfo2.getHisightDevice().getDeviceType() == 7) {
                mDeviceInfo = deviceInfo2;
                mFailReason = reason;
                mAuthSucceeded = false;
                Message message = mHandler.obtainMessage();
                message.what = 2;
                message.setData(new Bundle());
                mHandler.sendMessage(message);
            }
        }

        @Override
        public final void onConnectSuccess(DeviceInfo2 deviceInfo2, int status) {
            log.d("AuthCenter", "onConnectSuccess in");
            if (deviceInfo2 != null && deviceInfo2.getHisightDevice() != null && deviceInfo2.getHisightDevice().getDeviceType() == 7) {
                // No message is posted; the only effect is that a later home press no longer
                // disconnects.
                mAuthSucceeded = true;
            }
        }

        @Override
        public final void onConnectStartWithKitNotCertified(DeviceInfo2 deviceInfo2, int kitCode) {
            log.d("AuthCenter", "onConnectStartWithKitNotCertified in");
            if (deviceInfo2 != null && deviceInfo2.getHisightDevice() != null && deviceInfo2.getHisightDevice().getDeviceType() == 7) {
                mDeviceInfo = deviceInfo2;
                // mAuthSucceeded is left unchanged here, unlike the other two posting callbacks.
                mKitCode = kitCode;
                Message message = mHandler.obtainMessage();
                message.what = 3;
                message.setData(new Bundle());
                mHandler.sendMessage(message);
            }
        }
    };
    private HiSightManager hiSightManager;
    static final Logger log = Logger.getInstance();
    private static AuthCenter instance = null;

    /**
     * Lazily creates the single instance under the class lock; its handler and listener are
     * created along with it.
     */
    public static synchronized AuthCenter getInstance() {
        if (instance == null) {
            instance = new AuthCenter();
        }
        return instance;
    }

    /**
     * authType selects the prompt. 2 asks for a hidden numeric code (18 = number class with password
     * variation) with the auth-code option off. 1 asks for the user PIN as a visible password
     * (145 = text class with visible-password variation), with the device name formatted into the
     * subtitle. Any other value is logged, and the dialog is still shown without a subtitle.
     */
    public final void showHiSightAuthCode(final DeviceInfo2 deviceInfo2, int authType) {
        log.d("AuthCenter", "showHiSightAuthCode in");
        this.mPinDialog = new AuthDialog(this.mContext);
        // Keys are the names AuthDialog.applyStyle receives; zero colours are passed through as
        // they are.
        HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        hashMap.put("title", this.mTitleColor);
        hashMap.put("subtitle", this.mSubtitleColor);
        hashMap.put("background", this.mDialogBackgroundColor);
        hashMap.put("button", this.mButtonColor);
        hashMap.put("disableButton", this.mDisableButtonColor);
        hashMap.put("content", this.mContentTextColor);
        hashMap.put("divider", this.mDividerColor);
        this.mPinDialog.applyStyle(hashMap);
        if (authType == DeviceListActivity.INPUT_AUTH_CODE_NONDISPLAY) {
            this.mPinDialog.setSubTitle(this.mContext.getResources().getString(R.string.hisight_input_hichain_pin_code));
            this.mPinDialog.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            this.mPinDialog.setAuthCodeEnabled(false);
        } else if (authType == DeviceListActivity.INPUT_AUTH_CODE_DISPLAY) {
            String string = this.mContext.getResources().getString(R.string.hisight_input_user_pin_code);
            this.mPinDialog.setSubTitle(String.format(Locale.ROOT, string, deviceInfo2.getName()));
            this.mPinDialog.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            this.mPinDialog.setAuthCodeEnabled(true);
        } else {
            log.e("AuthCenter", "Required type is out of expect" + authType);
        }
        // Shown before its listeners are attached; the three callbacks below are set on the dialog
        // already on screen.
        this.mPinDialog.show();
        this.mPinDialog.setNegativeListener(new ClickCallback() {
            @Override
            public final void onClicked() {
                // Cancel path: disconnect, broadcast event 3102 for the stored device, then
                // dismiss.
                mConnectionManager.disconnectSelf();
                CallbackManager.getInstance().broadcastEvent(new ConnectionStatusEvent(3102, mDeviceInfo.createProjectionDevice()));
                mPinDialog.dismiss();
            }
        });
        this.mPinDialog.setPositiveListener(new ClickCallback() {
            @Override
            public final void onClicked() {
                // Submits whatever code the dialog holds, broadcasts 3106 for the device passed in
                // and dismisses.
                mConnectionManager.authWithCode(mPinDialog.getAuthCode());
                CallbackManager.getInstance().broadcastEvent(new ConnectionStatusEvent(3106, deviceInfo2.createProjectionDevice()));
                mPinDialog.dismiss();
            }
        });
        this.mPinDialog.setKeyListener(new ClickCallback() {
            @Override
            public final void onClicked() {
                // The key callback disconnects and dismisses but broadcasts no event, unlike the
                // negative button.
                mConnectionManager.disconnectSelf();
                mPinDialog.dismiss();
            }
        });
        // Does nothing if a home receiver is already registered.
        this.registerHomeReceiver();
    }

    /**
     * Resizes only the first showing dialog, checked in the order retry, fail, kit, PIN. orientation is
     * passed straight to UtilTools, as the show methods do with 2 in landscape.
     */
    public final void resizeDialog(int orientation) {
        if (this.mRetryDialog != null && this.mRetryDialog.isShowing()) {
            UtilTools.setDialogLayoutSize(this.mRetryDialog, orientation, 0.75);
        } else if (this.mFailDialog != null && this.mFailDialog.isShowing()) {
            UtilTools.setDialogLayoutSize(this.mFailDialog, orientation, 0.75);
        } else if (this.mKitDialog != null && this.mKitDialog.isShowing()) {
            UtilTools.setDialogLayoutSize(this.mKitDialog, orientation, 0.75);
        } else if (this.mPinDialog != null && this.mPinDialog.getAlertDialog() != null && this.mPinDialog.getAlertDialog().isShowing()) {
            UtilTools.setDialogLayoutSize(this.mPinDialog.getAlertDialog(), orientation, 0.75);
        } else {
            log.w("AuthCenter", "no this dialog");
        }
    }

    /**
     * Shown after a wrong code. reason == 3 picks the HiChain wording; anything else picks the
     * user-code wording. The positive button reopens the PIN dialog through message 1. The
     * negative button and the back key disconnect.
     */
    public final void showRetryDialog(final DeviceInfo2 deviceInfo2, int reason) {
        log.d("AuthCenter", "showRetryDialog in");
        // The dialog theme is applied to the shared context as well as to the builder.
        this.mContext.setTheme(this.mThemeId);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext, this.mThemeId);
        // Only the inflated content uses RetryTheme; the dialog window keeps mThemeId.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this.mContext, R.style.RetryTheme);
        View view = LayoutInflater.from(contextThemeWrapper).inflate(R.layout.retry_dialog, null);
        builder.setView(view);
        this.mRetryDialog = builder.create();
        this.mRetryDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Only the back key is consumed; every other key returns false and gets default
                // handling.
                boolean bl = false;
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    mConnectionManager.disconnectSelf();
                    dialogInterface.dismiss();
                    bl = true;
                }
                return bl;
            }
        });
        this.registerHomeReceiver();
        Window window = this.mRetryDialog.getWindow();
        // The overlay window type lets the dialog appear above other apps from a non-activity
        // context.
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        // Shown before styling, so the builder buttons exist when applyDialogStyle hides them.
        this.mRetryDialog.show();
        Configuration configuration = this.mContext.getResources().getConfiguration();
        // In landscape the size is set with 2, which equals Configuration.ORIENTATION_LANDSCAPE.
        // Portrait keeps the default size.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            UtilTools.setDialogLayoutSize(this.mRetryDialog, 2, 0.75);
        }
        TextView textView = (TextView)view.findViewById(R.id.retry_content);
        if (reason == DeviceListActivity.ERROR_HICHAIN_AUTH_FAIL) {
            textView.setText(this.mContext.getResources().getString(R.string.hisight_connect_fail_wrong_hichain_auth_code));
        } else {
            textView.setText(this.mContext.getResources().getString(R.string.hisight_connect_fail_wrong_user_auth_code));
        }
        // Reads the chosen message out to accessibility services.
        textView.announceForAccessibility(textView.getText());
        Button positiveButton = (Button)view.findViewById(R.id.positive_button);
        positiveButton.setText(R.string.know_this_msg);
        Button negativeButton = (Button)view.findViewById(R.id.negative_button);
        negativeButton.setText(R.string.cancel);
        // Style 5 matches neither 2, 3 nor 4, so applyDialogStyle takes its retry-dialog branch.
        this.applyDialogStyle(view, textView, positiveButton, negativeButton, 5);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Going through message 1 rather than calling showHiSightAuthCode directly repeats
                // the caller check and dismissal. mDeviceInfo and mAuthType still hold their last
                // values, so the same prompt type comes back.
                Message message = mHandler.obtainMessage();
                message.what = 1;
                message.setData(new Bundle());
                mHandler.sendMessage(message);
                mRetryDialog.dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                mConnectionManager.disconnectSelf();
                CallbackManager.getInstance().broadcastEvent(new ConnectionStatusEvent(3102, deviceInfo2.createProjectionDevice()));
                mRetryDialog.dismiss();
            }
        });
        // Hides the title row and centres the message in the layout.
        AuthCenter.adjustDeviceHints(view, textView);
    }

    /**
     * Final failure. reason == 5 picks the PIN-over-three wording; anything else picks the password
     * wording. Only the "understood" button remains, and it disconnects.
     */
    public final void showFailDialog(final DeviceInfo2 deviceInfo2, int reason) {
        log.d("AuthCenter", "showFailDialog in");
        this.mContext.setTheme(this.mThemeId);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext, this.mThemeId);
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this.mContext, R.style.RetryTheme);
        View view = LayoutInflater.from(contextThemeWrapper).inflate(R.layout.retry_dialog, null);
        builder.setView(view);
        // Registered before the dialog is created, so a home press also clears this dialog.
        this.registerHomeReceiver();
        // No key listener is set here, so back gets the dialog's default handling rather than the
        // disconnect the retry dialog performs.
        Window window = (this.mFailDialog = builder.create()).getWindow();
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        this.mFailDialog.show();
        Configuration configuration = this.mContext.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            UtilTools.setDialogLayoutSize(this.mFailDialog, 2, 0.75);
        }
        TextView textView = (TextView)view.findViewById(R.id.retry_content);
        if (reason == DeviceListActivity.ERROR_PIN_RETRY_OVER_THREE) {
            textView.setText(this.mContext.getResources().getString(R.string.hisight_connect_fail_retry_pin_over_three));
        } else {
            textView.setText(this.mContext.getResources().getString(R.string.hisight_connect_fail_retry_pwd_over_three2));
        }
        textView.announceForAccessibility(textView.getText());
        Button positiveButton = (Button)view.findViewById(R.id.positive_button);
        // Only the negative layout button is visible.
        positiveButton.setVisibility(View.GONE);
        Button negativeButton = (Button)view.findViewById(R.id.negative_button);
        negativeButton.setText(R.string.user_understood);
        // Style 2 hides the builder buttons and the divider.
        this.applyDialogStyle(view, textView, positiveButton, negativeButton, 2);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                mConnectionManager.disconnectSelf();
                CallbackManager.getInstance().broadcastEvent(new ConnectionStatusEvent(3102, deviceInfo2.createProjectionDevice()));
                mFailDialog.dismiss();
            }
        });
        AuthCenter.adjustDeviceHints(view, textView);
    }

    /**
     * Broadcasts event 3107 with kitCode before anything is shown. kitCode == 11 offers continue
     * (confirmHiSightAuth) or cancel. Other codes show the deny text with a single acknowledge
     * button. Both negative paths disconnect.
     */
    public final void showKitDialog(final DeviceInfo2 deviceInfo2, int kitCode) {
        log.d("AuthCenter", "showKitDialog in");
        // Sent before any view work, carrying the kit code along with the device.
        CallbackManager.getInstance().broadcastEvent(new AuthRequestEvent(3107, deviceInfo2.createProjectionDevice(), kitCode));
        this.mContext.setTheme(this.mThemeId);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext, this.mThemeId);
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this.mContext, R.style.RetryTheme);
        View view = LayoutInflater.from(contextThemeWrapper).inflate(R.layout.retry_dialog, null);
        builder.setView(view);
        this.registerHomeReceiver();
        Window window = (this.mKitDialog = builder.create()).getWindow();
        // A system alert, unlike the overlay type the other dialogs use.
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        this.mKitDialog.show();
        Configuration configuration = this.mContext.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            UtilTools.setDialogLayoutSize(this.mKitDialog, 2, 0.75);
        }
        // The title row stays visible here, while the retry and fail dialogs hide it through
        // adjustDeviceHints.
        this.mTitleLayout = (RelativeLayout)view.findViewById(R.id.title_layout);
        this.mTitleLayout.setVisibility(View.VISIBLE);
        TextView textView = (TextView)view.findViewById(R.id.text_title);
        textView.setVisibility(View.VISIBLE);
        // Announces the title text as it comes from the layout; no title string is set in code.
        textView.announceForAccessibility(textView.getText());
        TextView contentView = (TextView)view.findViewById(R.id.retry_content);
        Button positiveButton = (Button)view.findViewById(R.id.positive_button);
        Button negativeButton = (Button)view.findViewById(R.id.negative_button);
        if (kitCode == DeviceListActivity.KIT_AUTH_ALTERED) {
            positiveButton.setText(R.string.continue_connect);
            negativeButton.setText(R.string.cancel);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Confirmation takes the place of a code; the same 3106 event as a submitted
                    // PIN is broadcast.
                    mConnectionManager.confirmHiSightAuth();
                    CallbackManager.getInstance().broadcastEvent(new ConnectionStatusEvent(3106, deviceInfo2.createProjectionDevice()));
                    mKitDialog.dismiss();
                }
            });
            String string = this.mContext.getResources().getString(R.string.verify_alter);
            contentView.setText(String.format(Locale.ROOT, string, deviceInfo2.getName()));
            // Style 3 keeps the divider between the two visible buttons.
            this.applyDialogStyle(view, contentView, positiveButton, negativeButton, 3);
        } else {
            negativeButton.setText(R.string.user_understood);
            positiveButton.setVisibility(View.GONE);
            String string = this.mContext.getResources().getString(R.string.verify_deny);
            contentView.setText(String.format(Locale.ROOT, string, deviceInfo2.getName()));
            // Style 4 hides the divider because only one button remains.
            this.applyDialogStyle(view, contentView, positiveButton, negativeButton, 4);
        }
        // Set in both branches, so cancel and acknowledge both disconnect and broadcast 3102.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                mConnectionManager.disconnectSelf();
                CallbackManager.getInstance().broadcastEvent(new ConnectionStatusEvent(3102, deviceInfo2.createProjectionDevice()));
                mKitDialog.dismiss();
            }
        });
    }

    /**
     * style picks whose builder buttons to hide: 3 or 4 the kit dialog, 2 the fail dialog, anything
     * else the retry dialog. That dialog must already be shown. A colour value of 0 leaves the
     * theme's default in place.
     */
    private void applyDialogStyle(View view, TextView textView, Button positiveButton, Button negativeButton, int style) {
        TextView dividerView = (TextView)view.findViewById(R.id.list_divider);
        Drawable drawable = null;
        // Coloured before the branches below may hide the divider, so a hidden divider still gets
        // the colour.
        if (this.mDividerColor != 0) {
            dividerView.setBackgroundColor(this.mDividerColor);
        }
        if (style == 3 || style == 4) {
            // The builder's buttons are hidden; the layout's own buttons are used instead.
            this.mKitDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            this.mKitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
            if (style == 4) {
                dividerView.setVisibility(View.GONE);
            }
        } else if (style == 2) {
            this.mFailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            this.mFailDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else {
            this.mRetryDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            this.mRetryDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
        if (this.mDialogBackgroundColor != 0) {
            // Loaded without a theme. If the resource is not a GradientDrawable, no background is
            // applied.
            drawable = this.mContext.getResources().getDrawable(R.drawable.corners_bg, null);
            if (drawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = AuthCenter.setDrawableColor(drawable, this.mDialogBackgroundColor);
                view.setBackground(gradientDrawable);
            }
            // Each button gets its own copy of the tinted drawable.
            if ((drawable = this.mContext.getResources().getDrawable(R.drawable.button_bg, null)) instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable)drawable;
                gradientDrawable.setColor(this.mDialogBackgroundColor);
                Drawable drawable2 = AuthCenter.setDrawableColor(drawable, this.mDialogBackgroundColor);
                positiveButton.setBackground(drawable2);
                // The second button gets a mutated copy, so it does not share drawable state with
                // the first.
                negativeButton.setBackground(drawable2.getConstantState().newDrawable().mutate());
            }
        }
        // Text colours follow the same rule: 0 keeps the theme colour.
        if (this.mContentTextColor != 0) {
            textView.setTextColor(this.mContentTextColor);
        }
        if (this.mButtonColor != 0) {
            positiveButton.setTextColor(this.mButtonColor);
            negativeButton.setTextColor(this.mButtonColor);
        }
    }

    /**
     * getIdentifier returns 0 when the named style does not exist, and that 0 is then used as the
     * theme id for every dialog.
     */
    public final void init(Context context) {
        this.mContext = context;
        this.mThemeId = this.mContext.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog", null, null);
        this.mContext.setTheme(this.mThemeId);
        this.hiSightManager = HiSightManager.getInstance();
        // From here on, connection callbacks reach mConnectListener and can post dialog messages.
        this.hiSightManager.addDeviceListener(this.mConnectListener);
    }

    public final void deinit() {
        // Only the listener is removed; open dialogs and a registered home receiver stay until
        // dismissed or fired.
        this.hiSightManager.removeDeviceListener(this.mConnectListener);
    }

    /**
     * Each dialog is checked for null and visibility, so calling this with nothing open does
     * nothing.
     */
    public final void dismissAllDialogs() {
        if (this.mPinDialog != null && this.mPinDialog.isShowing()) {
            this.mPinDialog.dismiss();
        }
        if (this.mRetryDialog != null && this.mRetryDialog.isShowing()) {
            this.mRetryDialog.dismiss();
        }
        if (this.mFailDialog != null && this.mFailDialog.isShowing()) {
            this.mFailDialog.dismiss();
        }
        if (this.mKitDialog != null && this.mKitDialog.isShowing()) {
            this.mKitDialog.dismiss();
        }
    }

    private static void adjustDeviceHints(View view, TextView textView) {
        log.d("AuthCenter", "adjustDeviceHints in");
        ((RelativeLayout)view.findViewById(R.id.title_layout)).setVisibility(View.GONE);
        // New wrap-content params centred in the parent replace the message's previous layout
        // rules.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(layoutParams);
    }

    private void registerHomeReceiver() {
        // At most one instance is registered at a time; it serves every dialog shown.
        if (this.mHomeReceiver != null) {
            return;
        }
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Null input is logged and ignored, leaving the receiver registered.
                if (intent == null || context == null) {
                    log.d("AuthCenter", "HomePressReceiver onReceive error");
                    return;
                }
                String string = intent.getAction();
                // CLOSE_SYSTEM_DIALOGS is broadcast when the user leaves for the home screen,
                // among other cases.
                if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(string)) {
                    log.d("AuthCenter", "press home");
                    // A connection that already succeeded is kept; dialogs are dismissed in both
                    // cases.
                    if (mConnectionManager != null && !mAuthSucceeded) {
                        mConnectionManager.disconnectSelf();
                    }
                    dismissAllDialogs();
                    // The receiver unregisters itself and clears the field, so the next dialog
                    // registers a fresh one.
                    mContext.unregisterReceiver(this);
                    mHomeReceiver = null;
                }
            }
        };
        this.mHomeReceiver = broadcastReceiver;
        this.mContext.registerReceiver(broadcastReceiver, new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
    }

    private static GradientDrawable setDrawableColor(Drawable drawable, int color) {
        // Changes the passed drawable in place and returns it; callers check instanceof
        // GradientDrawable first.
        GradientDrawable gradientDrawable = (GradientDrawable)drawable;
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

    public final void applyColorSet(ColorSet colorSet) {
        // Only dialogs built after this call pick up the new colours; open dialogs keep theirs.
        this.mTitleColor = colorSet.getTitleColor();
        this.mSubtitleColor = colorSet.getSubtitleColor();
        this.mDialogBackgroundColor = colorSet.getDialogBackgroundColor();
        this.mButtonColor = colorSet.getButtonColor();
        this.mDisableButtonColor = colorSet.getDisableButtonColor();
        this.mContentTextColor = colorSet.getContentTextColor();
        this.mDividerColor = colorSet.getDividerColor();
        log.d("AuthCenter", "colorAdaption_titleColor:" + this.mTitleColor + "subtitleColor:" + this.mSubtitleColor + "dialogBackgroundColor:" + this.mDialogBackgroundColor + "buttonColor:" + this.mButtonColor + "disableButtonColor:" + this.mDisableButtonColor + "contentTextColor:" + this.mContentTextColor + "dividerColor" + this.mDividerColor);
    }

}
