/*
 * Wraps a kit-side IAidlMediaPlayerListener so it can be registered with the Android-side player
 * service. NotificationInfo arguments are converted to the kit type through KitConverterFactory,
 * and plain values such as positions, rates, modes, volumes and the mute flag are passed on
 * unchanged.
 */
package com.huawei.android.airsharing.kitadapter;

import android.os.RemoteException;

import com.huawei.airsharing.api.IAidlMediaPlayerListener;
import com.huawei.android.airsharing.api.AidlMediaPlayerListenerStub;
import com.huawei.android.airsharing.api.NotificationInfo;

public final class MediaPlayerListenerAdapter extends AidlMediaPlayerListenerStub {
    /**
     * Set once at construction; every forwarded callback goes to this listener.
     */
    private IAidlMediaPlayerListener listener;

    public MediaPlayerListenerAdapter(IAidlMediaPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onNotification(String key, NotificationInfo notificationInfo) throws RemoteException {
    }

    @Override
    public final void onStateChanged(NotificationInfo notificationInfo) throws RemoteException {
        // If the conversion fails or the service passes null, the kit listener is called with
        // null.
        this.listener.onStateChanged(KitConverterFactory.toKitNotificationInfo(notificationInfo));
    }

    @Override
    public final void onMediaItemChanged(NotificationInfo notificationInfo) throws RemoteException {
        this.listener.onMediaItemChanged(KitConverterFactory.toKitNotificationInfo(notificationInfo));
    }

    @Override
    public final void onError(NotificationInfo notificationInfo) throws RemoteException {
        this.listener.onError(KitConverterFactory.toKitNotificationInfo(notificationInfo));
    }

    @Override
    public final void onBufferedPositionChanged(int position) throws RemoteException {
        this.listener.onBufferedPositionChanged(position);
    }

    @Override
    public final void onPositionChanged(int position) throws RemoteException {
        this.listener.onPositionChanged(position);
    }

    @Override
    public final void onRateChanged(float rate) throws RemoteException {
        this.listener.onRateChanged(rate);
    }

    /**
     * The repeat mode arrives as a String, so no enum conversion is needed, unlike setRepeatMode
     * in KitAidlPlayerManager.
     */
    @Override
    public final void onRepeatModeChanged(String mode) throws RemoteException {
        this.listener.onRepeatModeChanged(mode);
    }

    @Override
    public final void onVolumeChanged(int volume) throws RemoteException {
        this.listener.onVolumeChanged(volume);
    }

    @Override
    public final void onVolumeMutedChanged(boolean mutedState) throws RemoteException {
        this.listener.onVolumeMutedChanged(mutedState);
    }
}
