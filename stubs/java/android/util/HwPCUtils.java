package android.util;

/**
 * Stand-in for the phone vendor's PC (desktop) mode helper in the framework, which the app reaches
 * by reflection. This device has no PC mode: it is never in PC or Windows cast mode and has no PC
 * manager.
 */
public final class HwPCUtils {
    private HwPCUtils() {
    }

    public static boolean isPcCastMode() {
        return false;
    }

    public static boolean isInWindowsCastMode() {
        return false;
    }

    public static Object getHwPCManager() {
        return null;
    }
}
