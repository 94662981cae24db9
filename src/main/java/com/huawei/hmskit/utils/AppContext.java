/*
 * Holds one process-wide Context and its package name in static fields, which setContext writes
 * and getContext reads.
 */
package com.huawei.hmskit.utils;

import android.content.Context;

public  abstract class AppContext {

    private static Context context;
    private static String packageName;

    public static Context getContext(){
        return context;
    }

    public static void setContext(Context context){
        AppContext.context = context;
        // A null context clears the stored context but keeps the previous package name.
        if (context != null){
            AppContext.packageName = context.getPackageName();
        }
    }
}
