/*
 * Stores the application context in UtilTools when the process starts, before any activity or
 * service is created.
 */
package com.huawei.android.airsharing.service;

import android.app.Application;

import com.huawei.android.airsharing.authority.UtilTools;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        UtilTools.setApplicationContext(getApplicationContext());
    }
}
