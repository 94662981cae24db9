/*
 * Handles taps on rows of the device list. When a window cast session is active over a non-USB
 * link and the user has not yet agreed to end it, a tap only opens a system-alert confirmation
 * dialog; agreeing removes the current Wi-Fi P2P group and resumes device refresh. Otherwise the
 * tapped DeviceInfo2 is either treated as already connected, which closes the dialog and the
 * activity, or handed to the business layer's connectDevice along with the caller's package, pid
 * and scan type.
 */
package com.huawei.android.airsharing.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.device.HuaweiDevice;

/**
 * Listener to process click event on a device item.
 *
 */
final class DeviceItemClickListener implements AdapterView.OnItemClickListener
{
    final DeviceListActivity activity;

    /**
     * Set only by the confirmation dialog's buttons. Once the positive button makes it true, later
     * taps skip the dialog and go straight to the connect path, because within this class only the
     * negative button, which is reachable only from that dialog, clears it.
     */
    boolean disconnectConfirmed;

    private AlertDialog disconnectDialog;

    private DeviceItemClickListener(DeviceListActivity deviceListActivity)
    {
        this.activity = deviceListActivity;
        this.disconnectConfirmed = false;
    }

    /**
     * Removes the current Wi-Fi P2P group.
     */
    private void disconnectOtherWifiShare()
    {
        // A fresh P2P channel is opened on the application context's main looper for this one
        // request. It is closed in both result callbacks, so each call cleans up its own channel.
        Context context = activity.getApplicationContext();
        WifiP2pManager wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (wifiP2pManager == null)
        {
            DeviceListActivity.LOG.d("DeviceListActivity", "disconnectOtherWifiShare: wifiP2pManager is null");
        }
        else
        {
            final WifiP2pManager.Channel wifiP2pChannel = wifiP2pManager.initialize(context, context.getMainLooper(), null);
            wifiP2pManager.removeGroup(wifiP2pChannel, new WifiP2pManager.ActionListener()
            {
                @Override
                public void onSuccess()
                {
                    DeviceListActivity.LOG.d("DeviceListActivity", "disconnectOtherWifiShare onSuccess.");
                    wifiP2pChannel.close();
                }

                @Override
                public void onFailure(int reason)
                {
                    DeviceListActivity.LOG.w("DeviceListActivity", "disconnectOtherWifiShare onFailure reason: " + reason);
                    wifiP2pChannel.close();
                }
            });
        }
    }

    /**
     * Called when an item in the ListView is clicked.
     *
     * @param parent the reporting that reports clicking item
     * @param view the item that user clicked in item
     * @param position the position of item in adapter
     * @param id the ID of item in ListView
     */
    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // Taps on positions outside the current device list do nothing.
        if (position >= 0 && position < activity.deviceAdapter.devices.size())
        {
            DeviceInfo2 device = (DeviceInfo2) activity.deviceAdapter.devices.get(position);

            // The tapped device is not connected on this path; after the user confirms, a further
            // tap is needed to start the connection.
            if (activity.business.isInWindowsCastMode() && !activity.business.isInUsbWindowCastMode(activity.mContext)
                && !disconnectConfirmed)
            {
                AlertDialog.Builder disconnectCurrentDialogBuilder = new AlertDialog.Builder(activity.mContext,
                    activity.mContext.getResources()
                        .getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null));

                String title = activity.mContext.getString(R.string.disconnect);
                disconnectCurrentDialogBuilder.setTitle(title);
                String msg = activity.mContext.getString(R.string.wd_list_dialog_disconnect_current);
                disconnectCurrentDialogBuilder.setMessage(msg);

                String btnMsg = activity.mContext.getString(R.string.disconnect);
                disconnectCurrentDialogBuilder.setPositiveButton(btnMsg, new
                    DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            disconnectConfirmed = true;
                            disconnectOtherWifiShare();
                            activity.continueRefresh();
                        }
                    });

                String cancelStr = activity.mContext.getString(R.string.cancel);
                disconnectCurrentDialogBuilder.setNegativeButton(cancelStr, new
                    DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            disconnectConfirmed = false;
                        }
                    });
                disconnectDialog = disconnectCurrentDialogBuilder.create();

                // The window type is set before show() so the dialog is shown as a system alert
                // window rather than one attached to the activity.
                disconnectDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                disconnectDialog.show();
            }
            else if (device != null)
            {
                boolean isConnectedDevice = activity.business.isDeviceAvailable(device);
                if (isConnectedDevice)
                {
                    DeviceListActivity.LOG.d("DeviceListActivity", "click device dev is connected");
                    activity.contentDialog.dismiss();
                    activity.finish();
                }
                else
                {
                    // Any pending timeout task is cancelled and mStartTime is set to the time of
                    // this tap before connectDevice is called.
                    activity.cancelTimeoutTask();
                    activity.mStartTime = System.currentTimeMillis();
                    activity.business.connectDevice(device, activity.callerPackage, activity.callingPid,
                        activity.scanDeviceType);
                    // For Miracast or hisight devices, or the device subtype tested by instanceof,
                    // the dialog and activity stay open after connectDevice. Every other device
                    // closes both immediately.
                    if (device.hasMiracastDevice() || device instanceof HuaweiDevice || device.hasHisightDevice())
                    {
                        return;
                    }
                    activity.contentDialog.dismiss();
                    activity.finish();
                }
            }
        }
    }

    DeviceItemClickListener(DeviceListActivity tmpActivity, byte other)
    {
        this(tmpActivity);
    }
}
