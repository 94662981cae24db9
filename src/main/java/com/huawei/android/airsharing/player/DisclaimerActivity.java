/*
 * Hosts the disclaimer NoticeDialog as a screen of its own. onCreate builds and shows the dialog,
 * wires its three callbacks, and registers ConfigChangeReceiver3 on the application context for
 * configuration changes; onDestroy unregisters it. Agreeing records consent through
 * UtilTools.agreeDisclaimer and opens DeviceListActivity, while declining or the key callback just
 * closes the screen. Each callback finishes the activity, and onPause finishes it too, so it lives
 * only while it is in front.
 */
package com.huawei.android.airsharing.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.looper.Logger;

public class DisclaimerActivity extends Activity {

    final static Logger logger = Logger.getInstance();

    Context mContext = null;
    NoticeDialog noticeDialog = null;

    private ConfigChangeReceiver3 configReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        noticeDialog = new NoticeDialog(mContext);
        noticeDialog.show();
        logger.d("DisclaimerActivity", "show NoticeDialog in");

        noticeDialog.setNegativeListener(new ClickCallback() {

            @Override
            public void onClicked() {
                logger.d("DisclaimerActivity", "setNegativeClicklistener");

                // finish comes before dismiss. onStop and onDestroy dismiss the dialog again,
                // guarded only by a null check.
                finish();
                noticeDialog.dismiss();

            }

        });
        noticeDialog.setPositiveListener(new ClickCallback() {

            @Override
            public void onClicked() {
                logger.d("DisclaimerActivity", "setPositiveClicklistener");

                UtilTools.agreeDisclaimer(mContext);

                Intent intent = new Intent(DisclaimerActivity.this, DeviceListActivity.class);
                // CLEAR_TOP brings an existing DeviceListActivity to the front and removes the
                // activities above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    logger.e("DisclaimerActivity", "DevicelistActivityNotFoundException");
                }

                finish();
                noticeDialog.dismiss();

            }
        });
        noticeDialog.setKeyListener(new ClickCallback() {

            @Override
            public void onClicked() {
                logger.d("DisclaimerActivity", "setCancelClicklistener");

                finish();

                noticeDialog.dismiss();
            }

        });

        // The receiver is registered on the application context, so it outlives the activity
        // unless unregistered; the null check on configReceiver keeps it from being registered
        // twice.
        if (null != getApplicationContext() && null == configReceiver) {
            configReceiver = new ConfigChangeReceiver3(this, (byte) 0);

            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            this.getApplicationContext().registerReceiver(configReceiver, mIntentFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the dialog again on each resume, including the first one right after onCreate.
        if (null != noticeDialog) {
            noticeDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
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

        // Unregisters from the same application context it was registered on. Clearing the field
        // lets the null check skip a repeated unregister.
        if (null != getApplicationContext() && null != configReceiver) {
            this.getApplicationContext().unregisterReceiver(configReceiver);
            configReceiver = null;
        }
    }
}
