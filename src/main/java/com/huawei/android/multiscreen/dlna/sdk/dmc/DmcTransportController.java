/*
 * Ties one renderer device ID to a SyncWorkerManager and forwards every transport command and
 * state query to that manager. Commands include push, play, pause, seek, stop, volume and next
 * URI. The constructor also registers a volume-change listener with DmcListenerManager. That
 * listener relays changes to whatever PlayerStateChangedListener is set at the moment a change
 * arrives. startSync stores the listeners, registers them and starts periodic sync, and stopSync
 * unregisters them and closes the manager. Push and seek check position strings against a time
 * pattern before forwarding.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.huawei.android.multiscreen.dlna.sdk.common.EMediaInfoType;
import com.huawei.android.multiscreen.dlna.sdk.common.MediaInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.PlayerStateChangedListener;
import com.huawei.android.multiscreen.dlna.sdk.common.PositionInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.SyncFailedListener;
import com.huawei.android.multiscreen.dlna.sdk.common.TransportStateInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.VolumeInfo;
import com.huawei.android.multiscreen.dlna.sdk.dmc.sync.SyncWorkerManager;
import com.huawei.android.multiscreen.dlna.sdk.jni.DLNAProtocolInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DmcTransportController implements IDmcTransportController, Parcelable
{
    
    /**
     * Read by the volume relay each time a change arrives. It is null until startSync and is set
     * to null again by stopSync, so volume changes outside a sync session are dropped.
     */
    PlayerStateChangedListener mPlayerStateChangedListener;
    
    private SyncFailedListener mSyncFailedListener;
    
    /**
     * The -1 default is always replaced in the constructor.
     */
    private int mDeviceID = -1;
    
    /**
     * Created once per controller for this device ID, and every command and query goes through it.
     */
    private SyncWorkerManager syncWorkerManager;
    
    public DmcTransportController(int deviceID)
    {
        this.mDeviceID = deviceID;
        syncWorkerManager = new SyncWorkerManager(mDeviceID);
        
        // Registered once per controller. The callback reads the field at call time rather than
        // capturing a listener, so a listener supplied later by startSync still receives volume
        // changes.
        DmcListenerManager.getInstance().addVolumeChangedListener(mDeviceID, new VolumeChangedListener()
        {
            
            @Override
            public void onVolumeChange(VolumeInfo info)
            {
                if(mPlayerStateChangedListener != null)
                {
                    mPlayerStateChangedListener.onVolumeChanged(info);
                }
            }
        });
    }

    /**
     * The listeners are kept in fields so that stopSync can remove the same instances later. The
     * interval is handed unchanged to start.
     */
    public void startSync(int interval, PlayerStateChangedListener playerStateChangedListener,
            SyncFailedListener syncFailedListener)
    {
        this.mPlayerStateChangedListener = playerStateChangedListener;
        this.mSyncFailedListener = syncFailedListener;
        
        syncWorkerManager.addStateChangedListener(mPlayerStateChangedListener);
        syncWorkerManager.addFaildListener(mSyncFailedListener);
        syncWorkerManager.start(interval);
    }

    /**
     * Both stored listeners are unregistered, but only the player listener field is cleared.
     * mSyncFailedListener keeps its reference after this call.
     */
    public void stopSync()
    {
        syncWorkerManager.removeStateChangedListener(mPlayerStateChangedListener);
        syncWorkerManager.removeFaildListener(mSyncFailedListener);
        mPlayerStateChangedListener = null;
        syncWorkerManager.close();
    }

    /**
     * "00:00:00" matches the position pattern, so audio and video pushes through this overload are
     * not rejected for their position.
     */
    public EPushResult push(int deviceId, MediaInfo mediaInfo, boolean removeExistUniqueChannel)
    {
        return push(deviceId, mediaInfo, "00:00:00", removeExistUniqueChannel);
    }

    /**
     * Null media or a null type yields INVALID_PARAM. The position is checked only for AUDIO and
     * VIDEO, so other types pass with any position, including null.
     */
    public EPushResult push(int deviceId, MediaInfo mediaInfo, String position, boolean removeExistunqueChannel)
    {
        EPushResult result;
        if(mediaInfo == null || mediaInfo.getMediaInfoType() == null)
        {
            return EPushResult.INVALID_PARAM;
        }
        else if(mediaInfo.getMediaInfoType() == EMediaInfoType.AUDIO
                || mediaInfo.getMediaInfoType() == EMediaInfoType.VIDEO)
        {
            if(!checkTargetFormat(position))
            {
                return EPushResult.INVALID_PARAM;
            }
        }
        // Progress sync is stopped before the push is handed to the manager.
        syncWorkerManager.stopProcessSync();
        result =  syncWorkerManager.push(deviceId, mediaInfo, position, removeExistunqueChannel);
        
        return result;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }

    public boolean play(int speed)
    {
        return syncWorkerManager.play(speed);
    }

    public boolean pause()
    {
        return syncWorkerManager.pause();
    }

    /**
     * Accepts optional digits with a colon for hours, then minutes as one or two digits with a
     * tens digit of 0 to 5, then ":" and seconds 00 to 59, then an optional "." with exactly three
     * digits. For example, "0:19:59.129" and "19:59" pass, while "1:60:00" and "0:19:59.12" fail.
     * Null or empty input returns false, and the pattern is compiled again on each call.
     */
    private boolean checkTargetFormat(String position)
    {
        if(TextUtils.isEmpty(position))
        {
            return false;
        }
        String regex = "(([0-9]){1,}:)?([0-5])?[0-9]:[0-5][0-9](\\.([0-9]){3})?";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(position);
        return matcher.matches();
    }

    @Override
    public boolean seek(String position)
    {

        // A malformed position is rejected here and never reaches the manager.
        if(!checkTargetFormat(position))
        {
            return false;
        }
        return syncWorkerManager.seek(position);
    }

    @Override
    public boolean stop()
    {
        return syncWorkerManager.stop();
    }

    @Override
    public boolean setVolume(int gobalVolume)
    {
        // Only negative values are refused here; no upper bound is checked in this method.
        if(gobalVolume < 0)
        {
            return false;
        }
        return syncWorkerManager.setVolume(gobalVolume);
    }

    @Override
    public boolean setNextUri(MediaInfo mediaInfo)
    {
        // With metadata the whole MediaInfo is forwarded to setNextUri. Without metadata only its
        // URL is passed to setLocalNextUri.
        if(mediaInfo == null)
        {
            return false;
        }
        else if(mediaInfo.getMetaData() != null)
        {
            return syncWorkerManager.setNextUri(mediaInfo);
        }
        else
        {
            return syncWorkerManager.setLocalNextUri(mediaInfo.getUrl());
        }
    }

    @Override
    public void startProcessSync()
    {
        syncWorkerManager.startProcessSync();
    }

    @Override
    public void stopProcessSync()
    {
        syncWorkerManager.stopProcessSync();
    }

    @Override
    public PositionInfo getPositionInfo()
    {
        return syncWorkerManager.getPositionInfo();
    }

    @Override
    public TransportStateInfo getTransportStateInfo()
    {
        return syncWorkerManager.getTransportInfo();
    }

    @Override
    public VolumeInfo getVolume()
    {
        return syncWorkerManager.getVolume();
    }

    @Override
    public DLNAProtocolInfo getProtocolInfo()
    {
        return syncWorkerManager.getProtocolInfo();
    }
}
