/*
 * Gives static access to platform members reached through reflection: reading public static String
 * constants from Settings.Global and Context, looking up system service binders by name, building
 * key events, registering a broadcast receiver or content observer for a given user, and setting
 * an app name on a notification builder. Each method loads its class by name and resolves its
 * Method once into static fields, so later calls reuse them; contextClass and serviceManagerClass
 * are each shared by two methods. Caught reflection failures are logged by exception type only and
 * turn into a null or default result, or a silent no-op for the void method, so callers must check
 * what comes back.
 */
package com.huawei.android.airsharing.reflect;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserHandle;
import android.view.KeyEvent;

import com.huawei.android.airsharing.looper.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectTools {

    private static final Logger logger = Logger.getInstance();
    /**
     * These Class and Method caches start null and are filled on the first successful lookup; a
     * failed lookup leaves them null, so the next call tries again.
     */
    private static Class settingsGlobalClass = null;
    private static Class serviceManagerClass = null;
    private static Class keyEventClass = null;
    private static Class contextClass = null;
    private static Class contentResolverClass = null;
    private static Class notificationBuilderClass = null;
    private static Method serviceLookupMethod = null;
    private static Method checkServiceMethod = null;
    private static Method obtainKeyEventMethod = null;
    private static Method registerReceiverAsUserMethod = null;
    private static Method registerContentObserverMethod = null;
    private static Method setAppNameMethod = null;

    /**
     * Returns the value of the named public static field of Settings.Global as a string, or null
     * if the class or field cannot be reached.
     */
    public static String getGlobalSetting(String key) {
        String globalSetting = null;
        try {
            if (settingsGlobalClass == null) {
                settingsGlobalClass = Class.forName("android.provider.Settings$Global");
            }
            // getField finds only public fields. For a static field Field.get ignores its
            // argument, so passing String.class has no effect, and String.valueOf turns a null
            // field value into the text "null" rather than null.
            globalSetting = String.valueOf(settingsGlobalClass.getField(key).get(String.class));
        } catch (IllegalArgumentException e) {
            logger.e("ReflectTools", "IllegalArgumentException");
        } catch (SecurityException e) {
            logger.e("ReflectTools", "SecurityException");
        } catch (ClassNotFoundException e) {
            logger.e("ReflectTools", "ClassNotFoundException");
        } catch (NoSuchFieldException e) {
            logger.e("ReflectTools", "NoSuchFieldException");
        } catch (IllegalAccessException e) {
            logger.e("ReflectTools", "IllegalAccessException");
        }
        return globalSetting;
    }

    /**
     * Returns the binder that ServiceManager.getService yields for the name, or null on failure or
     * when the result is not an IBinder; unlike checkService it logs nothing when the binder is
     * absent.
     */
    public static IBinder getService(String name) {
        IBinder ret = null;
        try {
            if (serviceManagerClass == null) {
                serviceManagerClass = Class.forName("android.os.ServiceManager");
            }
            if (serviceLookupMethod == null) {
                // getDeclaredMethod sees only methods declared on ServiceManager itself, and this
                // one must take a single String parameter.
                serviceLookupMethod = serviceManagerClass.getDeclaredMethod("getService", new Class[] { String.class });
            }
            // Static method, so the receiver passed to invoke is null.
            Object returned = serviceLookupMethod.invoke(null, new Object[] { name });
            if (returned instanceof IBinder) {
                ret = (IBinder) returned;
            }
        } catch (IllegalArgumentException e) {
            logger.e("ReflectTools", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            logger.e("ReflectTools", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            logger.e("ReflectTools", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            logger.e("ReflectTools", "InvocationTargetException");
        } catch (SecurityException e) {
            logger.e("ReflectTools", "SecurityException");
        } catch (ClassNotFoundException e) {
            logger.e("ReflectTools", "ClassNotFoundException");
        }
        return ret;
    }

    /**
     * Same flow as getService but through checkService, with its own cached Method while sharing
     * the loaded ServiceManager class.
     */
    public static IBinder checkService(String name) {
        IBinder ret = null;
        try {
            if (serviceManagerClass == null) {
                serviceManagerClass = Class.forName("android.os.ServiceManager");
            }
            if (checkServiceMethod == null) {
                checkServiceMethod = serviceManagerClass
                        .getDeclaredMethod("checkService", new Class[] { String.class });
            }
            Object returned = checkServiceMethod.invoke(null, new Object[] { name });
            if (returned instanceof IBinder) {
                ret = (IBinder) returned;
            }
        } catch (IllegalArgumentException e) {
            logger.e("ReflectTools", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            logger.e("ReflectTools", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            logger.e("ReflectTools", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            logger.e("ReflectTools", "InvocationTargetException");
        } catch (SecurityException e) {
            logger.e("ReflectTools", "SecurityException");
        } catch (ClassNotFoundException e) {
            logger.e("ReflectTools", "ClassNotFoundException");
        }
        // Reached after both success and caught failures, so a missing service and a reflection
        // error produce the same log line naming the service.
        if (null == ret) {
            logger.e("ReflectTools", "Can not find " + name + " from ServiceManager");
        }
        return ret;
    }

    /**
     * Builds a KeyEvent through the static twelve-argument obtain overload; returns null if that
     * overload cannot be found or invoked.
     */
    public static KeyEvent obtainKeyEvent(long downTime, long eventTime, int action, int code, int repeat,
            int metaState, int device, int scanCode, int flags, int source, int keycharacterMap,
            String characters) {
        KeyEvent result = null;
        Object returned = null;
        try {
            if (keyEventClass == null) {
                keyEventClass = Class.forName("android.view.KeyEvent");
            }
            if (obtainKeyEventMethod == null) {
                // Parameter types must match the overload in order: two longs, nine ints, then a
                // String.
                obtainKeyEventMethod = keyEventClass.getDeclaredMethod("obtain", new Class[] { Long.TYPE, Long.TYPE,
                        Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE,
                        Integer.TYPE, Integer.TYPE, Integer.TYPE, String.class
                        });
            }
            // repeat, scan code and flags are always 0, characters always null
            returned = obtainKeyEventMethod.invoke(null, new Object[] { downTime, eventTime,
                    action, code, 0, metaState, device, 0, 0, source, keycharacterMap, null
                    });
            // A null return fails instanceof, so result stays null.
            if (returned instanceof KeyEvent) {
                result = (KeyEvent) returned;
            }
        } catch (IllegalArgumentException e) {
            logger.e("ReflectTools", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            logger.e("ReflectTools", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            logger.e("ReflectTools", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            logger.e("ReflectTools", "InvocationTargetException");
        } catch (SecurityException e) {
            logger.e("ReflectTools", "SecurityException");
        } catch (ClassNotFoundException e) {
            logger.e("ReflectTools", "ClassNotFoundException");
        }
        return result;
    }

    /**
     * Calls registerReceiverAsUser on the given context and returns the Intent it yields, or null
     * when reflection fails or the call returns no Intent.
     */
    public static Intent registerReceiverAsUser(Context context, BroadcastReceiver receiver, UserHandle user,
            IntentFilter filter, String broadcastPermission, Handler scheduler) {
        Intent result = null;
        Object returned = null;
        try {
            if (contextClass == null) {
                contextClass = Class.forName("android.content.Context");
            }
            if (registerReceiverAsUserMethod == null) {
                // Looked up on Context itself with getDeclaredMethod, then invoked on the passed
                // instance, which dispatches to that object's own override.
                registerReceiverAsUserMethod = contextClass.getDeclaredMethod("registerReceiverAsUser", new Class[] {
                        BroadcastReceiver.class, UserHandle.class, IntentFilter.class, String.class, Handler.class
                });
            }
            // the scheduler is passed on; a null scheduler runs the receiver on the main thread
            returned = registerReceiverAsUserMethod.invoke(context, new Object[] {
                    receiver, user, filter, broadcastPermission, scheduler
            });
            if (returned instanceof Intent) {
                result = (Intent) returned;
            }
        } catch (IllegalArgumentException e) {
            logger.e("ReflectTools", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            logger.e("ReflectTools", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            logger.e("ReflectTools", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            logger.e("ReflectTools", "InvocationTargetException");
        } catch (SecurityException e) {
            logger.e("ReflectTools", "SecurityException");
        } catch (ClassNotFoundException e) {
            logger.e("ReflectTools", "ClassNotFoundException");
        }
        return result;
    }

    /**
     * Returns a public static String constant of Context by field name; on failure it returns an
     * empty string, unlike getGlobalSetting, which returns null.
     */
    public static String getContextField(String key) {
        String contextField = "";
        try {
            if (contextClass == null) {
                contextClass = Class.forName("android.content.Context");
            }
            // As in getGlobalSetting, the argument to get is ignored for a static field, and a
            // null value becomes the text "null".
            contextField = String.valueOf(contextClass.getField(key).get(String.class));
        } catch (IllegalArgumentException e) {
            logger.e("ReflectTools", "IllegalArgumentException");
        } catch (SecurityException e) {
            logger.e("ReflectTools", "SecurityException");
        } catch (ClassNotFoundException e) {
            logger.e("ReflectTools", "ClassNotFoundException");
        } catch (NoSuchFieldException e) {
            logger.e("ReflectTools", "NoSuchFieldException");
        } catch (IllegalAccessException e) {
            logger.e("ReflectTools", "IllegalAccessException");
        }
        return contextField;
    }

    /**
     * Registers the observer through the four-argument overload that takes a user handle; failures
     * are only logged, so the caller gets no sign that registration did not happen.
     */
    public static void registerContentObserver(ContentResolver cr, Uri uri, boolean notifyForDescendents,
            ContentObserver observer, int userHandle) {
        try {
            if (contentResolverClass == null) {
                contentResolverClass = Class.forName("android.content.ContentResolver");
            }
            if (registerContentObserverMethod == null) {
                // Boolean.TYPE and Integer.TYPE pick the primitive boolean and int parameters; the
                // boxed arguments are unboxed by the reflective call.
                registerContentObserverMethod = contentResolverClass.getDeclaredMethod("registerContentObserver",
                        new Class[] { Uri.class, Boolean.TYPE, ContentObserver.class, Integer.TYPE });
            }
            // notifies for descendants as requested and registers with the given user handle
            registerContentObserverMethod.invoke(cr, new Object[] {
                    uri, notifyForDescendents, observer, userHandle
            });
        } catch (IllegalArgumentException e) {
            logger.e("ReflectTools", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            logger.e("ReflectTools", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            logger.e("ReflectTools", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            logger.e("ReflectTools", "InvocationTargetException");
        } catch (SecurityException e) {
            logger.e("ReflectTools", "SecurityException");
        } catch (ClassNotFoundException e) {
            logger.e("ReflectTools", "ClassNotFoundException");
        }
    }

    /**
     * Sets the app name on the builder and returns the builder the call yields, or null on
     * failure, so chaining on the result needs a null check.
     */
    public static Notification.Builder setAppName(Notification.Builder notificationBuilder, String name) {
        Object returned = null;
        Notification.Builder result = null;
        try {
            if (notificationBuilderClass == null) {
                notificationBuilderClass = Class.forName("android.app.Notification$Builder");
            }
            if (setAppNameMethod == null) {
                // The lookup asks for a CharSequence parameter; the String name is accepted
                // because String implements CharSequence.
                setAppNameMethod = notificationBuilderClass.getDeclaredMethod("setAppName", new Class[] {
                        CharSequence.class
                });
            }
            returned = setAppNameMethod.invoke(notificationBuilder, new Object[] { name });
            if (returned instanceof Notification.Builder) {
                result = (Notification.Builder) returned;
            }
        } catch (IllegalArgumentException e) {
            logger.e("ReflectTools", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            logger.e("ReflectTools", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            logger.e("ReflectTools", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            logger.e("ReflectTools", "InvocationTargetException");
        } catch (SecurityException e) {
            logger.e("ReflectTools", "SecurityException");
        } catch (ClassNotFoundException e) {
            logger.e("ReflectTools", "ClassNotFoundException");
        }
        return result;
    }
}
