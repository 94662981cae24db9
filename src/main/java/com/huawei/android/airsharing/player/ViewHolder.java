/*
 * Holds a row's icon, name, status and trailing view so DeviceListAdapter can rebind a recycled
 * row without repeating findViewById.
 */
package com.huawei.android.airsharing.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List item view.
 *
 */
final class ViewHolder
{
    View mView;

    ImageView iconView;

    TextView stateView;

    TextView nameView;

    private ViewHolder()
    {
    }

    ViewHolder(byte other)
    {
        this();
    }
}
