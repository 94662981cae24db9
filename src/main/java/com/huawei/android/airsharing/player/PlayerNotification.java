/*
 * Builds the ongoing projection notification without posting it. The constructor fetches the
 * NotificationManager once. Each buildNotification call registers a channel, picks a title, and
 * can attach a disconnect action that broadcasts to AirSharingNotificationBroadcastReceiver.
 * toIcon turns a drawable resource into a bitmap-backed Icon for both the small icon and the
 * action icon.
 */
package com.huawei.android.airsharing.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.reflect.ReflectTools;

import java.util.Locale;

/**
 * Builds the ongoing AirSharing notification.
 */
public final class PlayerNotification {
    private ReflectTools compat = new ReflectTools();
    private Context mContext;
    private NotificationManager notificationManager;

    /**
     * construction method which fetches the notification manager.
     *
     * @param context current application context
     */
    public PlayerNotification(Context context) {
        this.mContext = context;
        // The manager is fetched once here and reused by every later buildNotification call.
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * create one notification to remind AirSharing is working.
     *
     * @param pcName name of the projected pc
     * @param showDisconnect whether the notification displays disconnect button
     *        or not
     * @param dlnaCast whether the DLNA cast title is used
     * @return the notification created
     */
    public final Notification buildNotification(String pcName, boolean showDisconnect,
            boolean dlnaCast) {
        final String notificationChannelId = "airsharing_notification_channel";
        final String notificationChannelName = "airsharing_channel_name";
        NotificationChannel chan1 = new NotificationChannel(notificationChannelId,
                notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel whose id already exists does not add a duplicate, so this runs
        // harmlessly on every build; the builder below gets the same fixed id, so the notification
        // goes into this channel.
        notificationManager.createNotificationChannel(chan1);
        Notification.Builder builder = new Notification.Builder(mContext, notificationChannelId);
        // Ongoing means the user cannot swipe the notification away; it stays until code cancels
        // it.
        builder.setOngoing(true);
        builder.setSmallIcon(toIcon(R.drawable.ic_public_wireless_projection));
        // The DLNA flag picks one string that serves as both the app name and the default title;
        // the title may still be replaced further down.
        if (dlnaCast) {
            ReflectTools.setAppName(builder, mContext.getString(R.string.dlna_cast_title));
            builder.setContentTitle(mContext.getString(R.string.dlna_cast_title));
        } else {
            ReflectTools.setAppName(builder, mContext.getString(R.string.app_name_2_new));
            builder.setContentTitle(mContext.getString(R.string.app_name_2_new));
        }
        if (showDisconnect) {
            Intent intent = new Intent(mContext, AirSharingNotificationBroadcastReceiver.class);
            intent.setAction("com.huawei.android.airsharing.NOTIFICATION_DISCONNECT_ACTION");
            Icon icon = toIcon(R.drawable.ic_public_wireless_projection);
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated builds reuse one matching
            // PendingIntent rather than each creating a new one.
            Notification.Action disconnect = new Notification.Action.Builder(icon, mContext.getString(R.string.disconnect), PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT)).build();
            builder.addAction(disconnect);
            // The title is swapped for the formatted connected text only when the disconnect
            // button is shown and a name is given; for example, a null pcName keeps the title
            // chosen above. Locale.ROOT keeps the formatting independent of the device locale.
            if (pcName != null) {
                builder.setContentTitle(String.format(Locale.ROOT,
                        mContext.getString(R.string.notification_pc_connected), pcName));
            }
        }
        return builder.build();
    }

    /**
     *
     * translate Drawable to Icon
     *
     * @param id resource id
     * @return  Icon
     */
    private Icon toIcon(int id) {
        Drawable drawable = mContext.getResources().getDrawable(id);
        if (drawable == null) {
            return null;
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            Bitmap bitmap = null;
            int opacity = drawable.getOpacity();
            Bitmap.Config config;
            // -1 is PixelFormat.OPAQUE, so opaque drawables get RGB_565 with no alpha channel,
            // while translucent or transparent ones keep ARGB_8888.
            config = opacity != -1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            bitmap = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(bitmap);
            // The bounds must match the bitmap size before drawing, or the drawable would render
            // at whatever bounds it had before.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return Icon.createWithBitmap(bitmap);
        }
    }
}
