/*
 * Shows the disclaimer NoticeDialog before a sharing request goes ahead, using the scan type and
 * calling pid read from the start intent. Agreeing records consent, reports event 3503, and then
 * does one of two things: it connects the calling pid to the ConnectInfo carried in the intent,
 * or, when none is attached, starts the engine and a scan for this process. Declining, the key
 * callback, or leaving the screen while the dialog is still open clears the pending device on the
 * shared PlayerSourceManager and reports event 3502. The dialogClosed flag links the callbacks to
 * onStop, so a close made through a callback is not reported a second time as a cancel.
 */
package com.huawei.android.airsharing.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;

import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.miracast.CallbackManager;
import com.huawei.android.airsharing.authority.UtilTools;

public class DisclaimerUniformActivity extends Activity {
    final static Logger logger = Logger.getInstance();

    Context mContext = null;
    NoticeDialog noticeDialog = null;
    CallbackManager miracastStats = CallbackManager.getInstance();
    PlayerSourceManager sharingManager = PlayerSourceManager.getInstance();

    /**
     * 0 when the extra is absent; passed unchanged to startScanWithNotice.
     */
    int deviceScanType;
    /**
     * -1 when the extra is absent; used as the caller in connectDevice.
     */
    int callingPid;

    /**
     * Every dialog callback sets this before finishing. onStop treats the screen as cancelled only
     * while it is still false.
     */
    boolean dialogClosed = false;

    private ConfigurationReceiver configReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        Intent startIntent = getIntent();
        // Returning here leaves noticeDialog and configReceiver null, so the lifecycle methods
        // skip them through their null checks. onStop still resets the pending device because
        // dialogClosed stays false.
        if (null == startIntent) {
            logger.e("DisclaimerUniformActivity", "in onCreate, intent is null");
            return;
        }

        deviceScanType = Utils.getIntExtraSafe(startIntent, "com.huawei.airsharing.extra.SCAN_DEVICE_TYPE", 0);
        callingPid = Utils.getIntExtraSafe(startIntent, "com.huawei.airsharing.extra.EXTRA_CALLING_PID", -1);

        logger.d("DisclaimerUniformActivity", "mDeviceScanType = " + deviceScanType + "; mCallingPid ="
                + callingPid);

        logger.d("DisclaimerUniformActivity", "show NoticeDialog in");
        noticeDialog = new NoticeDialog(mContext);
        noticeDialog.show();

        noticeDialog.setNegativeListener(new ClickCallback() {

            @Override
            public void onClicked() {
                logger.d("DisclaimerUniformActivity", "setNegativeClicklistener");
                sharingManager.resetPendingDevice();
                miracastStats.notifyEventUpdate(3502, "NOTICE_DIALOG_CANCEL");
                dialogClosed = true;
                finish();
                noticeDialog.dismiss();
            }

        });

        noticeDialog.setPositiveListener(new ClickCallback() {

            @Override
            public void onClicked() {
                logger.d("DisclaimerUniformActivity", "setPositiveClicklistener");

                UtilTools.agreeDisclaimer(mContext);
                miracastStats.notifyEventUpdate(3503, "NOTICE_DIALOG_AGREE");

                dialogClosed = true;
                // The intent is read again at click time. Anything other than a ConnectInfo,
                // including a missing extra, takes the scan path.
                Parcelable data = Utils.getParcelableExtraSafe(getIntent(),
                        "com.huawei.airsharing.extra.EXTRA_CONNECT_INFO", null);
                if (data instanceof ConnectInfo) {
                    sharingManager.connectDevice(callingPid, (ConnectInfo) data);
                } else {
                    // With no target device, the scan runs under this process's own pid, not
                    // callingPid, using the scan type from the intent.
                    sharingManager.startEngine(null);
                    sharingManager.startScanWithNotice(false, Process.myPid(), deviceScanType);
                }

                finish();

                noticeDialog.dismiss();

            }
        });
        noticeDialog.setKeyListener(new ClickCallback() {

            @Override
            public void onClicked() {
                logger.d("DisclaimerUniformActivity", "setCancelClicklistener");
                sharingManager.resetPendingDevice();
                miracastStats.notifyEventUpdate(3502, "NOTICE_DIALOG_CANCEL");
                dialogClosed = true;
                finish();

                noticeDialog.dismiss();

            }

        });

        if (null != getApplicationContext() && null == configReceiver) {
            configReceiver = new ConfigurationReceiver(this, (byte) 0);

            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            this.getApplicationContext().registerReceiver(configReceiver, mIntentFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != noticeDialog) {
            noticeDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reaching onStop without any dialog callback counts as a cancel, with the same reset and
        // event as the cancel button.
        if (!dialogClosed) {
            sharingManager.resetPendingDevice();
            miracastStats.notifyEventUpdate(3502, "NOTICE_DIALOG_CANCEL");
        }

        if (null != noticeDialog) {
            noticeDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != noticeDialog) {
            noticeDialog.dismiss();
        }

        // Mirrors the registration in onCreate; clearing the field keeps a repeated pass from
        // unregistering twice.
        if (null != getApplicationContext() && null != configReceiver) {
            this.getApplicationContext().unregisterReceiver(configReceiver);
            configReceiver = null;
        }
    }
}
