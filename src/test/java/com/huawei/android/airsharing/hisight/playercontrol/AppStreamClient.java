package com.huawei.android.airsharing.hisight.playercontrol;

import android.os.Parcel;

import com.huawei.android.airsharing.api.EHwMediaInfoType;
import com.huawei.android.airsharing.api.ListenerStub;
import com.huawei.android.airsharing.api.NotificationInfo;
import com.huawei.android.airsharing.api.PlayInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client app of the app stream, for the player control tests: its play list as it hands it over
 * the binder, and its player listener, which keeps what the app hears of the sink's player
 * ("state 3", "position 10000", "mute true", "error 1900").
 */
public final class AppStreamClient extends ListenerStub {
    public final List<String> heard = new CopyOnWriteArrayList<>();

    /** A video play list of these media. */
    public static PlayInfo playInfo(String... urls) throws JSONException {
        JSONArray media = new JSONArray();
        for (String url : urls) {
            media.put(new JSONObject().put("MEDIA_URL", url));
        }
        Parcel parcel = Parcel.obtain();
        parcel.writeString(new JSONObject().put("PLAY_SPEED", 1).toString());
        parcel.writeString(media.toString());
        parcel.writeTypedObject(EHwMediaInfoType.VIDEO, 0);
        parcel.writeBundle(null);
        parcel.setDataPosition(0);
        PlayInfo info = PlayInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return info;
    }

    @Override
    public void onStateChanged(NotificationInfo info) {
        heard.add("state " + info.getPlayerState());
    }

    @Override
    public void onNotification(String key, NotificationInfo info) {
    }

    @Override
    public void onMediaItemChanged(NotificationInfo info) {
    }

    @Override
    public void onError(NotificationInfo info) {
        heard.add("error " + info.getErrorCode());
    }

    @Override
    public void onBufferedPositionChanged(int position) {
    }

    @Override
    public void onPositionChanged(int position) {
        heard.add("position " + position);
    }

    @Override
    public void onRateChanged(float rate) {
    }

    @Override
    public void onRepeatModeChanged(String repeatMode) {
    }

    @Override
    public void onVolumeChanged(int volume) {
    }

    @Override
    public void onVolumeMutedChanged(boolean muted) {
        heard.add("mute " + muted);
    }
}
