package com.huawei.android.airsharing.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.huawei.android.airsharing.service.PlayerService;
import com.huawei.android.airsharing.service.RealSleepClockShadow;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the phone starts the app's launcher activity, and the screen that shows is
 * printed (class, #id, "text" of each visible view, and the app's notifications) and drawn to
 * target/screen.png. The arguments are the texts of the buttons or list items to tap in turn;
 * after the n-th tap the screen is printed again and drawn to target/screen-n.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealSleepClockShadow.class)
public class PhoneStart {
    private static final long SETTLE_MS = 4000;

    /** The taps, handed to the test that runs in Robolectric's class loader. */
    private static final String TAPS = "phone.taps";

    public static void main(String[] args) {
        System.setProperty(TAPS, String.join("\n", args));
        Result result = new JUnitCore().run(PhoneStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void walk() throws Exception {
        Phone.setUp();
        Phone.bind(new Intent(Phone.app(), PlayerService.class), PlayerService.class);
        Phone.start(Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName()));
        Phone.run(SETTLE_MS);
        show("target/screen.png");
        String joined = System.getProperty(TAPS, "");
        String[] taps = joined.isEmpty() ? new String[0] : joined.split("\n");
        for (int i = 0; i < taps.length; i++) {
            System.out.println("> tap \"" + taps[i] + "\"");
            if (!Phone.tap(taps[i])) {
                System.out.println("(nothing on the screen shows \"" + taps[i] + "\")");
            }
            Phone.run(SETTLE_MS);
            show("target/screen-" + (i + 1) + ".png");
        }
    }

    private static void show(String picture) throws Exception {
        for (Notification notification : shadowOf(Phone.app().getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            System.out.println("(notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ")");
        }
        View screen = Phone.screen();
        if (screen == null) {
            System.out.println("(the app shows no window)");
            return;
        }
        System.out.print(Phone.describe(screen));
        Phone.save(screen, picture);
        System.out.println("(picture: " + picture + ")");
    }
}
