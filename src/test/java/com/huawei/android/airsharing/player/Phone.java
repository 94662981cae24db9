package com.huawei.android.airsharing.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.huawei.android.airsharing.hisight.encoder.HostVideoEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone, for the start and the screen tests: what the platform does for this app and no more.
 * It installs the app as a privileged system app, gives the process an id, has Wi-Fi and Bluetooth
 * on and a video encoder, creates a service that the app binds, starts the app's activities as the
 * app asks (pausing the one below, destroying the finished ones), lets time pass on the main thread
 * while the app's threads run, and shows and taps the window on top.
 */
public final class Phone {
    private static final List<ActivityController<? extends Activity>> ACTIVITIES = new ArrayList<>();

    /** The activities that are resumed, on top or not. */
    private static final Set<Activity> RESUMED = new HashSet<>();

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setUp() {
        ACTIVITIES.clear();
        RESUMED.clear();
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // A privileged system app, holding the permissions that its manifest asks for.
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        try {
            shadowOf(app()).grantPermissions(app().getPackageManager()
                    .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        app().getSystemService(WifiManager.class).setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HostVideoEncoder.install();
    }

    /**
     * Ends what the app left running, its activities and the player engine, so that the next test
     * starts on a new phone.
     */
    public static void tearDown() {
        for (int i = ACTIVITIES.size() - 1; i >= 0; i--) {
            if (!ACTIVITIES.get(i).get().isDestroyed()) {
                destroy(ACTIVITIES.get(i));
            }
        }
        ACTIVITIES.clear();
        if (PlayerSourceManager.sInstance != null) {
            // A Miracast connect thread checks its connect a second after it; it ends first.
            Thread connect = ReflectionHelpers.getField(PlayerSourceManager.sInstance, "miracastTask");
            if (connect != null) {
                try {
                    connect.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            PlayerSourceManager.sInstance.release();
            PlayerSourceManager.sInstance = null;
        }
    }

    /**
     * Creates the service and hands its binder to whoever binds with this intent.
     */
    public static <T extends Service> T bind(Intent intent, Class<T> service) {
        T created = Robolectric.buildService(service, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), service), created.onBind(intent));
        return created;
    }

    /**
     * Starts one of the app's activities; one that finishes in onCreate goes no further, as on a
     * phone.
     */
    public static Activity start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !app().getPackageName().equals(component.getPackageName())) {
            System.out.println("(opens another app: " + intent + ")");
            return null;
        }
        Activity top = top();
        if (top != null && RESUMED.remove(top)) {
            controllerOf(top).pause().stop();
        }
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class),
                    intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ACTIVITIES.add(controller);
        controller.create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            RESUMED.add(controller.get());
        }
        return controller.get();
    }

    private static ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : ACTIVITIES) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalStateException(activity + " was not started by the phone");
    }

    /**
     * The app's activity on top, or null.
     */
    public static Activity top() {
        return ACTIVITIES.isEmpty() ? null : ACTIVITIES.get(ACTIVITIES.size() - 1).get();
    }

    /**
     * Lets time pass: the main thread runs what falls due while the app's other threads run.
     * Activities the app started are started, finished ones are destroyed.
     */
    public static void run(long millis) {
        for (long spent = 0; spent < millis; spent += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (Intent next = shadowOf(app()).getNextStartedActivity(); next != null;
                    next = shadowOf(app()).getNextStartedActivity()) {
                start(next);
            }
            for (int i = ACTIVITIES.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = ACTIVITIES.get(i);
                if (controller.get().isFinishing()) {
                    ACTIVITIES.remove(i);
                    if (!controller.get().isDestroyed()) {
                        destroy(controller);
                    }
                }
            }
        }
    }

    private static void destroy(ActivityController<? extends Activity> controller) {
        if (RESUMED.remove(controller.get())) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    /**
     * Runs until the condition holds, for at most 10 s.
     */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            run(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * The window on top: of the highest window type (an activity, then its dialogs, then overlays),
     * the last one added.
     */
    public static View screen() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        View top = null;
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (top == null || type(root) >= type(top)) {
                top = root;
            }
        }
        return top;
    }

    private static int type(View root) {
        return ((WindowManager.LayoutParams) root.getLayoutParams()).type;
    }

    /**
     * The visible views, one a line: class, #id and "text".
     */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, "", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0 && view.getResources() != null) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // An id without a name.
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }

    public static void save(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Taps the visible view on top that shows this text (or is described by it, as "Navigate up"):
     * a list row, or the button or other clickable view that holds it. False when the screen shows
     * no such text or its button is disabled.
     */
    public static boolean tap(String text) {
        View view = find(screen(), text);
        if (view == null) {
            return false;
        }
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                return list.performItemClick(child, position, list.getItemIdAtPosition(position));
            }
        }
        for (View target = view; target != null;
                target = target.getParent() instanceof View ? (View) target.getParent() : null) {
            if (target.isClickable()) {
                // A disabled button takes no tap.
                return target.isEnabled() && (target.performClick() || true);
            }
        }
        return false;
    }

    public static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
