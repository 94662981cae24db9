package com.huawei.hmskit.kit.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.huawei.hmskit.kitsupport.log.HMSLog;
import com.huawei.hmskit.utils.KitUtil;

/**
 * Resolves error 12 (the kit service could not be bound in time) inside BridgeActivity: it opens
 * the kit host app's details, where the user can enable or update it.
 */
public class ResolutionDelegate {
    public void onBridgeActivityCreate(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", KitUtil.getHmsPackageName(activity), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            HMSLog.e("ResolutionDelegate", "no activity to resolve the kit host");
        }
        activity.finish();
    }
}
