/*
 * Shows one alert dialog over an otherwise undecorated activity and uses it to list nearby
 * projection devices and walk the user through a connection: searching, connecting, confirming a
 * code, entering an auth code, failure and success. mHandler is the hub: the DeviceList object
 * built around it and this class post messages to it, and each message rewrites the dialog's views
 * and button labels. Shared flags such as connectionFailed, hiSightFailed, kitAuthFailed and
 * waitingConfirm record which screen is showing, so later updates and the button clicks in
 * onResume pick the matching action. onCreate builds the dialog and binds PlayerService.
 * onServiceConnected then initialises DeviceList and starts the first scan or connection view, and
 * onDestroy unwinds the binding, receivers, secure flag and soft keyboard.
 */
package com.huawei.android.airsharing.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.dft.ReporterUtil;
import com.huawei.android.airsharing.hisight.HiSightManager.EhiSightDevStatus;
import com.huawei.android.airsharing.ieparse.IeInfo;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.PollingWaiter;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.netwrokmgr.NetworkMgr;
import com.huawei.android.airsharing.reflect.ReflectActivityManager;
import com.huawei.android.airsharing.reflect.SystemPropUtil;
import com.huawei.android.airsharing.service.AidlPlayerManager;
import com.huawei.android.airsharing.service.PlayerService;
import com.huawei.android.airsharing.widget.AuthCodeInputLayout;
import com.huawei.android.airsharing.widget.AuthCodeListener;
import com.huawei.android.airsharing.widget.ThreadPoolManager;
import com.huawei.android.app.StatusBarManagerEx;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DeviceListActivity extends Activity
{
    /**
     * One logger shared by every instance; each call passes the "DeviceListActivity" tag, or the
     * connection's own tag.
     */
    static final Logger LOG = Logger.getInstance();
    /**
     * Package and activity class used for the help screen when Utils.IS_PC_MODE is set. They are
     * started from the positive button's fallback branch, and a missing activity is caught and
     * only logged.
     */
    static String PC_DESKTOP_PACKAGE = "com.huawei.desktop.explorer";
    static String PC_HELP_ACTIVITY = "com.huawei.filemanager.desktopinstruction.PCHelpHowToConnectWirelessActivity";
    /**
     * Intent extra keys read in onCreate and onNewIntent through the Utils *ExtraSafe helpers,
     * each with the default given at the call site.
     */
    private static final String EXTRA_RECONNECTION_DEVICE = "com.huawei.airsharing.extra.EXTRA_RECONNECTION_DEVICE";
    private static final String EXTRA_IS_OPEN_WIRELESS_PROJECTION = "isOpenWirelessProjection";
    private static final String EXTRA_DEVICE_SELECTOR_CALLER = "com.huawei.android.airsharing.DEVICE_SELECTOR_CALLER";
    private static final String EXTRA_WIFI_AND_BT_ENABLING = "airsharing.extra.EXTRA_WIFI_AND_BT_ENABLING";
    /**
     * Keys inside the Bundle attached to mHandler messages. DEVICE_TYPE is compared with
     * DEVICE_TYPE_HISIGHT (7) to pick between the generic branch and the type-7 branch of several
     * cases.
     */
    private static final String DEVICE_TYPE = "device_type";
    private static final String CONNECT_FAIL_REASON= "connect_fail_reason";
    private static final String EXTRA_CALLING_PID = "com.huawei.airsharing.extra.EXTRA_CALLING_PID";
    private static final String DEVICE_NAME = "device_name";
    private static final String VERIFICATION_CODE = "verificationCode";
    private static final String HISIGHT_CONNECTING_TYPE = "hisight_connecting_type";
    private static final String INPUT_KIT_AUTH = "input_kit_auth";
    /**
     * Event names passed to reportEvent, except CLOSE_ACTION, which is the local broadcast sent
     * when the dialog closes with a device still connected or after a successful connection.
     */
    private static final String DISCONNECT = "DISCONNECT";
    private static final String CLOSE_ACTION = "CLOSE_ACTION";
    private static final String INPUT_AUTH_CODE = "input_auth_code";
    private static final String CONFIRM_TRUE = "CONFIRM TRUE";
    private static final String CONFIRM_FALSE = "CONFIRM FALSE";
    private static final String SCAN_DEVICE_TYPE = "com.huawei.airsharing.extra.SCAN_DEVICE_TYPE";
    /**
     * Only user 0 may use the screen. onCreate shows a toast and finishes for any other user, and
     * onStart, onStop and onResume return early.
     */
    private static final int USER_OWNER = 0;
    private static final int DEVICE_TYPE_HISIGHT = 7;
    /**
     * Values of HISIGHT_CONNECTING_TYPE in MSG_CONNECT_START. Value 1 shows the "waiting confirm"
     * text and sets waitingConfirm; any other value shows the plain connecting text and clears it.
     */
    private static final int HISIGHT_CONNECTING = 0;
    private static final int HISIGHT_WAITING_CONFIRM = 1;
    /**
     * CONNECT_FAIL_REASON codes handled by MSG_CONNECT_FAILED for type-7 devices. Each matched
     * code sets hiSightFailed. Any other code, including -1 when the keys are absent, takes the
     * generic failure branch, which sets connectionFailed instead.
     */
    static final int ERROR_USER_AUTH_FAIL = 2;
    static final int ERROR_HICHAIN_AUTH_FAIL = 3;
    private static final int ERROR_DEVICE_IS_USING = 4;
    static final int ERROR_PIN_RETRY_OVER_THREE = 5;
    static final int ERROR_PWD_RETRY_OVER_THREE = 6;
    /**
     * INPUT_KIT_AUTH reasons for MSG_SHOW_KIT_AUTH_DIALOG. 12 offers only an "understood" button;
     * 11 offers continue and cancel.
     */
    static final int KIT_AUTH_ALTERED = 11;
    private static final int KIT_AUTH_DENIED = 12;
    /**
     * INPUT_AUTH_CODE values. 1 asks for a visible text code with the device name in the hint; 2
     * asks for a numeric password PIN.
     */
    static final int INPUT_AUTH_CODE_DISPLAY = 1;
    static final int INPUT_AUTH_CODE_NONDISPLAY = 2;
    /**
     * Length of one scan round. After a refresh starts, REFRESH_STOP_CHECK_IF_CONTINUE fires
     * 120000 ms (2 minutes) later and calls continueRefresh to decide whether to start another
     * round.
     */
    private static final long COMMUNICATION_TIMEOUT_MS = 120000L;
    private static final String EVENT_CLOSE = "CLOSE";
    private static final String EVENT_CANCEL = "CANCEL CONNECTION";
    /**
     * Start time for the duration logs. Set in onCreate when the custom-device extra is present,
     * and restarted on confirm, customized-device add and confirm acceptance. If it was never set,
     * the logged durations are measured from the epoch.
     */
    long mStartTime = 0l;
    /**
     * Message codes for mHandler. Codes only need to be unique per handler: MSG_CONNECT_FAILED and
     * REFRESH_STOP_CHECK_IF_CONTINUE are both 2, and MSG_CONNECT_START, REFRESH_STOP and
     * WIFI_SCAN_STOPED are all 1, but each goes to a different handler.
     */
    static final int MSG_DEVICE_UPDATE = 0x00000004;
    static final int MSG_DEVICELIST_FLUSH = 0x00000009;
    static final int MSG_RTSP_CONNECTING = 0x00000006;
    static final int REFRESH_START = 0x00000000;
    static final int REFRESH_STOP = 0x00000001;
    static final int REFRESH_STOP_CHECK_IF_CONTINUE = 0x00000002;
    static final int MSG_CONNECT_FAILED = 0x00000002;
    static final int MSG_CONNECT_START = 0x00000001;
    static final int MSG_CONNECT_SUCCESS = 0x00000003;
    /**
     * wifiScanHandler shows the no-device note only while the adapter holds this many devices or
     * fewer, so 0 or 1 shows it and 2 or more does not.
     */
    static final int MAX_ADAPTER_DEVICE_COUNT = 1;
    /**
     * Delay in ms before the no-device note check runs. It is re-armed each time the list shrinks
     * to one device.
     */
    static final int WIFI_SCAN_DEFER_TIME = 15000;
    static final int WIFI_SCAN_STOPED = 0x00000001;
    static final int WIFI_SCAN_STARTED = 0x00000000;
    static final int MSG_HIDE_DIALOG_AFTER_WIFI_BT_ENABLED = 0x0000000b;
    static final int MSG_SHOW_DIALOG_BEFORE_WIFI_BT_ENABLED = 0x0000000a;
    static final int MSG_REFRESH_LIST = 0x0000000c;
    private static final int MSG_CONFIRM_CONNECTION = 0x0000000e;
    private static final int MSG_CUSTOMIZED_DEVICE_ADD = 0x0000000f;
    private static final int MSG_SHOW_AUTH_CODE_INPUT_LAYOUT = 0x0000000d;
    private static final int MSG_SHOW_KIT_AUTH_DIALOG = 0x00000010;
    /**
     * The view fields below are looked up in onCreate from the inflated devicelist layout and are
     * null before that point. The handlers assume onCreate got past its early returns.
     */
    ProgressBar mProgressBar;
    TextView mTitleView;
    ListView deviceListView;
    ImageView loadingImage;
    RelativeLayout connectingLayout;
    RelativeLayout waitingConfirmLayout;
    private RelativeLayout titleRelativeLayout;
    private RelativeLayout titleLayout;
    TextView confirmCodeView;
    TextView confirmNameView;
    private CheckBox noTipsCheckBox;
    TextView startShowView;
    TextView useOfHintsView;
    TextView connectingView;
    TextView deviceListTitleView;
    DeviceListAdapter deviceAdapter;
    int selectedStyle;
    int unselectedStyle;
    /**
     * Auth-code entry field. While it is visible, negative and positive clicks act on the code,
     * and onStop disconnects.
     */
    AuthCodeInputLayout authCodeLayout;
    private AlertDialog.Builder dialogBuilder;
    /**
     * The single dialog that holds dialogView. getButton only returns its buttons after the dialog
     * has been shown, which onResume does, so the handler cases that relabel buttons depend on
     * that having happened.
     */
    AlertDialog contentDialog;
    private DialogInterface.OnDismissListener dialogDismissListener;
    View noteLayout;
    TextView noteView;
    private View dialogView;
    /**
     * serviceBound tracks the live connection to PlayerService. serviceBindRequested records
     * whether bindService returned true and decides whether onDestroy unbinds.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set only at the end of onCreate's setup. onDestroy uses it to call stopMiracastScan only if
     * setup ran, because early returns in onCreate leave business null.
     */
    private boolean initialized = false;
    /**
     * True between MSG_RTSP_CONNECTING and the next MSG_CONNECT_START or MSG_CONNECT_FAILED. While
     * it is true, MSG_DEVICE_UPDATE shows the "please wait" text instead of the connecting text.
     */
    boolean connectingInProgress = false;
    /**
     * Set from the intent when the caller is still switching on Wi-Fi and Bluetooth. It stops
     * isNetworkDisabled from reporting true, makes continueRefresh wait for the radios, and is
     * cleared once both radios are on or a refresh has been attempted.
     */
    boolean wifiAndBtEnabling = false;
    /**
     * Failure flags. connectionFailed blocks MSG_CONNECT_START, repeat failures and canRefresh.
     * hiSightFailed marks a type-7 failure that the auth-code retry path can recover from.
     * kitAuthFailed marks the kit-auth dialog. MSG_REFRESH_LIST or the buttons clear them.
     */
    boolean connectionFailed = false;
    boolean hiSightFailed = false;
    boolean kitAuthFailed = false;
    /**
     * Device to reconnect, taken from the intent. It is tried only after MSG_DEVICELIST_FLUSH sets
     * reconnecting and a later MSG_DEVICE_UPDATE runs. Both are cleared on connect start, fail or
     * success, and on a negative click.
     */
    String reconnectDeviceName;
    boolean reconnecting = false;
    /**
     * Copy of the last auth-code request bundle. The positive button re-sends it after a
     * hiSightFailed failure so the input screen comes back; the button clears it after use.
     */
    Bundle backupAuthBundle = null;
    /**
     * True while the remote side is confirming a type-7 connection. It picks the MSG_DEVICE_UPDATE
     * text, and onStop disconnects while it is set.
     */
    boolean waitingConfirm = false;
    /**
     * 1 when the "no tips" checkbox is ticked, otherwise 0. Passed to
     * business.setAutoConnectionMode when the user accepts a confirmation.
     */
    int confirmChecked = 0;
    /**
     * Scan filter, caller process id and caller package taken from the intent. They are forwarded
     * to refreshDevice, connectDevice and connectWithKey.
     */
    int scanDeviceType;
    int callingPid;
    String callerPackage;
    /**
     * True from onCreate until the first onResume ends. That resume posts the hide-enable-dialog
     * check; every later resume posts the delayed show-enable-dialog check.
     */
    private boolean firstResume = false;
    Context mContext = null;
    AidlPlayerManager service = null;
    BroadcastReceiver screenReceiver = null;
    private BroadcastReceiver homeReceiver = null;
    /**
     * True only when the system property ro.connectivity.sta_p2p_coex reads exactly "false". It
     * gates every use of wifiScanHandler and its no-device note.
     */
    boolean staP2pCoex = false;
    DeviceInfo2 targetDevice = null;
    AnimationDrawable connectingAnimation = null;
    /**
     * Defaults to true. When the intent sets it false, onResume finishes the task, and onDestroy
     * and onNewIntent call disconnectDelayed. When true, the dismiss listener is installed.
     */
    boolean openWirelessProjection = true;
    /**
     * Set by onStart just before its continueRefresh call, so that call skips waiting for the
     * radios unless wifiAndBtEnabling is also set. continueRefresh and onStop clear it.
     */
    private boolean refreshOnStart = false;

    private static final String CUSTOM_DEVICE_IE = "extra.MULTISCREEN_IE_EXTRA";
    /**
     * Static, so it survives across instances of the activity. When non-null it marks a targeted
     * custom-device flow that drives the duration logs and MSG_CUSTOMIZED_DEVICE_ADD. Clicks and
     * onDestroy reset it to null.
     */
    static IeInfo ieInfo;
    private ConfigChangeReceiver2 mConfigReceiver = null;
    LocalBroadcastManager localBroadcastManager = null;

    /**
     * Forces the soft keyboard up for the auth-code field. It first requests input focus so
     * getCurrentFocus returns that field. MSG_SHOW_AUTH_CODE_INPUT_LAYOUT posts it 200 ms later on
     * the shared main handler, and every path that leaves the input removes it first.
     */
    Runnable mRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is shown only when both the input method service and the dialog exist.
            // Otherwise the runnable does nothing.
            if (imm != null && contentDialog != null)
            {
                LOG.d("DeviceListActivity", "show soft input");
                authCodeLayout.requestInputFocus();
                imm.showSoftInput(contentDialog.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
            }
        }
    };

    /**
     * Main-thread state machine for the dialog. Each case sets view visibility, texts and button
     * labels for one connection state and updates the shared flags that the click listeners read.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            Resources resource = null;
            Bundle bundle = null;
            // Converts 24 dp to pixels, rounding to nearest. At density 2.75, 24 × 2.75 + 0.5 =
            // 66.5, truncated to 66 px; at density 3.0 it gives 72 px. Used as side margins of
            // startShowView.
            final int padding24 = (int) (24 * getResources().getDisplayMetrics().density + 0.5f);
            switch (msg.what)
            {
                // Shows the connecting spinner. It is ignored once connectionFailed is set, so a
                // late start message cannot cover a failure screen.
                case MSG_CONNECT_START:
                    LOG.d("DeviceListActivity", "handle msg_connect_start in, isConnectionFailed: " + connectionFailed);
                    // Cleared because the RTSP phase flagged by MSG_RTSP_CONNECTING is over once a
                    // start arrives.
                    connectingInProgress = false;
                    if (connectionFailed)
                    {
                        break;
                    }
                    reconnectDeviceName = null;
                    reconnecting = false;
                    bundle = msg.getData();
                    String connectingHint;
                    if (bundle == null)
                    {
                        LOG.e("DeviceListActivity", "ERROR : MSG_CONNECT_START in, but bundle is null");
                        break;
                    }
                    if (bundle.containsKey(DEVICE_NAME))
                    {
                        bundle.getString(DEVICE_NAME);
                    }
                    // Messages without a type, or with a type other than 7, get the generic
                    // connecting view and never reach the HISIGHT_CONNECTING_TYPE checks below.
                    if (!bundle.containsKey(DEVICE_TYPE) || bundle.getInt(DEVICE_TYPE) != DEVICE_TYPE_HISIGHT)
                    {
                        resource = getResources();
                        connectingHint = resource.getString(R.string.hisight_connecting_note_new);
                        // targetDevice is refreshed only when business reports a connected device;
                        // otherwise it keeps its previous value.
                        if (business.getConnectedDevice() != null)
                        {
                            targetDevice = business.getConnectedDevice();
                        }
                        authCodeLayout.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.GONE);
                        connectingLayout.setVisibility(View.VISIBLE);
                        connectingView.setText(connectingHint);
                        startShowView.setVisibility(View.GONE);
                        useOfHintsView.setVisibility(View.GONE);
                        showDeviceHints(false);
                        loadingImage.setImageResource(R.drawable.hisight_connecting_animation);
                        Drawable drawable = loadingImage.getDrawable();
                        if (drawable instanceof AnimationDrawable)
                        {
                            connectingAnimation = (AnimationDrawable) drawable;
                            connectingAnimation.start();
                        }
                        waitingConfirmLayout.setVisibility(View.GONE);
                        // The positive button is relabelled to "view help" and then hidden, so a
                        // later showDeviceHints call, which makes it visible again, shows the help
                        // label.
                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                getResources().getString(R.string.cancel));
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                getResources().getString(R.string.view_help));
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                        mTitleView.setVisibility(View.GONE);
                        deviceListTitleView.setVisibility(View.GONE);
                        adjustDeviceHints();
                        break;
                    }
                    // For type-7 messages the view changes only when HISIGHT_CONNECTING_TYPE is
                    // present; without it the case ends with no visible change.
                    if (bundle.containsKey(HISIGHT_CONNECTING_TYPE))
                    {
                        int conChangeType = bundle.getInt(HISIGHT_CONNECTING_TYPE);
                        if (conChangeType == HISIGHT_WAITING_CONFIRM)
                        {
                            resource = getResources();
                            connectingHint = resource.getString(R.string.hisight_waiting_confirm);
                            if (business.getConnectedDevice() != null)
                            {
                                targetDevice = business.getConnectedDevice();
                            }
                            authCodeLayout.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.GONE);
                            connectingLayout.setVisibility(View.VISIBLE);
                            connectingView.setText(connectingHint);
                            startShowView.setVisibility(View.GONE);
                            useOfHintsView.setVisibility(View.GONE);
                            showDeviceHints(false);
                            loadingImage.setImageResource(R.drawable.hisight_connecting_animation);
                            Drawable drawable = loadingImage.getDrawable();
                            if (drawable instanceof AnimationDrawable)
                            {
                                connectingAnimation = (AnimationDrawable) drawable;
                                connectingAnimation.start();
                            }
                            waitingConfirmLayout.setVisibility(View.GONE);
                            contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                    getResources().getString(R.string.cancel));
                            contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                    getResources().getString(R.string.view_help));
                            contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                            mTitleView.setVisibility(View.GONE);
                            deviceListTitleView.setVisibility(View.GONE);
                            adjustDeviceHints();
                            // Marks the remote-confirm phase, so a later MSG_DEVICE_UPDATE keeps
                            // the "waiting confirm" text and onStop disconnects.
                            waitingConfirm = true;
                        }
                        else
                        {
                            resource = getResources();
                            connectingHint = resource.getString(R.string.hisight_connecting_note_new);
                            if (business.getConnectedDevice() != null)
                            {
                                targetDevice = business.getConnectedDevice();
                            }
                            authCodeLayout.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.GONE);
                            connectingLayout.setVisibility(View.VISIBLE);
                            connectingView.setText(connectingHint);
                            startShowView.setVisibility(View.GONE);
                            useOfHintsView.setVisibility(View.GONE);
                            showDeviceHints(false);
                            loadingImage.setImageResource(R.drawable.hisight_connecting_animation);
                            Drawable drawable = loadingImage.getDrawable();
                            if (drawable instanceof AnimationDrawable)
                            {
                                connectingAnimation = (AnimationDrawable) drawable;
                                connectingAnimation.start();
                            }
                            waitingConfirmLayout.setVisibility(View.GONE);

                            contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                    getResources().getString(R.string.cancel));
                            contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                    getResources().getString(R.string.view_help));
                            contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                            mTitleView.setVisibility(View.GONE);
                            deviceListTitleView.setVisibility(View.GONE);
                            adjustDeviceHints();
                            waitingConfirm = false;
                        }
                    }

                    break;
                // Refreshes the list and the connecting text. It runs only when both radios are on
                // or this activity is on top; otherwise it dismisses the dialog and finishes.
                case MSG_DEVICE_UPDATE:
                    LOG.d("DeviceListActivity", "handle MSG_DEVICE_UPDATE in");
                    if (UtilTools.isWifiAndBluetoothEnabled(mContext)
                            || Utils.isTopActivity(mContext, "com.huawei.android.airsharing.player.DeviceListActivity"))
                    {
                        // The first block acts only on the connecting screen: business present,
                        // canRefresh true, connecting layout visible and auth input hidden. It
                        // then either updates the connecting text or, when no device is connected
                        // any more, returns to the list view.
                        if (business == null || !canRefresh() || connectingLayout.getVisibility() != View.VISIBLE
                                || authCodeLayout.getVisibility() != View.GONE)
                        {
                            // do nothing
                        }
                        else
                        {
                            LOG.d("DeviceListActivity", "isShouldShowList in");
                            String connectingTitle;
                            if (business.getConnectedDevice() != null)
                            {
                                // Text priority is connectingInProgress, then waitingConfirm, then
                                // the plain connecting note. For example, with both flags true the
                                // "please wait" text wins.
                                if (connectingInProgress)
                                {
                                    connectingTitle = getResources().getString(R.string.connecting_dialog_wait_text);
                                }
                                else if (waitingConfirm)
                                {
                                    connectingTitle = getResources().getString(R.string.hisight_waiting_confirm);
                                }
                                else
                                {
                                    connectingTitle = getResources().getString(R.string.hisight_connecting_note_new);
                                }
                                connectingView.setText(connectingTitle);
                                contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                        getResources().getString(R.string.cancel));
                                contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                        getResources().getString(R.string.view_help));
                                contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                                mTitleView.setVisibility(View.GONE);
                                deviceListTitleView.setVisibility(View.GONE);
                                loadingImage.setImageResource(R.drawable.hisight_connecting_animation);
                                adjustDeviceHints();
                                Drawable drawable = loadingImage.getDrawable();
                                if (drawable instanceof AnimationDrawable)
                                {
                                    connectingAnimation = (AnimationDrawable) drawable;
                                    connectingAnimation.start();
                                }
                            }
                            else
                            {
                                connectingLayout.setVisibility(View.GONE);
                                showDeviceHints(true);
                                contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                        getResources().getString(R.string.cancel));
                                contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                        getResources().getString(R.string.view_help));
                            }
                        }
                        // The second block acts only when no failure flag is set and both the
                        // connecting layout and the auth input are GONE. This can include the case
                        // where the first block has just hidden the connecting layout.
                        if (business == null)
                        {
                            // do nothing
                        }
                        else if ((!connectionFailed) && (!hiSightFailed))
                        {
                            if (connectingLayout.getVisibility() == View.GONE
                                    && authCodeLayout.getVisibility() == View.GONE)
                            {
                                DeviceInfo2 tmpDeviceInfo = business.getConnectedDevice();
                                if (tmpDeviceInfo != null)
                                {
                                    LOG.d("DeviceListActivity", "mTargetDeviceInfo != null");
                                    // A customized device awaiting confirmation shows the confirm
                                    // layout. The code displayed is business.getSelfName();
                                    // nothing is shown if it returns null.
                                    if (business.isCustomizedDevWaitingConfirm())
                                    {
                                        String verificationCode = business.getSelfName();
                                        String name = tmpDeviceInfo.getName();
                                        if (connectingAnimation != null)
                                        {
                                            connectingAnimation.stop();
                                        }
                                        if (null != verificationCode)
                                        {
                                            LOG.d("DeviceListActivity", "waitingConfirm, name=" + name
                                                    + ", verificationCode=" + verificationCode);
                                            mTitleView.setText(getResources().getString(
                                                    R.string.confirm_connection_title));
                                            waitingConfirmLayout.setVisibility(View.VISIBLE);
                                            String verifyCode = getResources().getString(
                                                    R.string.confirm_connection_1);
                                            confirmCodeView.setText(String.format(Locale.ROOT, verifyCode,
                                                    verificationCode));
                                            String deviceName = getResources().getString(
                                                    R.string.confirm_connection_2);
                                            confirmNameView.setText(String.format(Locale.ROOT, deviceName, name));
                                            startShowView.setVisibility(View.GONE);
                                            useOfHintsView.setVisibility(View.GONE);
                                            connectingLayout.setVisibility(View.GONE);
                                            mProgressBar.setVisibility(View.GONE);
                                            showDeviceHints(false);
                                            contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                                    android.R.string.ok);
                                            contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                                    getResources().getString(R.string.cancel));
                                        }
                                    }
                                    else if (business.isMiracastConnected() || business.isHiSightConnected()
                                            || tmpDeviceInfo.hasDlnaDevice())
                                    {
                                        LOG.d("DeviceListActivity", "MiracastDevice or HiSightDevice is connected");
                                        startShowView.setVisibility(View.GONE);
                                        useOfHintsView.setVisibility(View.GONE);
                                        waitingConfirmLayout.setVisibility(View.GONE);
                                        showDeviceHints(true);
                                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                                getResources().getString(R.string.disconnect));
                                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                                getResources().getString(R.string.cancel));
                                    }
                                    else
                                    {
                                        // Any other connected-device state is treated as still
                                        // connecting, and the spinner view is rebuilt.
                                        LOG.d("DeviceListActivity", "MiracastDevice or HiSightDevice is connecting");
                                        tmpDeviceInfo.getName();
                                        String connectingTitle = getResources().getString(R.string.hisight_connecting_note_new);
                                        if (business.getConnectedDevice() != null)
                                        {
                                            targetDevice = business.getConnectedDevice();
                                        }
                                        authCodeLayout.setVisibility(View.GONE);
                                        mProgressBar.setVisibility(View.GONE);
                                        connectingLayout.setVisibility(View.VISIBLE);
                                        connectingView.setText(connectingTitle);
                                        startShowView.setVisibility(View.GONE);
                                        useOfHintsView.setVisibility(View.GONE);
                                        showDeviceHints(false);
                                        loadingImage.setImageResource(R.drawable.hisight_connecting_animation);
                                        Drawable drawable = loadingImage.getDrawable();
                                        if (drawable instanceof AnimationDrawable)
                                        {
                                            connectingAnimation = (AnimationDrawable) drawable;
                                            connectingAnimation.start();
                                        }
                                        waitingConfirmLayout.setVisibility(View.GONE);
                                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                                getResources().getString(R.string.cancel));
                                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                                getResources().getString(R.string.view_help));
                                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(
                                                View.GONE);
                                        mTitleView.setVisibility(View.GONE);
                                        deviceListTitleView.setVisibility(View.GONE);
                                        adjustDeviceHints();
                                    }
                                }
                                else
                                {
                                    LOG.d("DeviceListActivity", "mTargetDeviceInfo == null");
                                    // With no connected device, an empty or null list queues one
                                    // MSG_REFRESH_LIST; hasMessages prevents a second from piling
                                    // up. A non-empty list is shown and any pending refresh is
                                    // dropped so the searching screen does not replace it.
                                    List<DeviceInfo2> deviceList = business.getDeviceList();
                                    if (deviceList == null || deviceList.size() == 0)
                                    {
                                        if (!mHandler.hasMessages(MSG_REFRESH_LIST))
                                        {
                                            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                                        }
                                    }
                                    else
                                    {
                                        startShowView.setVisibility(View.GONE);
                                        useOfHintsView.setVisibility(View.GONE);
                                        showDeviceHints(true);
                                        mHandler.removeMessages(MSG_REFRESH_LIST);
                                    }
                                }
                            }
                        }
                        // handle wifi scaning timer
                        int deviceListSize = deviceAdapter.devices.size();
                        // No-device note timer. More than one device stops the note at once.
                        // Exactly one re-arms the check 15000 ms out, and wifiScanHandler then
                        // shows the note if the adapter still holds at most one device. Zero is
                        // only logged.
                        if (staP2pCoex)
                        {
                            if (deviceListSize > 1)
                            {
                                wifiScanHandler.removeMessages(WIFI_SCAN_STARTED);
                                wifiScanHandler.sendEmptyMessage(WIFI_SCAN_STOPED);
                            }
                            else if (deviceListSize == 1)
                            {
                                wifiScanHandler.removeMessages(WIFI_SCAN_STARTED);
                                wifiScanHandler.sendEmptyMessageDelayed(WIFI_SCAN_STARTED, WIFI_SCAN_DEFER_TIME);
                            }
                            else
                            {
                                LOG.d("DeviceListActivity", "size is out of expect" + deviceListSize);
                            }
                        }
                        if (business != null)
                        {
                            if (deviceAdapter.devices == null)
                            {
                                // do nothing
                            }
                            else
                            {
                                // Replaces the adapter's list with the business list sorted by
                                // deviceComparator, so a lower priority value comes first.
                                deviceAdapter.devices.clear();
                                deviceAdapter.devices.addAll(business.getDeviceList());
                                Collections.sort(deviceAdapter.devices, deviceComparator);
                            }
                        }
                        
                        deviceAdapter.notifyDataSetChanged();
                        // Reconnect by key. Short-circuit order means connectWithKey is called
                        // only when a name is stored and reconnecting is true. The flags are
                        // cleared only when it returns true, so a failed attempt repeats on the
                        // next update.
                        if (!TextUtils.isEmpty(reconnectDeviceName)
                                && reconnecting
                                && business.connectWithKey(reconnectDeviceName,
                                        callerPackage))
                        {
                            LOG.d("DeviceListActivity", "reconnect start");
                            reconnectDeviceName = null;
                            reconnecting = false;
                        }
                    }
                    else  
                    {
                        // Radios not both on and this activity not on top: the screen closes
                        // instead of showing a stale list.
                        contentDialog.dismiss();
                        finish();
                    }
                    break;
                // Shows a failure screen. The generic branch sets connectionFailed and each
                // handled type-7 code sets hiSightFailed. Repeat failures are ignored while
                // connectionFailed is set.
                case MSG_CONNECT_FAILED:
                    LOG.d("DeviceListActivity", "handle msg_connect_failed in, isConnectionFailed: "
                            + connectionFailed);
                    long connectedDuration = System.currentTimeMillis() - mStartTime;
                    LOG.d("DeviceListActivity", "connect failed duration: " + connectedDuration);
                    connectingInProgress = false;
                    // Drops any pending refresh so the searching screen cannot replace the failure
                    // screen that follows.
                    mHandler.removeMessages(MSG_REFRESH_LIST);
                    if (connectionFailed)
                    {
                        break;
                    }
                    reconnectDeviceName = null;
                    reconnecting = false;
                    if (connectingAnimation != null)
                    {
                        connectingAnimation.stop();
                    }
                    LOG.d("DeviceListActivity", "handle MSG_CONNECT_FAILED in");
                    bundle = msg.getData();
                    String failedReason = getResources().getString(R.string.connect_failed_information1);
                    String hiSightDeviceName = null;
                    int errorCode = -1;
                    // Without a bundle the panes are only hidden and no failure flag is set.
                    if (bundle == null)
                    {
                        useOfHintsView.setVisibility(View.GONE);
                        waitingConfirmLayout.setVisibility(View.GONE);
                        connectingLayout.setVisibility(View.GONE);
                        break;
                    }
                    // Non-type-7 failures show the generic text with "got it" and "view help".
                    // Setting connectionFailed routes the negative click to retry.
                    if ((!bundle.containsKey(DEVICE_TYPE))
                            || bundle.getInt(DEVICE_TYPE) != DEVICE_TYPE_HISIGHT)
                    {
                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                getResources().getString(R.string.know_this_msg));
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                getResources().getString(R.string.view_help));
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        mTitleView.setText(getResources().getString(R.string.connect_failed_title));
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        layoutParams.setMargins(padding24, 0, padding24, 0);
                        startShowView.setLayoutParams(layoutParams);
                        startShowView.setVisibility(View.VISIBLE);
                        startShowView.setText(failedReason);
                        connectionFailed = true;
                        showDeviceHints(false);
                        useOfHintsView.setVisibility(View.GONE);
                        waitingConfirmLayout.setVisibility(View.GONE);
                        connectingLayout.setVisibility(View.GONE);
                        break;
                    }
                    // Both keys must be present for the name and code to be read. Otherwise
                    // errorCode stays -1 and the generic branch below handles it.
                    if (bundle.containsKey(DEVICE_NAME) && (bundle.containsKey(CONNECT_FAIL_REASON)))
                    {
                        hiSightDeviceName = bundle.getString(DEVICE_NAME);
                        errorCode = bundle.getInt(CONNECT_FAIL_REASON);
                    }
                    // Remote device busy: scanning stops and only an "understood" negative button
                    // remains, which closes and disconnects through the hiSightFailed path.
                    if (errorCode == ERROR_DEVICE_IS_USING)
                    {
                        stopMiracastScan();
                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                getResources().getString(R.string.user_understood));
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                        adjustDeviceHints();

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        layoutParams.setMargins(padding24, 0, padding24, 0);
                        startShowView.setLayoutParams(layoutParams);
                        startShowView.setVisibility(View.VISIBLE);
                        String deviceUsingHint = getResources().getString(
                                R.string.hisight_connect_fail_remote_device_using);
                        startShowView.setText(String.format(Locale.ROOT, deviceUsingHint, hiSightDeviceName));
                        hiSightFailed = true;
                    }
                    else if (errorCode == ERROR_HICHAIN_AUTH_FAIL)
                    {
                        // Auth failures relabel the positive button "got it". With hiSightFailed
                        // set, that click re-sends backupAuthBundle so the input screen returns;
                        // the negative button cancels and disconnects.
                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                getResources().getString(R.string.cancel));
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                getResources().getString(R.string.know_this_msg));
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                        adjustDeviceHints();
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        layoutParams.setMargins(padding24, 0, padding24, 0);
                        startShowView.setLayoutParams(layoutParams);
                        startShowView.setVisibility(View.VISIBLE);
                        startShowView.setText(getResources().getString(
                                R.string.hisight_connect_fail_wrong_hichain_auth_code));
                        hiSightFailed = true;
                    }
                    else if (errorCode == ERROR_USER_AUTH_FAIL)
                    {
                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                getResources().getString(R.string.cancel));
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                getResources().getString(R.string.know_this_msg));
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                        adjustDeviceHints();
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        layoutParams.setMargins(padding24, 0, padding24, 0);
                        startShowView.setLayoutParams(layoutParams);
                        startShowView.setVisibility(View.VISIBLE);
                        startShowView
                                .setText(getResources().getString(R.string.hisight_connect_fail_wrong_user_auth_code));
                        hiSightFailed = true;
                    }
                    else if (errorCode == ERROR_PIN_RETRY_OVER_THREE
                            || errorCode == ERROR_PWD_RETRY_OVER_THREE)
                    {
                        stopMiracastScan();
                        String retryString = getResources().getString(R.string.user_understood);
                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(retryString);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        layoutParams.setMargins(padding24, 0, padding24, 0);
                        startShowView.setLayoutParams(layoutParams);
                        startShowView.setVisibility(View.VISIBLE);
                        if (errorCode == ERROR_PIN_RETRY_OVER_THREE)
                        {
                            failedReason = getResources().getString(R.string.hisight_connect_fail_retry_pin_over_three);
                        }
                        else
                        {
                            failedReason = getResources().getString(R.string.hisight_connect_fail_retry_pwd_over_three2);
                        }
                        startShowView.setText(failedReason);
                        mTitleView.setVisibility(View.GONE);
                        adjustDeviceHints();
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                        hiSightFailed = true;
                    }
                    else
                    {
                        LOG.d("DeviceListActivity", "connect failed, reason is timeout or unknow reason");
                        // Generic failure during auth input: the pending keyboard request is
                        // removed, FLAG_SECURE is cleared and the keyboard is hidden before the
                        // input field is dropped.
                        if (authCodeLayout.getVisibility() == View.VISIBLE)
                        {
                            ThreadPoolManager.getInstance().getMainHandler().removeCallbacks(mRunnable);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null)
                            {
                                View view = contentDialog.getCurrentFocus();
                                if (view != null && view.getWindowToken() != null)
                                {
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
                                }
                            }
                            authCodeLayout.setVisibility(View.GONE);
                        }
                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                getResources().getString(R.string.know_this_msg));
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                getResources().getString(R.string.view_help));
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                        mTitleView.setText(getResources().getString(R.string.connect_failed_title));
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        layoutParams.setMargins(padding24, 0, padding24, 0);
                        startShowView.setLayoutParams(layoutParams);
                        startShowView.setVisibility(View.VISIBLE);
                        startShowView.setText(failedReason);
                        // connectionFailed makes the negative click run the retry path (refresh
                        // list and rescan) rather than disconnect.
                        connectionFailed = true;
                        showDeviceHints(false);
                    }
                    // Common tail for the type-7 branches, hiding the confirm, connecting and hint
                    // panes under the failure text.
                    useOfHintsView.setVisibility(View.GONE);
                    waitingConfirmLayout.setVisibility(View.GONE);
                    connectingLayout.setVisibility(View.GONE);
                    break;
                // Connection succeeded: clears reconnect state and target, stops the animation,
                // dismisses and finishes. The dismiss may finish the task through the dismiss
                // listener.
                case MSG_CONNECT_SUCCESS:
                    long deviceDurationTime = System.currentTimeMillis() - mStartTime;
                    LOG.d("DeviceListActivity", "connect customized device duration2: " + deviceDurationTime);
                    targetDevice = null;
                    reconnectDeviceName = null;
                    reconnecting = false;
                    LOG.d("DeviceListActivity", "handle msg_connect_success in");
                    if (connectingAnimation != null)
                    {
                        connectingAnimation.stop();
                    }
                    bundle = msg.getData();
                    if (bundle != null)
                    {
                        LOG.d("DeviceListActivity", "MSG_CONNECT_SUCCESS with HiSight device");
                    }
                    startShowView.setVisibility(View.GONE);
                    useOfHintsView.setVisibility(View.GONE);
                    connectingLayout.setVisibility(View.GONE);
                    contentDialog.dismiss();
                    finish();
                    LOG.d("DeviceListActivity", "sendBroadcast after finish");
                    // Sent after finish(). finish only schedules destruction, so the manager is
                    // still usable here; the receivers of CLOSE_ACTION live outside this class.
                    localBroadcastManager.sendBroadcast(new Intent(CLOSE_ACTION));
                    break;
                // RTSP phase of a connection: shows the spinner with the "please wait" text and
                // sets connectingInProgress so MSG_DEVICE_UPDATE keeps that text.
                case MSG_RTSP_CONNECTING:
                    connectingInProgress = true;
                    resource = getResources();
                    connectingHint = resource.getString(R.string.connecting_dialog_wait_text);
                    LOG.d("DeviceListActivity", "handle msg_rtsp_connecting in");
                    if (business.getConnectedDevice() != null)
                    {
                        targetDevice = business.getConnectedDevice();
                    }
                    authCodeLayout.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                    connectingLayout.setVisibility(View.VISIBLE);
                    connectingView.setText(connectingHint);
                    startShowView.setVisibility(View.GONE);
                    useOfHintsView.setVisibility(View.GONE);
                    showDeviceHints(false);
                    loadingImage.setImageResource(R.drawable.hisight_connecting_animation);
                    Drawable connectingDrawable = loadingImage.getDrawable();
                    if (connectingDrawable instanceof AnimationDrawable)
                    {
                        connectingAnimation = (AnimationDrawable) connectingDrawable;
                        connectingAnimation.start();
                    }
                    waitingConfirmLayout.setVisibility(View.GONE);
                    contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                            getResources().getString(R.string.cancel));
                    contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                            getResources().getString(R.string.view_help));
                    contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                    mTitleView.setVisibility(View.GONE);
                    deviceListTitleView.setVisibility(View.GONE);
                    adjustDeviceHints();
                    break;
                case MSG_HIDE_DIALOG_AFTER_WIFI_BT_ENABLED:
                    // Acts only when both radios are on. It asks the service to hide its enable
                    // dialog and clears wifiAndBtEnabling so isNetworkDisabled checks the radios
                    // again.
                    if (UtilTools.isWifiAndBluetoothEnabled(mContext))
                    {
                        if (service != null)
                        {
                            service.sendHideDialogMessage();
                        }
                        wifiAndBtEnabling = false;
                    }
                    break;
                // Only arms a reconnect; the connectWithKey attempt waits for the next
                // MSG_DEVICE_UPDATE.
                case MSG_DEVICELIST_FLUSH:
                    LOG.d("DeviceListActivity", "handle msg_devicelist_flush in");
                    reconnecting = true;
                    break;
                // Back to searching: clears both failure flags, restores the cancel and help
                // labels and shows the progress bar with the searching text.
                case MSG_REFRESH_LIST:
                {
                    LOG.d("DeviceListActivity", "handle msg_refresh in");
                    connectionFailed = false;
                    hiSightFailed = false;
                    contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                            getResources().getString(R.string.cancel));
                    contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                            getResources().getString(R.string.view_help));
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_START);
                    params.setMargins(padding24, 0, padding24, 0);
                    startShowView.setLayoutParams(params);
                    startShowView.setText(getResources().getString(R.string.searching_device));
                    mTitleView.setText(getResources().getString(R.string.app_name_2_new));
                    startShowView.setVisibility(View.VISIBLE);
                    useOfHintsView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    waitingConfirmLayout.setVisibility(View.GONE);
                    showDeviceHints(false);
                    authCodeLayout.setVisibility(View.GONE);
                    break;
                }
                // Sent 1000 ms after a non-first resume. If this activity is on top and
                // isNetworkDisabled holds, the service shows its enable dialog and the activity
                // finishes; with no service bound it stays.
                case MSG_SHOW_DIALOG_BEFORE_WIFI_BT_ENABLED:
                    if (Utils.isTopActivity(mContext, "com.huawei.android.airsharing.player.DeviceListActivity"))
                    {
                        if (isNetworkDisabled())
                        {
                            LOG.d("DeviceListActivity", "network is not Enable");
                            if (service != null)
                            {
                                service.showWifiAndBTEnabledDialog();
                                finish();  
                            }
                        }
                    }
                    break;
                // Shows the auth-code input for type-7 devices. The message must carry
                // DEVICE_NAME, DEVICE_TYPE 7 and INPUT_AUTH_CODE, otherwise nothing changes.
                case MSG_SHOW_AUTH_CODE_INPUT_LAYOUT:
                    LOG.d("DeviceListActivity", "handle MSG_SHOW_AUTH_CODE_INPUT_LAYOUT in");
                    waitingConfirm = false;
                    bundle = msg.getData();
                    if (bundle == null)
                    {
                        LOG.e("DeviceListActivity", "ERROR : MSG_SHOW_AUTH_CODE_INPUT_LAYOUT in, but bundle is null");
                        break;
                    }
                    if (bundle.containsKey(DEVICE_NAME))
                    {
                        String name = bundle.getString(DEVICE_NAME);
                        if (bundle.containsKey(DEVICE_TYPE) && bundle.getInt(DEVICE_TYPE) == DEVICE_TYPE_HISIGHT
                                && bundle.containsKey(INPUT_AUTH_CODE))
                        {
                            int type = bundle.getInt(INPUT_AUTH_CODE);
                            // A copy is kept so the positive button can re-send this request
                            // through setData after an auth failure.
                            backupAuthBundle = (Bundle) bundle.clone();
                            // Type 2 gives a numeric password field with setPasswordMode(false).
                            // Type 1 gives a visible-text field with the device name in the hint
                            // and setPasswordMode(true). Any other type logs and leaves the screen
                            // unchanged.
                            if (type == INPUT_AUTH_CODE_NONDISPLAY)
                            {
                                String inputHint = getResources().getString(R.string.hisight_input_hichain_pin_code);
                                deviceListTitleView.setText(inputHint);
                                authCodeLayout.setInputType(InputType.TYPE_CLASS_NUMBER
                                        | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                                authCodeLayout.setPasswordMode(false);
                            }
                            else if (type == INPUT_AUTH_CODE_DISPLAY)
                            {
                                String inputHint = getResources().getString(R.string.hisight_input_user_pin_code);
                                deviceListTitleView.setText(String.format(Locale.ROOT, inputHint, name));
                                authCodeLayout.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                authCodeLayout.setPasswordMode(true);
                            }
                            else
                            {
                                LOG.e("DeviceListActivity", "ERROR : showHiSightAuthCode in, but type is " + type);
                                return;
                            }
                            showDeviceHints(false);
                            connectionFailed = false;
                            contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                            contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                            contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                    getResources().getString(R.string.cancel));
                            contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                    getResources().getString(R.string.uibc_ok));
                            // The confirm button starts disabled. The AuthCodeListener installed
                            // in onCreate enables it when it reports emptyDetection true.
                            contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            connectingLayout.setVisibility(View.GONE);
                            deviceListTitleView.setVisibility(View.VISIBLE);
                            mTitleView.setText(getResources().getString(R.string.app_name_2_new));
                            mTitleView.setVisibility(View.VISIBLE);
                            useOfHintsView.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.GONE);
                            startShowView.setVisibility(View.GONE);
                            deviceListView.setVisibility(View.GONE);
                            waitingConfirmLayout.setVisibility(View.GONE);
                            authCodeLayout.setVisibility(View.VISIBLE);
                            authCodeLayout.clearAuthCode();
                            // Removing before posting keeps a single keyboard request pending. The
                            // 200 ms delay lets the just-shown field be laid out before focus is
                            // requested.
                            ThreadPoolManager.getInstance().getMainHandler().removeCallbacks(mRunnable);
                            ThreadPoolManager.getInstance().getMainHandler().postDelayed(mRunnable, 200);
                            // FLAG_SECURE keeps the window out of screenshots and non-secure
                            // displays while the code is typed. The positive click, the generic
                            // failure branch and onDestroy clear it.
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        }
                    }
                    break;
                // Shows the confirm layout with the verification code and peer name from the
                // bundle. Without a code, only the animation stops.
                case MSG_CONFIRM_CONNECTION:
                    LOG.d("DeviceListActivity", "handle msg_waiting_confirm in");
                    if (null != ieInfo)
                    {
                        // In the targeted custom-device flow, logs the time since the previous
                        // mark and restarts the clock for the next stage.
                        long cost = System.currentTimeMillis() - mStartTime;
                        mStartTime = System.currentTimeMillis();
                        LOG.d("DeviceListActivity", "connect customized device duration1: " + cost);
                    }
                    bundle = msg.getData();
                    String name = null;
                    String verificationCode = null;
                    if (bundle.containsKey(DEVICE_NAME))
                    {
                        name = bundle.getString(DEVICE_NAME);
                    }
                    if (bundle.containsKey(VERIFICATION_CODE))
                    {
                        verificationCode = bundle.getString(VERIFICATION_CODE);
                    }
                    if (connectingAnimation != null)
                    {
                        connectingAnimation.stop();
                    }
                    // The OK and cancel labels set here feed the positive and negative listeners,
                    // which accept or reject through isCustomizedDevWaitingConfirm.
                    if (null != verificationCode)
                    {
                        LOG.d("DeviceListActivity", "waitingConfirm, name=" + name + ", verificationCode="
                                + verificationCode);
                        mTitleView.setText(getResources().getString(R.string.confirm_connection_title));
                        waitingConfirmLayout.setVisibility(View.VISIBLE);
                        String verifyHint = getResources().getString(R.string.confirm_connection_1);
                        confirmCodeView.setText(String.format(Locale.ROOT, verifyHint, verificationCode));
                        String content = getResources().getString(R.string.confirm_connection_2);
                        confirmNameView.setText(String.format(Locale.ROOT, content, name));
                        startShowView.setVisibility(View.GONE);
                        useOfHintsView.setVisibility(View.GONE);
                        connectingLayout.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.GONE);
                        showDeviceHints(false);
                        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(android.R.string.ok);
                        contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                getResources().getString(R.string.cancel));
                    }
                    break;
                // Targeted connect: takes the first listed device whose Miracast address equals
                // ieInfo's device id, marks it and connects with the caller's package, pid and
                // scan type. Nothing happens when ieInfo is null or nothing matches.
                case MSG_CUSTOMIZED_DEVICE_ADD:
                    LOG.d("DeviceListActivity", "handle msg_customized_device_add in");
                    if (null != ieInfo)
                    {
                        long discoveryCustomDuration = System.currentTimeMillis() - mStartTime;
                        mStartTime = System.currentTimeMillis();
                        LOG.d("DeviceListActivity", "discovery customized device duration: "
                                + discoveryCustomDuration);
                        for (DeviceInfo2 deviceInfo : (List<DeviceInfo2>) business.getDeviceList())
                        {
                            if (ieInfo.getDeviceId().equals(deviceInfo.getMiracastAddress()))
                            {
                                deviceInfo.setMarked(true);
                                business.connectDevice(deviceInfo, callerPackage, callingPid, scanDeviceType);
                                break;
                            }
                        }
                    }
                    break;
                // Kit-auth failure dialog for type-7 devices. It sets connectionFailed and
                // kitAuthFailed before checking the reason, so an unknown reason still leaves the
                // flags set with no button changes.
                case MSG_SHOW_KIT_AUTH_DIALOG:
                    LOG.d("DeviceListActivity", "handle MSG_SHOW_AUTH_CODE_INPUT_LAYOUT in");
                    bundle = msg.getData();
                    if (bundle == null)
                    {
                        LOG.e("DeviceListActivity", "ERROR : MSG_SHOW_AUTH_CODE_INPUT_LAYOUT in, but bundle is null");
                        break;
                    }
                    if (bundle.containsKey(DEVICE_NAME))
                    {
                        String deviceName = bundle.getString(DEVICE_NAME);
                        if (bundle.containsKey(DEVICE_TYPE) && bundle.getInt(DEVICE_TYPE) == DEVICE_TYPE_HISIGHT
                                && bundle.containsKey(INPUT_KIT_AUTH))
                        {
                            int failReason= bundle.getInt(INPUT_KIT_AUTH);
                            LOG.e("DeviceListActivity", "showKitAuthDialog in, reason is " + failReason);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                            layoutParams.setMargins(padding24, 0, padding24, 0);
                            mTitleView.setText(getResources().getString(R.string.verify_failed));
                            mTitleView.setVisibility(View.VISIBLE);
                            startShowView.setLayoutParams(layoutParams);
                            startShowView.setVisibility(View.VISIBLE);
                            connectionFailed = true;
                            showDeviceHints(false);
                            useOfHintsView.setVisibility(View.GONE);
                            waitingConfirmLayout.setVisibility(View.GONE);
                            connectingLayout.setVisibility(View.GONE);
                            kitAuthFailed = true;
                            // Denied: only "understood", which the negative listener turns into
                            // disconnect and close because kitAuthFailed is set.
                            if (failReason == KIT_AUTH_DENIED)
                            {
                                contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                                contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                        getResources().getString(R.string.user_understood));
                                contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                                String content = getResources().getString(R.string.verify_deny);
                                startShowView.setText(String.format(Locale.ROOT, content, deviceName));
                            }
                            else if (failReason == KIT_AUTH_ALTERED)
                            {
                                contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                                contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                                contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                        getResources().getString(R.string.continue_connect));
                                contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                        getResources().getString(R.string.cancel));
                                String content = getResources().getString(R.string.verify_alter);
                                startShowView.setText(String.format(Locale.ROOT, content, deviceName));
                            }
                            else
                            {
                                LOG.e("DeviceListActivity", "ERROR : showKitAuthDialog in, but reason is " + failReason);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created in onCreate around mHandler and null until then, which is why the lifecycle paths
     * check it before use.
     */
    DeviceList business = null;
    /**
     * Drives scan rounds on the main thread: 0 shows the progress bar, 1 hides it, 2 calls
     * continueRefresh when a 120000 ms round expires.
     */
    private Handler refreshHandler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case REFRESH_START:
                    mProgressBar.setVisibility(View.VISIBLE);
                    break;
                case REFRESH_STOP:
                    mProgressBar.setVisibility(View.GONE);
                    break;
                case REFRESH_STOP_CHECK_IF_CONTINUE:
                    continueRefresh();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Connection to PlayerService. On connect it finishes at once if the network is off, otherwise
     * it initialises business and kicks off the first update.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        private String TAG = "AirSharing_ServiceConnection";

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            LOG.d(TAG, "onServiceDisconnected.");
            // Only the flag is cleared; service and business keep their references until
            // onDestroy.
            serviceBound = false;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            LOG.d(TAG, "onServiceConnected with service[" + binder + "].");
            serviceBound = true;
            // Matches only when the service returns its own AidlPlayerManager binder, which
            // happens when it runs in this process. Any other binder finishes the activity.
            if (binder instanceof AidlPlayerManager)
            {
                service = (AidlPlayerManager) binder;
                // With the radios off and no enabling in progress, the service's enable dialog
                // replaces this one.
                if (isNetworkDisabled())
                {
                    LOG.d(TAG, "network is disabled");
                    service.showWifiAndBTEnabledDialog();
                    contentDialog.dismiss();
                    finish();  
                }
                else
                {
                    // business.init must run before the messages below, since MSG_DEVICE_UPDATE
                    // and the poll task read device state from business.
                    business.init(mContext, service);
                    LOG.d(TAG, "network is enabled or enabling");
                    // Receivers are registered only if not already present, so a repeat connection
                    // does not register them twice; onDestroy unregisters them.
                    if (screenReceiver == null)
                    {
                        screenReceiver = new ScreenStateReceiver(DeviceListActivity.this, (byte) 0);
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
                        mContext.registerReceiver(screenReceiver, intentFilter);
                    }
                    registerHomeReceiver();
                    // If Miracast is already connecting, a synthetic MSG_CONNECT_START with the
                    // device name shows the spinner. Otherwise a ConnectPollTask runs on the
                    // thread pool.
                    if (business.isMiracastConnecting())
                    {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_CONNECT_START;
                        Bundle bundle = new Bundle();
                        DeviceInfo2 deviceInfo = business.getConnectedDevice();
                        bundle.putString(DEVICE_NAME, deviceInfo != null ? deviceInfo.getName() : null);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }
                    else
                    {
                        LOG.d(TAG, "connect service success and refresh Device");
                        ThreadPoolManager.getInstance().execute(new ConnectPollTask(DeviceListActivity.this));
                    }
                    // Removing first leaves exactly one MSG_DEVICE_UPDATE queued after connection.
                    mHandler.removeMessages(MSG_DEVICE_UPDATE);
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_DEVICE_UPDATE;
                    mHandler.sendMessage(msg);  
                }
            }
            else
            {
                finish();
            }

        }

    };
    /**
     * Orders devices by ascending priority, so priority 1 sorts before 3. A null entry compares
     * equal to anything.
     */
    Comparator<DeviceInfo2> deviceComparator = new Comparator<DeviceInfo2>()
    {
        @Override
        public int compare(DeviceInfo2 deviceInfo1, DeviceInfo2 deviceInfo2)
        {
            if (deviceInfo1 == null || deviceInfo2 == null)
            {
                return 0;
            }
            return deviceInfo1.getPriority() - deviceInfo2.getPriority();
        }
    };

    /**
     * Shows or hides the no-device note. Messages are ignored unless staP2pCoex is true.
     */
    Handler wifiScanHandler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            if (!staP2pCoex)
            {
                return;
            }
            switch (msg.what)
            {
                case WIFI_SCAN_STARTED:
                    // The note text follows whichever network type, 2 or 4, NetworkMgr reports
                    // active. With neither active, the note becomes visible without new text.
                    if (deviceAdapter.getCount() <= MAX_ADAPTER_DEVICE_COUNT)
                    {
                        noteLayout.setVisibility(View.VISIBLE);
                        if (NetworkMgr.getInstance(mContext).isNetworkTypeActive(2))
                        {
                            noteView.setText(R.string.no_device_in_wifi);
                        }
                        else if (NetworkMgr.getInstance(mContext).isNetworkTypeActive(4))
                        {
                            noteView.setText(R.string.no_device_in_wifidirect);
                        }
                        else
                        {
                            LOG.d("DeviceListActivity", "network out of expect");
                        }
                    }
                    break;
                case WIFI_SCAN_STOPED:
                    noteLayout.setVisibility(View.GONE);
                    break;
                default:
                    LOG.d("DeviceListActivity", "unknown state");
            }
        }
    };

    /**
     * Builds the dialog, its views and listeners, creates business and binds PlayerService.
     * Several early returns leave initialized false and business null.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        LOG.d("DeviceListActivity", "onCreate in");
        super.onCreate(savedInstanceState);
        mContext = this;
        // Any user other than 0 gets a toast and the activity closes before any setup.
        if (ReflectActivityManager.getCurrentUser() != USER_OWNER)
        {
            Toast.makeText(mContext, R.string.alert_toast_multi_users, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        // Until the disclaimer is agreed the user is sent to DisclaimerActivity. This activity
        // finishes even if that start fails.
        if (!UtilTools.isDisclaimerAgreed(mContext))
        {
            Intent intent = new Intent(this, DisclaimerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                LOG.e("DeviceListActivity", "DisclaimerActivityNotFoundException");
            }
            finish();
            return;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            LOG.i("DeviceListActivity", "onCreate ORIENTATION_LANDSCAPE");
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Must run before any content is added to the window; the dialog, not this window, holds
        // the UI.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        // A null intent returns with no dialog built, so later lifecycle methods find
        // contentDialog and business null.
        if (intent == null)
        {
            LOG.e("DeviceListActivity", "in onCreate, intent is null");
            return;
        }
        openWirelessProjection = Utils.getBooleanExtraSafe(intent, EXTRA_IS_OPEN_WIRELESS_PROJECTION, true);
        reconnectDeviceName = Utils.getStringExtraSafe(intent, EXTRA_RECONNECTION_DEVICE);
        scanDeviceType = Utils.getIntExtraSafe(intent, SCAN_DEVICE_TYPE, 0);
        // Defaults to this app's own pid when the caller did not pass one.
        callingPid = Utils.getIntExtraSafe(intent, EXTRA_CALLING_PID, android.os.Process.myPid());
        LOG.d("DeviceListActivity", "deviceScanType: " + scanDeviceType + ", callingPid:" + callingPid);
        callerPackage = Utils.getStringExtraSafe(intent, EXTRA_DEVICE_SELECTOR_CALLER);
        // Without the caller extra, the referrer's authority is used as the caller package and may
        // be null.
        if (TextUtils.isEmpty(callerPackage))
        {
            Uri caller = getReferrer();
            String name = caller != null ? caller.getAuthority() : null;
            LOG.d("DeviceListActivity", "getCallerPackageName:" + name);
            callerPackage = name;
        }

        wifiAndBtEnabling = Utils.getBooleanExtraSafe(intent, EXTRA_WIFI_AND_BT_ENABLING, false);
        LOG.d("DeviceListActivity", "isOpenWirelessProjection: " + openWirelessProjection
                + ", wifiAndBTEnabling: " + wifiAndBtEnabling + ", callerPackage: " + callerPackage);
        // collapse status bar
        StatusBarManagerEx.collapsePanels(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // The dialog theme is looked up by name at run time. If it is absent, the id is 0 and
        // AlertDialog.Builder falls back to the default alert theme.
        int dialogId = getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        dialogBuilder = new AlertDialog.Builder(mContext, dialogId);
        dialogView = getLayoutInflater().inflate(R.layout.devicelist, null);
        dialogBuilder.setView(dialogView);
        // Null listeners here keep the buttons present; onResume replaces their click handlers so
        // clicks do not auto-dismiss the dialog.
        dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), null);
        dialogBuilder.setPositiveButton(getResources().getString(R.string.view_help), null);
        // Back key while a type-7 connection has failed or is waiting for a PIN: disconnects and
        // dismisses, consuming the key. Any other case returns false for default handling.
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                {
                    if (null != business)
                    {
                        EhiSightDevStatus status = business.getHiSightStatus();
                        if (EhiSightDevStatus.CONNECTFAILED == status
                                || EhiSightDevStatus.CONNECTING_PIN_REQ == status)
                        {
                            business.disconnect();
                            dialog.dismiss();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        contentDialog = dialogBuilder.create();
        // Adapter and item-click listener both receive this activity so they can reach its fields.
        deviceAdapter = new DeviceListAdapter(this, (byte) 0);
        deviceListView = (ListView) dialogView.findViewById(R.id.listview_devicelist);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new DeviceItemClickListener(this, (byte) 0));
        selectedStyle = R.style.devicename_selected;
        unselectedStyle = R.style.devicename_unselected;
        noteLayout = dialogView.findViewById(R.id.ll_note);
        noteView = (TextView) dialogView.findViewById(R.id.tv_note);
        mProgressBar = (ProgressBar) dialogView.findViewById(R.id.progressbar_refreshing);
        loadingImage = (ImageView) dialogView.findViewById(R.id.loading);
        connectingLayout = (RelativeLayout) dialogView.findViewById(R.id.relativelayout_connecting);
        titleRelativeLayout = (RelativeLayout) dialogView.findViewById(R.id.relativelayout_title);
        waitingConfirmLayout = (RelativeLayout) dialogView.findViewById(R.id.relativelayout_waiting_confirm);
        titleLayout = (RelativeLayout) dialogView.findViewById(R.id.titleLayout);
        confirmCodeView = (TextView) dialogView.findViewById(R.id.confirm_code);
        confirmNameView = (TextView) dialogView.findViewById(R.id.confirm_name);
        noTipsCheckBox = (CheckBox) dialogView.findViewById(R.id.notips);
        // Stores the checkbox state as 1 or 0 in confirmChecked for setAutoConnectionMode.
        noTipsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    confirmChecked = 1;
                }
                else
                {
                    confirmChecked = 0;
                }
            }
        });
        connectingView = (TextView) dialogView.findViewById(R.id.connecting);
        mTitleView = (TextView) dialogView.findViewById(R.id.textview_title);
        deviceListTitleView = (TextView) dialogView.findViewById(R.id.textview_device_list);
        mTitleView.setText(getResources().getString(R.string.app_name_2_new));
        startShowView = (TextView) dialogView.findViewById(R.id.start_show);
        useOfHintsView = (TextView) dialogView.findViewById(R.id.use_of_hints);
        authCodeLayout = (AuthCodeInputLayout) dialogView.findViewById(R.id.authcode_layout);
        authCodeLayout.setVisibility(View.GONE);
        // Enables or disables the positive button as the code changes, but only while the button
        // is visible. A call that would not change the state is logged.
        authCodeLayout.setAuthCodeListener(new AuthCodeListener()
        {
            @Override
            public void onAuthCodeChanged(boolean emptyDetection)
            {
                Button button = contentDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button.getVisibility() != View.VISIBLE)
                {
                    return;
                }
                if (emptyDetection && !button.isEnabled())
                {
                    button.setEnabled(true);
                }
                else if (!emptyDetection && button.isEnabled())
                {
                    button.setEnabled(false);
                }
                else
                {
                    LOG.e("DeviceListActivity", "button scene is out of expect");
                }
            }
        });
        // The dialog window is made fullscreen when it exists; otherwise only an error is logged.
        Window window = contentDialog.getWindow();
        if (window == null)
        {
            LOG.e("DeviceListActivity", "alertDialog window is null");
        }
        else
        {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        business = new DeviceList(mHandler);
        initialized = true;
        // Custom-device extra: resolved through business into the static ieInfo, and the discovery
        // timer starts.
        String miracaseIEInfo = Utils.getStringExtraSafe(intent, CUSTOM_DEVICE_IE);
        if (miracaseIEInfo != null)
        {
            ieInfo = business.getDeviceByName(miracaseIEInfo);
            mStartTime = System.currentTimeMillis();
            LOG.d("DeviceListActivity", "searchBeginTime = " + mStartTime);
        }
        staP2pCoex = "false".equals(SystemPropUtil.getString("ro.connectivity.sta_p2p_coex"));

        // Installed in onResume only when openWirelessProjection is true. On dismiss it turns off
        // the projection notice if no device is connected and ends the whole task.
        dialogDismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (null != business && business.hasNoConnectedDevice())
                {
                    UtilTools.notifyWirelessProjection(mContext, false);
                }
                if (openWirelessProjection)
                {
                    finishAndRemoveTask();
                }
            }
        };
        firstResume = true;
        Intent intentPlayService = new Intent();
        intentPlayService.setClass(this, PlayerService.class);
        // Bind and then start: the started service keeps running after onDestroy unbinds. The bind
        // result decides whether onDestroy unbinds.
        serviceBindRequested = bindService(intentPlayService, serviceConnection, Context.BIND_AUTO_CREATE);
        startService(intentPlayService);
        // Listens for configuration changes while the activity lives; onDestroy unregisters it.
        if(null != mContext && mConfigReceiver == null)
        {
            mConfigReceiver = new ConfigChangeReceiver2(this, (byte) 0);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            mContext.registerReceiver(mConfigReceiver, intentFilter);
        }
        LOG.d("DeviceListActivity", "onCreate out");
    }

    /**
     * Starts scanning when business is idle, setting refreshOnStart so continueRefresh skips
     * waiting for the radios. When busy but not connecting, the 15000 ms no-device check is
     * re-armed.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if(ReflectActivityManager.getCurrentUser() != USER_OWNER)
        {
            return;
        }
        if (null != business && business.isIdle())
        {
            LOG.d("DeviceListActivity", "onStart refreshDevice()");
            refreshOnStart = true;
            continueRefresh();
        }
        if (staP2pCoex && null != business && !business.isIdle() && !business.isMiracastConnecting())
        {
            wifiScanHandler.removeMessages(WIFI_SCAN_STARTED);
            wifiScanHandler.sendEmptyMessageDelayed(WIFI_SCAN_STARTED, WIFI_SCAN_DEFER_TIME);
        }
    }

    /**
     * Leaving the screen ends any auth, failure or remote-confirm state with a disconnect,
     * dismisses the dialog and stops scanning. The dismiss can run the dismiss listener and finish
     * the task.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Cleared before the user check so it never carries over to the next onStart.
        refreshOnStart = false;
        if(ReflectActivityManager.getCurrentUser() != USER_OWNER)
        {
            return;
        }
        LOG.d("DeviceListActivity", "onStop in");
        if (null != business)
        {
            if (authCodeLayout.getVisibility() == View.VISIBLE || hiSightFailed || waitingConfirm)
            {
                LOG.d("DeviceListActivity", "disconnect when Activity is stopped during Authorization.");
                business.disconnect();
            }
        }
        // Dismissing also fires dialogDismissListener if onResume installed it.
        contentDialog.dismiss();
        stopMiracastScan();
        if (staP2pCoex)
        {
            wifiScanHandler.removeMessages(WIFI_SCAN_STARTED);
            wifiScanHandler.removeMessages(WIFI_SCAN_STOPED);
        }
    }

    @Override
    protected void onDestroy()
    {
        LOG.d("DeviceListActivity", "onDestroy in, isOpenWirelessProjection: " + openWirelessProjection);
        // When projection was not requested, the connection is dropped with a delay rather than
        // kept.
        if ((!openWirelessProjection) && (business != null))
        {
            business.disconnectDelayed();
        }
        if (initialized)
        {
            stopMiracastScan();
        }
        refreshHandler.removeMessages(REFRESH_START);
        refreshHandler.removeMessages(REFRESH_STOP);
        // Shared state reset; ieInfo is static, so clearing it keeps the next instance from
        // inheriting this targeted flow.
        connectingInProgress = false;
        targetDevice = null;
        connectingAnimation = null;
        ieInfo = null;
        LOG.d("DeviceListActivity", "unBindService().");
        // business.deinit() comes before unbinding. It is skipped when the service never
        // connected, and unbinding is skipped when no bind was requested.
        if (service != null && business != null)
        {
            business.deinit();
        }
        if (serviceBindRequested)
        {
            unbindService(serviceConnection);
            serviceBindRequested = false;
        }
        serviceBound = false;
        if (homeReceiver != null)
        {
            mContext.unregisterReceiver(homeReceiver);
            homeReceiver = null;
        }
        if (null != screenReceiver)
        {
            mContext.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        if (null != mContext && mConfigReceiver != null)
        {
            mContext.unregisterReceiver(mConfigReceiver);
            mConfigReceiver = null;
        }
        
        // Undoes what the auth-code screen may have left: the pending keyboard request,
        // FLAG_SECURE and an open soft keyboard.
        ThreadPoolManager.getInstance().getMainHandler().removeCallbacks(mRunnable);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && contentDialog != null)
        {
            View view = contentDialog.getCurrentFocus();
            if (view != null && view.getWindowToken() != null)
            {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
            }
        }
        super.onDestroy();
    }

    /**
     * Shows the dialog and installs the real button handlers when the radios are on or being
     * enabled, then posts the enable-dialog check.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume()
    {
        super.onResume();
        LOG.d("DeviceListActivity", "onResume in");
        if(ReflectActivityManager.getCurrentUser() != USER_OWNER)
        {
            return;
        }
        // When projection was not requested, the task is finished but the method carries on, so
        // the dialog may still be shown.
        if (!openWirelessProjection)
        {
            UtilTools.notifyWirelessProjection(mContext, false);
            finishAndRemoveTask();
        }
        else
        {
            UtilTools.notifyWirelessProjection(mContext, true);
            contentDialog.setOnDismissListener(dialogDismissListener);
        }
        // The listeners are installed after show() because getButton returns the buttons only once
        // the dialog has been shown. They are reinstalled on every resume.
        if (wifiAndBtEnabling || UtilTools.isWifiAndBluetoothEnabled(mContext))
        {
            contentDialog.show();
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // In landscape, UtilTools resizes the dialog with arguments 2 and 0.75.
                UtilTools.setDialogLayoutSize(contentDialog, 2, 0.75);
            }
        
            // Negative button. Auth input or hiSightFailed cancels the input and disconnects.
            // connectionFailed either closes a kit-auth failure or retries the search. A connected
            // list view closes, rejecting a pending confirm. Anything else cancels the connection.
            contentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    reconnectDeviceName = null;
                    reconnecting = false;
                    LOG.d("DeviceListActivity", "click negative button, is connection failed: " + connectionFailed);
                    if (authCodeLayout.getVisibility() == View.VISIBLE || hiSightFailed)
                    {
                        LOG.d("DeviceListActivity", "onClick negative button,  mAuthCodeInputLayout res is null");
                        business.cancelAuthCodeInput();
                        reportEvent(EVENT_CLOSE);
                        business.disconnect();
                        contentDialog.dismiss();
                        finish();
                    }
                    else if (connectionFailed)
                    {
                        if (kitAuthFailed)
                        {
                            LOG.d("DeviceListActivity", "kit auth click negative button, cancel the dialog");
                            reportEvent(EVENT_CLOSE);
                            business.disconnect();
                            contentDialog.dismiss();
                            kitAuthFailed = false;
                            finish();
                        }
                        else
                        {
                            // Retry path: the global wireless_projection_state setting (default 1)
                            // is put back to 1 if it reads 0, then the searching screen is queued
                            // and a refresh starts.
                            int wireless_projection_state = Settings.Global.getInt(mContext.getContentResolver(),
                                    "wireless_projection_state", 1);
                            LOG.d("DeviceListActivity", "wireless_projection_state is " + wireless_projection_state);
                            if (wireless_projection_state == 0) {
                                Settings.Global.putInt(mContext.getContentResolver(), "wireless_projection_state", 1);
                            }
                            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                            reportEvent("RETRY");
                            // Cleared before continueRefresh because canRefresh refuses while
                            // connectionFailed is set.
                            connectionFailed = false;
                            continueRefresh();
                        }
                    }
                    else if (connectingLayout.getVisibility() == View.GONE && business != null
                            && business.getConnectedDevice() != null)
                    {
                        LOG.d("DeviceListActivity", "onclick negative button, isCustomizedDevWaitingConfirm: "
                                + business.isCustomizedDevWaitingConfirm());
                        // Rejecting a pending confirmation turns scanning off and withdraws the
                        // projection notice before closing.
                        if (business.isCustomizedDevWaitingConfirm())
                        {
                            reportEvent(CONFIRM_FALSE);
                            business.setScanEnabled(false);
                            UtilTools.notifyWirelessProjection(mContext, false);
                        }
                        contentDialog.dismiss();
                        finish();
                    }
                    else
                    {
                        LOG.d("DeviceListActivity", "onclick negative button, cancel the dialog");
                        reportEvent(EVENT_CLOSE);
                        business.disconnect();
                        contentDialog.dismiss();
                        finish();
                    }
                    // Runs after every branch: clears the targeted device, calls
                    // removeDevice(null), and broadcasts CLOSE_ACTION if business still reports a
                    // connected device.
                    ieInfo = null;
                    business.removeDevice(null);
                    if (business.getConnectedDevice() != null)
                    {
                        localBroadcastManager.sendBroadcast(new Intent(CLOSE_ACTION));
                    }
                }
            });
            // Positive button. In order: submit the auth code; retry auth after a type-7 failure;
            // continue kit auth; accept a confirmation or disconnect a connected device; otherwise
            // open help.
            contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LOG.d("DeviceListActivity", "onClick positive button in, isContinueVerify is " + kitAuthFailed);
                    if (authCodeLayout.getVisibility() == View.VISIBLE)
                    {
                        // The code is submitted first, then the keyboard request, FLAG_SECURE and
                        // the keyboard itself are torn down.
                        String res = authCodeLayout.getAuthCode();
                        LOG.d("DeviceListActivity", "mAuthCodeInputLayout res received");
                        business.inputAuthCode(res);
                        ThreadPoolManager.getInstance().getMainHandler().removeCallbacks(mRunnable);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                        {
                            View view = contentDialog.getCurrentFocus();
                            if (view != null && view.getWindowToken() != null)
                            {
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
                            }
                        }
                        DeviceInfo2 deviceInfo = business.getConnectedDevice();
                        if (deviceInfo != null && deviceInfo.getHisightDevice() != null)
                        {
                            Message msg = mHandler.obtainMessage();
                            msg.what = MSG_CONNECT_START;
                            Bundle bundle = new Bundle();
                            bundle.putString("device_name", deviceInfo.getHisightDevice().getDeviceName());
                            bundle.putInt("device_type", deviceInfo.getHisightDevice().getDeviceType());
                            bundle.putInt(HISIGHT_CONNECTING_TYPE, HISIGHT_CONNECTING);
                            msg.setData(bundle);
                            // Queued at the front so the connecting screen appears before any
                            // update already waiting in the queue.
                            mHandler.sendMessageAtFrontOfQueue(msg);
                        }
                    }
                    else if (hiSightFailed)
                    {
                        // Re-shows the input screen from the saved request. When no request was
                        // saved, the click only clears ieInfo and calls removeDevice.
                        if (null != backupAuthBundle)
                        {
                            LOG.d("DeviceListActivity", "isCastPlusConnectFailed, mBackupAuthBundle is not null");
                            Message msg = mHandler.obtainMessage();
                            msg.what = MSG_SHOW_AUTH_CODE_INPUT_LAYOUT;
                            msg.setData(backupAuthBundle);
                            mHandler.sendMessageAtFrontOfQueue(msg);
                            reportEvent("RETRY");
                            hiSightFailed = false;
                            backupAuthBundle = null;
                        }
                    }
                    else if (kitAuthFailed)
                    {
                        LOG.d("DeviceListActivity", "kit auth onClick positive button");
                        business.continueKitAuth();
                        DeviceInfo2 deviceInfo = business.getConnectedDevice();
                        if (deviceInfo != null && deviceInfo.getHisightDevice() != null)
                        {
                            // connectionFailed must be cleared first, or MSG_CONNECT_START would
                            // ignore the message.
                            connectionFailed = false;
                            Message msg = mHandler.obtainMessage();
                            msg.what = MSG_CONNECT_START;
                            Bundle bundle = new Bundle();
                            bundle.putString("device_name", deviceInfo.getHisightDevice().getDeviceName());
                            bundle.putInt("device_type", deviceInfo.getHisightDevice().getDeviceType());
                            bundle.putInt(HISIGHT_CONNECTING_TYPE, HISIGHT_CONNECTING);
                            msg.setData(bundle);
                            mHandler.sendMessageAtFrontOfQueue(msg);
                        }
                        kitAuthFailed = false;
                    }
                    else if (connectingLayout.getVisibility() == View.GONE && (!connectionFailed)
                            && business != null && business.getConnectedDevice() != null)
                    {

                        LOG.d("DeviceListActivity", "isCustomizedDevWaitingConfirm: " + business.isCustomizedDevWaitingConfirm());
                        // Accepting a confirmation restarts the timer, passes the checkbox choice
                        // and re-enables scanning; the dialog stays open for the connection
                        // result.
                        if (business.isCustomizedDevWaitingConfirm())
                        {
                            reportEvent(CONFIRM_TRUE);
                            mStartTime = System.currentTimeMillis();
                            business.setAutoConnectionMode(confirmChecked);
                            business.setScanEnabled(true);
                        }
                        else
                        {
                            if (connectingAnimation != null)
                            {
                                connectingAnimation.stop();
                            }
                            // The reported event depends on whether the connecting layout is
                            // showing; either way the device is disconnected and the activity
                            // closes.
                            if (connectingLayout.getVisibility() == View.VISIBLE)
                            {
                                reportEvent(EVENT_CANCEL);
                                targetDevice = null;
                            }
                            else
                            {
                                reportEvent(DISCONNECT);
                            }
                            business.disconnect();
                            contentDialog.dismiss();
                            finish();
                        }
                    }
                    else
                    {
                        reportEvent("VIEW HELP");
                        // Help opens the desktop help activity in PC mode, otherwise
                        // HelpNotesActivity.
                        if (Utils.IS_PC_MODE)
                        {
                            Intent intent = new Intent();
                            intent.setClassName(PC_DESKTOP_PACKAGE, PC_HELP_ACTIVITY);
                            try
                            {
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException err)
                            {
                                LOG.e("DeviceListActivity", "not found PCHelpInformationActivity class");
                            }
                        }
                        else
                        {
                            Intent intent = new Intent(DeviceListActivity.this, HelpNotesActivity.class);
                            startActivity(intent);
                        }
                    }
                    ieInfo = null;
                    business.removeDevice(null);
                }
            });
        }
        Message msg = mHandler.obtainMessage();
        // The first resume after onCreate checks at once whether the enable dialog can be hidden.
        // Later resumes check 1000 ms later whether the radios were switched off while away.
        if (firstResume)
        {
            msg.what = MSG_HIDE_DIALOG_AFTER_WIFI_BT_ENABLED;
            mHandler.sendMessage(msg);
        }
        else
        {
            msg.what = MSG_SHOW_DIALOG_BEFORE_WIFI_BT_ENABLED;
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_DIALOG_BEFORE_WIFI_BT_ENABLED, 1000);
        }
        firstResume = false;
        LOG.d("DeviceListActivity", "onResume out");
    }

    /**
     * Matches the window's fullscreen flag to orientation: set in landscape, cleared otherwise, as
     * onCreate does for the initial orientation.
     */
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * A repeat launch only re-reads openWirelessProjection. A false value drops a bound connection
     * with a delay; the other extras keep their onCreate values.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        openWirelessProjection = Utils.getBooleanExtraSafe(intent, EXTRA_IS_OPEN_WIRELESS_PROJECTION, true);
        StatusBarManagerEx.collapsePanels(this);
        LOG.d("DeviceListActivity", "onNewIntent in, isOpenWirelessProjection: " + openWirelessProjection);
        if ((!openWirelessProjection) && serviceBound && (business != null))
        {
            business.disconnectDelayed();
        }
    }

    /**
     * Starts one scan round. Unless onStart requested it with the radios already settled, it first
     * waits through PollingWaiter.waitUntil(20, 200) for Wi-Fi and Bluetooth, on the calling
     * thread. Both flags are then cleared.
     */
    void continueRefresh()
    {
        if (contentDialog != null && business != null)
        {
            if(!refreshOnStart || wifiAndBtEnabling)
            {
                LOG.i("DeviceListActivity", "wifi and bt is enabling: " + wifiAndBtEnabling);
                new PollingWaiter()
                {
                    @Override
                    public boolean isReady()
                    {
                        return UtilTools.isWifiAndBluetoothEnabled(mContext);
                    }
                }.waitUntil(20, 200);
            }
            refreshOnStart = false;
            wifiAndBtEnabling = false;
            // A round starts only when the dialog is showing, canRefresh holds and refreshDevice
            // accepts. Removing the pending messages first leaves one round active, whose end
            // comes back here after 120000 ms. Otherwise the progress bar is hidden.
            if (contentDialog.isShowing() && canRefresh() && business.refreshDevice(ieInfo, scanDeviceType))
            {
                LOG.i("DeviceListActivity", "continueRefresh in");
                refreshHandler.removeMessages(REFRESH_START);
                refreshHandler.removeMessages(REFRESH_STOP_CHECK_IF_CONTINUE);
                refreshHandler.sendEmptyMessage(REFRESH_START);
                refreshHandler.sendEmptyMessageDelayed(REFRESH_STOP_CHECK_IF_CONTINUE, COMMUNICATION_TIMEOUT_MS);
            }
            else
            {
                LOG.i("DeviceListActivity", "not need refresh, dialog isShowing " + contentDialog.isShowing()
                        + ", isConnectionFailed is " + connectionFailed);
                refreshHandler.sendEmptyMessage(REFRESH_STOP);
            }
        }
        else
        {
            // Without a dialog or business, no round starts and the progress bar is hidden.
            LOG.w("DeviceListActivity", "continueRefresh out, mActivityContentDialog is " + contentDialog
                    + ", mDeviceListBussness is " + business);
            refreshHandler.sendEmptyMessage(REFRESH_STOP);
        }
    }

    /**
     * Drops the pending 120000 ms scan continuation, so a connect is not interrupted by a new
     * scan round.
     */
    void cancelTimeoutTask()
    {
        refreshHandler.removeMessages(REFRESH_STOP_CHECK_IF_CONTINUE);
    }

    /**
     * Stops both discovery kinds and cancels every pending refresh message, including a scheduled
     * next round, then posts REFRESH_STOP so the progress bar is hidden.
     */
    void stopMiracastScan()
    {
        LOG.d("DeviceListActivity", "stopMiracastScan in");
        if (business != null)
        {
            business.stopMiracast();
            business.stopHiSight();
            refreshHandler.removeMessages(REFRESH_START);
            refreshHandler.removeMessages(REFRESH_STOP);
            refreshHandler.removeMessages(REFRESH_STOP_CHECK_IF_CONTINUE);
            refreshHandler.sendEmptyMessage(REFRESH_STOP);
        }
    }

    /**
     * Needs business to be non-null. Returns false after a failure or while a customized device
     * waits for confirmation, so no new scan replaces those screens.
     */
    boolean canRefresh()
    {
        return ((!connectionFailed) && (!business.isCustomizedDevWaitingConfirm()));
    }

    /**
     * Shows the title and positive button, then shows the list with its "device list" heading when
     * connected is true, or hides both when false. Reassigning the same layout params asks for a
     * fresh layout pass.
     */
    void showDeviceHints(boolean connected)
    {
        LOG.d("DeviceListActivity", "showDeviceHints in");
        ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
        ViewGroup.LayoutParams relativeParams = titleRelativeLayout.getLayoutParams();
        if (layoutParams == null || relativeParams == null)
        {
            return;
        }
        contentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        mTitleView.setVisibility(View.VISIBLE);

        if (connected)
        {
            titleLayout.setLayoutParams(layoutParams);
            titleRelativeLayout.setLayoutParams(relativeParams);
            deviceListTitleView.setText(getResources().getString(R.string.device_list));
            deviceListTitleView.setVisibility(View.VISIBLE);
            deviceListView.setVisibility(View.VISIBLE);
        }
        else
        {
            titleLayout.setLayoutParams(layoutParams);
            titleRelativeLayout.setLayoutParams(relativeParams);
            deviceListTitleView.setVisibility(View.GONE);
            deviceListView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the title, list heading and list for the connecting and failure screens. Does nothing
     * if the title container has no layout params.
     */
    void adjustDeviceHints()
    {
        LOG.d("DeviceListActivity", "adjustDeviceHints in");
        ViewGroup.LayoutParams relativeParams = titleRelativeLayout.getLayoutParams();
        if (relativeParams == null)
        {
            return;
        }
        mTitleView.setVisibility(View.GONE);
        deviceListTitleView.setVisibility(View.GONE);
        titleRelativeLayout.setLayoutParams(relativeParams);
        deviceListView.setVisibility(View.GONE);
    }

    /**
     * Forwards a click event name such as "RETRY" or "VIEW HELP" to ReporterUtil with this
     * context.
     */
    void reportEvent(String event)
    {
        ReporterUtil.reportClick(mContext, event);
    }

    /**
     * Registered once, from onServiceConnected. When system dialogs are closed (for example by the
     * home key) while a type-7 connection has failed or waits for a PIN, the connection is
     * dropped.
     */
    public void registerHomeReceiver()
    {
        if (homeReceiver == null)
        {
            homeReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (intent == null || context == null)
                    {
                        LOG.d("DeviceListActivity", "HomePressReceiver onReceive error");
                        return;
                    }
                    String action = intent.getAction();
                    if (null != business)
                    {
                        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action))
                        {
                            LOG.d("DeviceListActivity", "press home");
                            EhiSightDevStatus status = business.getHiSightStatus();
                            if (EhiSightDevStatus.CONNECTFAILED == status
                                    || EhiSightDevStatus.CONNECTING_PIN_REQ == status)
                            {
                                business.disconnect();
                            }
                        }
                    }
                }
            };
            mContext.registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * True only when no enabling is in progress, projection was requested and the two radios are
     * not both on. For example, with Wi-Fi on, Bluetooth off and no enabling, it is true.
     */
    final boolean isNetworkDisabled()
    {
        return (!wifiAndBtEnabling) && openWirelessProjection && !UtilTools.isWifiAndBluetoothEnabled(mContext);
    }
}
