/*
 * Supplies rows for the device list from the package-visible devices list, which other classes
 * also read by position. getView inflates a row once, caches its child views in a ViewHolder
 * stored as the view tag, and on each bind fills the name, icon and status from the DeviceInfo2 at
 * that position. Later rules then override the status: a failed target Miracast device shows a
 * failure message, and the business layer's connected device shows the connected text in the
 * selected style.
 */
package com.huawei.android.airsharing.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.looper.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the adapter to convert device into an item for the ListView.
 *
 */
final class DeviceListAdapter extends BaseAdapter
{
    /**
     * A raw list; the element casts in getView and in the item click listener assume DeviceInfo2
     * entries or null.
     */
    List devices = new ArrayList();

    private DeviceListActivity activity;

    private DeviceListAdapter(DeviceListActivity deviceListActivity)
    {
        this.activity = deviceListActivity;
    }

    @Override
    public final int getCount()
    {
        return devices.size();
    }

    @Override
    public final Object getItem(int position)
    {
        return position >= 0 && position < devices.size() ? devices.get(position) : null;
    }

    @Override
    public final long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    /**
     * Get a view that displays the device item.
     *
     * @return the created device view.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.devicelist_item, null);

            ViewHolder holder = new ViewHolder((byte) 0);
            holder.iconView = (ImageView) view.findViewById(R.id.imageview_device_icon1);
            holder.nameView = (TextView) view.findViewById(R.id.textview_device_name);
            holder.stateView = (TextView) view.findViewById(R.id.textview_device_state);
            holder.mView = view.findViewById(R.id.listview_view);
            view.setTag(holder);
        }

        if (position >= 0 && position < devices.size())
        {
            ViewHolder holder = (ViewHolder) view.getTag();
            ImageView iconView = holder.iconView;
            TextView nameView = holder.nameView;
            TextView stateView = holder.stateView;
            View mView = holder.mView;

            DeviceInfo2 device = (DeviceInfo2) devices.get(position);
            if (device != null)
            {
                nameView.setText(device.getName());
                int imageId = device.getDisconnectedIcon();
                if (imageId != -1)
                {
                    iconView.setImageResource(imageId);
                }
                else
                {
                    iconView.setImageDrawable(null);
                }
                stateView.setText(device.getStatusStringRes());
                // The status line is shown only in PC mode by default; the failure and connected
                // checks below can still make it visible.
                if (!Utils.IS_PC_MODE)
                {
                    stateView.setVisibility(View.GONE);
                }
                else
                {
                    stateView.setVisibility(View.VISIBLE);
                }
                nameView.setTextAppearance(activity.unselectedStyle);
            }

            // show connect failure if the device matches
            if (activity.targetDevice != null && device != null
                && device.isSameMiracast(activity.targetDevice.getMiracastDevice()))
            {
                stateView.setVisibility(View.VISIBLE);
                stateView.setText(activity.getResources().getString(R.string.connect_failed_new));
            }

            // set selected item
            DeviceInfo2 targetDevice = activity.business.getConnectedDevice();
            // DeviceInfo2 does not override equals, so for plain DeviceInfo2 instances this
            // matches only the very object the business layer holds as connected. Because it runs
            // after the failure check, a connected device shows the connected text.
            if (targetDevice != null && device != null && device.equals(targetDevice))
            {
                stateView.setVisibility(View.VISIBLE);
                stateView.setText(activity.getResources().getString(R.string.connected));
                nameView.setTextAppearance(activity.mContext, activity.selectedStyle);
                activity.mProgressBar.setVisibility(View.GONE);
            }

            // The last row hides mView; for example, with three devices position 2 hides it while
            // positions 0 and 1 show it.
            if (position == devices.size() - 1)
            {
                mView.setVisibility(View.GONE);
            }
            else
            {
                mView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Out-of-range positions still return a view, with the icon and name hidden, instead
            // of throwing.
            DeviceListActivity.LOG.e("DeviceListActivity", "position is out Of Bounds");
            ViewHolder holder = (ViewHolder) view.getTag();
            ImageView iconView = holder.iconView;
            TextView nameView = holder.nameView;
            iconView.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
        }

        return view;
    }

    DeviceListAdapter(DeviceListActivity deviceListActivity, byte other)
    {
        this(deviceListActivity);
    }
}
