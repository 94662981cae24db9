package com.huawei.android.airsharing.api;

import android.content.Context;

import com.huawei.android.airsharing.service.GroupManager;

/**
 * Builds the managers of the legacy sharing API.
 */
public class AirSharingFactory {
    private Context mContext;

    public AirSharingFactory(Context context) {
        mContext = context;
    }

    public IGroupManager buildHwGroupManager() {
        return new GroupManager(mContext);
    }
}
