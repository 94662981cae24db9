/*
 * Calls DisplayManager methods by reflection on a target object given to the constructor or built
 * by getDisplayManager. The Class object and each Method are cached in static fields shared by all
 * instances, while each instance keeps its own target. Every call loads the class if needed, looks
 * its Method up once and invokes it. Any caught exception is logged and turned into a default: an
 * empty WifiDisplayStatus, an empty array, null or -1. The instance calls other than
 * getDisplayManager do nothing useful until the target is non-null, so a non-null constructor
 * argument or a successful getDisplayManager call must come first.
 */
package com.huawei.android.airsharing.reflect;

import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;

import com.huawei.android.airsharing.looper.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectDisplayManager {
    private static final Logger sLog = Logger.getInstance();

    /**
     * Receiver for every reflective instance call; once it is non-null, no method here replaces
     * it.
     */
    private Object displayManager = null;

    /**
     * Shared by all instances and loaded lazily by whichever method runs first; it stays null
     * after a failed load, so later calls try again.
     */
    private static Class displayManagerClass = null;

    /**
     * Each Method field below is filled on its first successful lookup and reused afterward by
     * every instance.
     */
    private static Method getWifiDisplayStatusMethod = null;

    private static Method pauseWifiDisplayMethod = null;

    private static Method resumeWifiDisplayMethod = null;

    private static Method connectWifiDisplayMethod = null;

    private static Method disconnectWifiDisplayMethod = null;

    private static Method getDisplaysMethod = null;

    private static Method createVirtualDisplayMethod = null;

    /**
     * A null argument is accepted; getDisplayManager can later build a target.
     */
    public ReflectDisplayManager(Object manager) {
        displayManager = manager;
    }

    /**
     * Returns null if the class could not be loaded.
     */
    public static Class getDisplayManagerClass() {
        if (displayManagerClass == null) {
            try {
                displayManagerClass =
                    Class.forName("android.hardware.display.DisplayManager");
            } catch (IllegalArgumentException e) {
                sLog.e("ReflectDisplayManager", "IllegalArgumentException");
            } catch (SecurityException e) {
                sLog.e("ReflectDisplayManager", "SecurityException");
            } catch (ClassNotFoundException e) {
                sLog.e("ReflectDisplayManager", "ClassNotFoundException");
            }
        }
        return displayManagerClass;
    }

    /**
     * getDisplayManager.
     *
     * @return Object. return null if failed.
     */
    public Object getDisplayManager() {
        // Builds a target only when none exists, so an object given to the constructor is returned
        // unchanged.
        if (displayManager == null) {
            try {
                if (displayManagerClass == null) {
                    displayManagerClass =
                        Class.forName("android.hardware.display.DisplayManager");
                }
                // Uses the public no-argument constructor; if that fails, the target stays null
                // and null is returned.
                Constructor cons = displayManagerClass.getConstructor();
                displayManager = cons.newInstance();
            } catch (IllegalArgumentException e) {
                sLog.e("ReflectDisplayManager", "IllegalArgumentException");
            } catch (NoSuchMethodException e) {
                sLog.e("ReflectDisplayManager", "NoSuchMethodException");
            } catch (IllegalAccessException e) {
                sLog.e("ReflectDisplayManager", "IllegalAccessException");
            } catch (InvocationTargetException e) {
                sLog.e("ReflectDisplayManager", "InvocationTargetException");
            } catch (SecurityException e) {
                sLog.e("ReflectDisplayManager", "SecurityException");
            } catch (ClassNotFoundException e) {
                sLog.e("ReflectDisplayManager", "ClassNotFoundException");
            } catch (InstantiationException e) {
                sLog.e("ReflectDisplayManager", "InstantiationException");
            }
        }
        return displayManager;
    }

    /**
     * getWifiDisplayStatus.
     *
     * @return WifiDisplayStatus.
     */
    public WifiDisplayStatus getWifiDisplayStatus() {
        // Returned as it is when there is no target or the call fails, so the result is never
        // null.
        WifiDisplayStatus status = new WifiDisplayStatus(null);
        try {
            if (displayManagerClass == null) {
                displayManagerClass =
                    Class.forName("android.hardware.display.DisplayManager");
            }
            // With no target, no lookup or invocation happens and no error is logged.
            if (displayManager != null) {
                if (getWifiDisplayStatusMethod == null) {
                    getWifiDisplayStatusMethod =
                        displayManagerClass.getDeclaredMethod("getWifiDisplayStatus");
                }
                Object res = getWifiDisplayStatusMethod.invoke(displayManager);
                // Wraps whatever the hidden call returned, including null.
                status = new WifiDisplayStatus(res);
            }
        } catch (IllegalArgumentException e) {
            sLog.e("ReflectDisplayManager", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            sLog.e("ReflectDisplayManager", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            sLog.e("ReflectDisplayManager", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            sLog.e("ReflectDisplayManager", "InvocationTargetException");
        } catch (SecurityException e) {
            sLog.e("ReflectDisplayManager", "SecurityException");
        } catch (ClassNotFoundException e) {
            sLog.e("ReflectDisplayManager", "ClassNotFoundException");
        }
        return status;
    }

    /**
     * connect Wifi Display.
     *
     * @param string
     *            address.
     */
    public void connectWifiDisplay(String string) {
        // The address is passed as the single String argument; nothing is returned, so a failure
        // is visible only in the log.
        try {
            if (displayManagerClass == null) {
                displayManagerClass =
                    Class.forName("android.hardware.display.DisplayManager");
            }
            if (displayManager == null) {
                sLog.e("ReflectDisplayManager", "DisplayManager is null");
            } else {
                if (connectWifiDisplayMethod == null) {
                    // The lookup needs a method with exactly one String parameter declared on
                    // DisplayManager itself.
                    connectWifiDisplayMethod =
                        displayManagerClass.getDeclaredMethod("connectWifiDisplay",
                        String.class);
                }
                connectWifiDisplayMethod.invoke(displayManager, string);
            }
        } catch (IllegalArgumentException e) {
            sLog.e("ReflectDisplayManager", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            sLog.e("ReflectDisplayManager", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            sLog.e("ReflectDisplayManager", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            sLog.e("ReflectDisplayManager", "InvocationTargetException");
        } catch (SecurityException e) {
            sLog.e("ReflectDisplayManager", "SecurityException");
        } catch (ClassNotFoundException e) {
            sLog.e("ReflectDisplayManager", "ClassNotFoundException");
        }
    }

    /**
     * disconnect Wifi Display.
     */
    public void disconnectWifiDisplay() {
        try {
            if (displayManagerClass == null) {
                displayManagerClass =
                    Class.forName("android.hardware.display.DisplayManager");
            }
            if (displayManager == null) {
                sLog.e("ReflectDisplayManager", "DisplayManager is null");
            } else {
                if (disconnectWifiDisplayMethod == null) {
                    disconnectWifiDisplayMethod =
                        displayManagerClass.getDeclaredMethod("disconnectWifiDisplay");
                }
                // Called with no arguments on the stored target; a failure inside it is logged as
                // InvocationTargetException.
                disconnectWifiDisplayMethod.invoke(displayManager);
            }
        } catch (IllegalArgumentException e) {
            sLog.e("ReflectDisplayManager", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            sLog.e("ReflectDisplayManager", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            sLog.e("ReflectDisplayManager", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            sLog.e("ReflectDisplayManager", "InvocationTargetException");
        } catch (SecurityException e) {
            sLog.e("ReflectDisplayManager", "SecurityException");
        } catch (ClassNotFoundException e) {
            sLog.e("ReflectDisplayManager", "ClassNotFoundException");
        }
    }

    /**
     * pause Wifi Display.
     */
    public void pauseWifiDisplay() {
        try {
            if (displayManagerClass == null) {
                displayManagerClass =
                    Class.forName("android.hardware.display.DisplayManager");
            }
            if (displayManager == null) {
                sLog.e("ReflectDisplayManager", "DisplayManager is null");
            } else {
                if (pauseWifiDisplayMethod == null) {
                    pauseWifiDisplayMethod =
                        displayManagerClass.getDeclaredMethod("pauseWifiDisplay");
                }
                // Same steps as disconnectWifiDisplay, using its own cached Method.
                pauseWifiDisplayMethod.invoke(displayManager);
            }
        } catch (IllegalArgumentException e) {
            sLog.e("ReflectDisplayManager", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            sLog.e("ReflectDisplayManager", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            sLog.e("ReflectDisplayManager", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            sLog.e("ReflectDisplayManager", "InvocationTargetException");
        } catch (SecurityException e) {
            sLog.e("ReflectDisplayManager", "SecurityException");
        } catch (ClassNotFoundException e) {
            sLog.e("ReflectDisplayManager", "ClassNotFoundException");
        }
    }

    /**
     * resume Wifi Display.
     */
    public void resumeWifiDisplay() {
        try {
            if (displayManagerClass == null) {
                displayManagerClass =
                    Class.forName("android.hardware.display.DisplayManager");
            }
            if (displayManager == null) {
                sLog.e("ReflectDisplayManager", "DisplayManager is null");
            } else {
                if (resumeWifiDisplayMethod == null) {
                    resumeWifiDisplayMethod =
                        displayManagerClass.getDeclaredMethod("resumeWifiDisplay");
                }
                // Same steps as pauseWifiDisplay, using its own cached Method.
                resumeWifiDisplayMethod.invoke(displayManager);
            }
        } catch (IllegalArgumentException e) {
            sLog.e("ReflectDisplayManager", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            sLog.e("ReflectDisplayManager", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            sLog.e("ReflectDisplayManager", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            sLog.e("ReflectDisplayManager", "InvocationTargetException");
        } catch (SecurityException e) {
            sLog.e("ReflectDisplayManager", "SecurityException");
        } catch (ClassNotFoundException e) {
            sLog.e("ReflectDisplayManager", "ClassNotFoundException");
        }
    }

    /**
     * getString.
     *
     * @param string
     *            name of a static field of DisplayManager.
     * @return String. null if failed.
     */
    public static String getString(String string) {
        String action = null;
        try {
            if (displayManagerClass == null) {
                displayManagerClass =
                    Class.forName("android.hardware.display.DisplayManager");
            }
            // String.valueOf turns a null field value into the text "null" and any non-String
            // value into its text, so only lookup or access failures give null.
            action = String.valueOf(displayManagerClass.getField(string).get(String.class));
        } catch (IllegalArgumentException e) {
            sLog.e("ReflectDisplayManager", "IllegalArgumentException");
        } catch (SecurityException e) {
            sLog.e("ReflectDisplayManager", "SecurityException");
        } catch (ClassNotFoundException e) {
            sLog.e("ReflectDisplayManager", "ClassNotFoundException");
        } catch (NoSuchFieldException e) {
            sLog.e("ReflectDisplayManager", "NoSuchFieldException");
        } catch (IllegalAccessException e) {
            sLog.e("ReflectDisplayManager", "IllegalAccessException");
        }
        return action;
    }

    public static int getInt(String string) {
        int value = -1;
        try {
            if (displayManagerClass == null) {
                displayManagerClass =
                    Class.forName("android.hardware.display.DisplayManager");
            }
            // Reads a public static field by name; the argument to get is ignored for static
            // fields, and -1 comes back on any caught failure.
            value = (Integer) displayManagerClass.getField(string).get(int.class);
        } catch (IllegalArgumentException e) {
            sLog.e("ReflectDisplayManager", "IllegalArgumentException");
            value = -1;
        } catch (SecurityException e) {
            sLog.e("ReflectDisplayManager", "SecurityException");
            value = -1;
        } catch (ClassNotFoundException e) {
            sLog.e("ReflectDisplayManager", "ClassNotFoundException");
            value = -1;
        } catch (NoSuchFieldException e) {
            sLog.e("ReflectDisplayManager", "NoSuchFieldException");
            value = -1;
        } catch (IllegalAccessException e) {
            sLog.e("ReflectDisplayManager", "IllegalAccessException");
            value = -1;
        }
        return value;
    }

    /**
     * getDisplays.
     *
     * @return Display[].
     */
    public Display[] getDisplays() {
        // An empty array rather than null is returned on failure, so callers can loop over it
        // without a null check.
        Display[] displays = new Display[0];
        try {
            if (displayManagerClass == null) {
                displayManagerClass =
                    Class.forName("android.hardware.display.DisplayManager");
            }
            if (displayManager == null) {
                sLog.e("ReflectDisplayManager", "DisplayManager is null");
            } else {
                if (getDisplaysMethod == null) {
                    getDisplaysMethod =
                        displayManagerClass.getDeclaredMethod("getDisplays");
                }
                Object res = getDisplaysMethod.invoke(displayManager);
                // The instanceof test also rejects a null result and leaves the empty array.
                if (res instanceof Display[]) {
                    displays = (Display[]) res;
                }
            }
        } catch (IllegalArgumentException e) {
            sLog.e("ReflectDisplayManager", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            sLog.e("ReflectDisplayManager", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            sLog.e("ReflectDisplayManager", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            sLog.e("ReflectDisplayManager", "InvocationTargetException");
        } catch (SecurityException e) {
            sLog.e("ReflectDisplayManager", "SecurityException");
        } catch (ClassNotFoundException e) {
            sLog.e("ReflectDisplayManager", "ClassNotFoundException");
        }
        return displays;
    }

    /**
     * createVirtualDisplay.
     *
     * @param string
     *            display name.
     * @param width
     *            width.
     * @param height
     *            height.
     * @param densityDpi
     *            density in dpi.
     * @param surface
     *            surface.
     * @param flags
     *            flags.
     * @return VirtualDisplay. null if failed.
     */
    public VirtualDisplay createVirtualDisplay(String string, int width, int height, int densityDpi, Surface surface, int flags) {
        // Returns null when there is no target, the call fails, or the result is not a
        // VirtualDisplay.
        VirtualDisplay virtualDisplay = null;
        try {
            if (displayManagerClass == null) {
                displayManagerClass =
                    Class.forName("android.hardware.display.DisplayManager");
            }
            if (displayManager == null) {
                sLog.e("ReflectDisplayManager", "DisplayManager is null");
            } else {
                if (createVirtualDisplayMethod == null) {
                    // The parameter types must match exactly: String, int, int, int, Surface, int.
                    createVirtualDisplayMethod =
                        displayManagerClass.getDeclaredMethod("createVirtualDisplay", String.class, int.class, int.class, int.class,
                        Surface.class, int.class);
                }
                Object res =
                    createVirtualDisplayMethod.invoke(displayManager, string, width, height, densityDpi, surface, flags);
                if (res instanceof VirtualDisplay) {
                    virtualDisplay = (VirtualDisplay) res;
                }
            }
        } catch (IllegalArgumentException e) {
            sLog.e("ReflectDisplayManager", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            sLog.e("ReflectDisplayManager", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            sLog.e("ReflectDisplayManager", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            sLog.e("ReflectDisplayManager", "InvocationTargetException");
        } catch (SecurityException e) {
            sLog.e("ReflectDisplayManager", "SecurityException");
        } catch (ClassNotFoundException e) {
            sLog.e("ReflectDisplayManager", "ClassNotFoundException");
        }
        return virtualDisplay;
    }
}
