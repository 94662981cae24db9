/*
 * Opens the notification panel by reflectively calling expandNotificationsPanel on a wrapped
 * StatusBarManager object, resolving the method once into a static cache shared by all instances;
 * failures are logged by exception type and swallowed.
 */
package com.huawei.android.airsharing.reflect;

import android.app.StatusBarManager;

import com.huawei.android.airsharing.looper.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectStatusBarManager {
    private static final Logger logger = Logger.getInstance();
    private static Class statusBarManagerClass = null;
    private static Method expandNotificationsPanelMethod = null;
    private Object statusBarManager = null;

    public ReflectStatusBarManager(Object statusBarManager) {
        super();
        this.statusBarManager = statusBarManager;
    }

    public final void expandNotificationsPanel() {
        try {
            if (statusBarManagerClass == null) {
                statusBarManagerClass = StatusBarManager.class;
            }
            // A null wrapped object only logs an error, and no method lookup happens in that case.
            if (statusBarManager == null) {
                logger.e("ReflectStatusBarManager", "mStatusBarManager is null");
            } else {
                if (expandNotificationsPanelMethod == null) {
                    // The empty parameter list selects the no-argument method; after a failed
                    // lookup the field stays null and is retried on the next call.
                    expandNotificationsPanelMethod = statusBarManagerClass.getDeclaredMethod("expandNotificationsPanel",
                            new Class[] {});
                }
                // Called with no arguments through the varargs form of invoke.
                expandNotificationsPanelMethod.invoke(statusBarManager);
            }
        } catch (IllegalArgumentException e) {
            logger.e("ReflectStatusBarManager", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            logger.e("ReflectStatusBarManager", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            logger.e("ReflectStatusBarManager", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            logger.e("ReflectStatusBarManager", "InvocationTargetException");
        } catch (SecurityException e) {
            logger.e("ReflectStatusBarManager", "SecurityException");
        }
    }
}
