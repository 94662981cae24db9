/*
 * Relays media-casting commands from client processes, identified by pid, to a remote player over
 * the RTSP controller, and relays the player's JSON replies back to the client that last started a
 * cast. Each outgoing castX method builds a JSON object stamped by newControlJson with an action
 * type and parameters, then returns the result of mRtspController.sendEventChange. Callers must
 * call registerMediaPlayerListener before castPlay; castPlay makes that pid the current one and
 * preempts any earlier caster, and the other control methods accept only the current pid. Incoming
 * data enters through processCastControlData, which dispatches on RESPONSE_ACTION_TYPE to handlers
 * that call mCurrAppListener. start creates the URL converter that castPlay uses and stop discards
 * it; the negotiated PlayerCapability is guarded by mLock.
 */
package com.huawei.android.airsharing.hisight.playercontrol;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.huawei.android.airsharing.api.AppPlayerListener;
import com.huawei.android.airsharing.api.CastVideoDefinition;
import com.huawei.android.airsharing.api.EHwMediaInfoType;
import com.huawei.android.airsharing.api.ERepeatMode;
import com.huawei.android.airsharing.api.NotificationInfo;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.PlayerCapability;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.HiSightSession;
import com.huawei.android.airsharing.hisight.cast.LocalFileUrlConverter;
import com.huawei.android.airsharing.hisight.rtsp.control.RtspController;
import com.huawei.android.airsharing.hisight.rtsp.rtspcommon.ParamInfo;
import com.huawei.android.airsharing.looper.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlayerControl业务server端主体类，负责动作控制和状态接收
 */
public final class PlayerControlServer {
    private static final String TAG = "HiSight-PlayerControlServer";
    /**
     * One shared logger instance serves every PlayerControlServer; TAG prefixes all of its lines.
     */
    private static Logger sLog = Logger .getInstance();
    /**
     * In the code here this lock guards only mPlayerCapability, which
     * handleCustomNegotiationParams writes and getPlayerCapability reads.
     */
    private final Object mLock = new Object();

    private Context mContext = null;
    private RtspController mRtspController = null;
    private PlayerControlListener mListener = null;
    /**
     * Listener of the pid that last passed castPlay; every incoming notification goes here. stop
     * and unregisterMediaPlayerListener leave it set, so replies arriving after them still reach
     * the last caster's listener.
     */
    private AppPlayerListener mCurrAppListener = null;
    /**
     * Pid that currently owns the projection; 0 means no owner, and isValidCallingPid then rejects
     * every control call.
     */
    private int mCurrPid = 0;
    private EHwMediaInfoType mPlayMediaType = null;
    /**
     * Written by stop and setPlayState; none of the methods in this class read it.
     */
    private PlayState mPlayState = PlayState.DEFAULT;
    private PlayerCapability mPlayerCapability = null;
    /**
     * Created by start and discarded by stop; while it is null, castPlay sends media URLs
     * unchanged.
     */
    private LocalFileUrlConverter mCastServer = null;
    /**
     * Maps a pid (boxed Integer) to its AppPlayerListener; registering the same pid again replaces
     * the earlier listener. Access goes through a synchronized wrapper with an initial capacity of
     * 16.
     */
    private Map mListeners = Collections.synchronizedMap(new HashMap(16));

    /**
     * Player state enum
     *
     */
    public enum PlayState {

        /**
         * DEFAULT state
         */
        DEFAULT,

        /**
         * STOP state
         */
        STOPPED,

        /**
         * PLAY state
         */
        PLAYING,

        /**
         * PAUSE state
         */
        PAUSED
    }

    /**
     * Null arguments are only logged here and the fields are still stored; start checks them again
     * (listener included) and refuses to run if any is null.
     */
    public PlayerControlServer(Context context, RtspController rtspController, PlayerControlListener listener) {
        if (context == null || rtspController == null) {
            sLog.e(TAG, "PlayerControlServer context or rtspContrl or listener is null");
        }

        mContext = context;
        mRtspController = rtspController;
        mListener = listener;
    }

    /**
     * Returns false and creates no converter when any constructor argument was null; otherwise
     * builds the LocalFileUrlConverter from the remote device and negotiated parameters, which
     * castPlay later uses to rewrite media URLs.
     */
    public boolean start(HiSightDevice remoteDevice, ParamInfo negotiatedParams) {
        boolean bRet = true;
        sLog.i(TAG, "start in");

        if (mContext == null || mRtspController == null || mListener == null) {
            sLog.e(TAG,
                    "PlayerControlServer start failed because of Construction parameters null");
            bRet = false;
        } else {
            mCastServer = new LocalFileUrlConverter(remoteDevice, negotiatedParams);
        }
        return bRet;
    }

    /**
     * Stop PlayControl
     *
     * @return : true if stop succeed
     */
    public boolean stop() {
        sLog.i(TAG, "stop in");
        boolean bRet = true;
        if (mPlayState != PlayState.STOPPED) {
            mPlayState = PlayState.STOPPED;
        }

        mCurrPid = 0;
        // Stopping the converter before dropping the reference lets it release what it holds;
        // afterwards castPlay sends URLs without conversion.
        if (mCastServer != null) {
            mCastServer.stop();
            mCastServer = null;
        }

        sLog.i(TAG, "stop out");
        return bRet;
    }

    /**
     * Every outgoing command starts from this object, which carries SystemClock.uptimeMillis(),
     * the milliseconds since boot excluding deep sleep, under CONTROLER_ACTION_CREATE_TIME. On a
     * JSONException the object is returned without the timestamp.
     */
    private static JSONObject newControlJson() {
        JSONObject jsonObject = new JSONObject();
        long createTime = SystemClock.uptimeMillis();
        try {
            jsonObject.put("CONTROLER_ACTION_CREATE_TIME", createTime);
        }catch (JSONException e) {
            sLog.e(TAG, "getJsonObject failed throw JSONException");
        }
        return jsonObject;
    }

    /**
     * cast play
     * @param pid : client's process id
     * @param playinfo : player settings and media metadata
     * @return : true if cast play succeed
     */
    public boolean castPlay(int pid, PlayInfo playinfo) {
        sLog.i(TAG, "castPlay in, callingPid: " + pid);
        boolean bRet;
        if (!mListeners.containsKey(pid)) {
            sLog.e(TAG, "castPlay failed because caller has not register listener");
            mListener.onEvent(pid, 101, "IAidlMediaPlayerListener unregistered.");
            bRet = false;
        } else {
            // This must run before mCurrAppListener is reassigned below, because
            // notifyProjectionPreempted sends code 201 to whatever listener is current. Example:
            // pid 100 is casting and pid 200 calls; pid 100's listener is told and then pid 200
            // takes over. A repeat call from the owning pid sends no notice.
            if (mCurrPid != 0 && mCurrPid != pid) {
                // the new castPlay call preempt the previous projection
                notifyProjectionPreempted(mCurrPid, pid);
            }

            mPlayMediaType = playinfo.getPlayMediaType();
            sLog.i(TAG, "mPlayMediaType: " + mPlayMediaType.toString());
            // From here on all player notifications go to this caller's listener, and
            // isValidCallingPid accepts only this pid.
            mCurrAppListener = (AppPlayerListener) mListeners.get(pid);
            mCurrPid = pid;

            try {
                JSONObject jsonObject = newControlJson();
                jsonObject.put("CONTROLER_ACTION_TYPE", "CAST_PLAY");
                jsonObject.put("CONTROLER_ACTION_HEAD", playinfo.getPlayerSettings());
                // The metadata array passes through convertMediaUrls, so MEDIA_URL values may be
                // rewritten by the cast server before sending, and the caller's own metadata
                // objects are updated in place.
                jsonObject.put("CONTROLER_ACTION_BODY", convertMediaUrls(pid, playinfo.getMediaMetadataArray()));
                sLog.i(TAG, "castPlay Json head: " + playinfo.getPlayerSettings().toString());
                bRet = mRtspController.sendEventChange(HiSightSession.getVersionCode() , 0,
                        jsonObject.toString());
            } catch (JSONException e) {
                sLog.e(TAG, "castPlay failed throw JSONException");
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * Sends an error notification with code 201 to the listener that is about to lose the
     * projection. castPlay ignores the boolean result, so a failed notice never blocks the new
     * cast.
     */
    private boolean notifyProjectionPreempted(int currPid, int callingPid) {
        sLog.i(TAG,
                "notifyProjectionPreempted in, currPid: " + currPid + ", callingPid: " + callingPid);
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "notifyProjectionPreempted failed because of mCurrAppListener is null");
            return bRet;
        }

        NotificationInfo notificationinfo = new NotificationInfo();
        notificationinfo.setErrorCode(201);
        notificationinfo.setErrorDescription("projection server has been preempted.");
        try {
            mCurrAppListener.onError(notificationinfo);
            bRet = true;
        } catch (RemoteException e) {
            sLog.e(TAG, "notifyProjectionPreempted throw RemoteException");
        }
        return bRet;
    }

    /**
     * Example: with mCurrPid 1234, pid 1234 passes and 5678 fails. With mCurrPid 0, every pid
     * fails, pid 0 included, because 0 means no owner.
     */
    private boolean isValidCallingPid(int callingPid) {
        return mCurrPid != 0 && callingPid == mCurrPid;
    }

    /**
     * Register player listeners on response message
     * @param pid : process id
     * @param listener : player listener
     * @return : true if register success
     */
    public boolean registerMediaPlayerListener(int pid, AppPlayerListener listener) {
        sLog.i(TAG, "registerMediaPlayerListener in, callingPid :" + pid);
        mListeners.put(pid, listener);
        sLog.i(TAG, "registerMediaPlayerListener out");
        return true;
    }

    /**
     * remove the players listeners
     * @param pid : process id
     * @return : true if remove success
     */
    public boolean unregisterMediaPlayerListener(int pid) {
        sLog.i(TAG, "unregisterMediaPlayerListener in, callingPid: " + pid);
        if (mListeners.containsKey(pid)) {
            mListeners.remove(Integer.valueOf(pid));
        }
        sLog.i(TAG, "unregisterMediaPlayerListener out");
        return true;
    }

    /**
     * cast update play info
     * @param pid : client process id
     * @param info : meta data
     * @return : true if updated succcess
     */
    public boolean castUpdatePlayInfo(int pid, PlayInfo info) {
        sLog.i(TAG, "castUpdatePlayInfo in, callingPid: " + pid);
        boolean bRet = false;
        if (!isValidCallingPid(pid)) {
            sLog.e(TAG, "callingPid is invalid");
        } else {
            try {
                JSONObject jsonObject = newControlJson();
                jsonObject.put("CONTROLER_ACTION_TYPE", "CAST_UPDATE_PLAY_INFO");
                jsonObject.put("CONTROLER_ACTION_HEAD", info.getPlayerSettings());
                jsonObject.put("CONTROLER_ACTION_BODY", info.getMediaMetadataArray());
                sLog.i(TAG,
                        "castUpdatePlayInfo Json head: " + info.getPlayerSettings().toString());
                bRet = mRtspController.sendEventChange(HiSightSession.getVersionCode() , 0,
                        jsonObject.toString());
            } catch (JSONException e) {
                sLog.e(TAG, "castUpdatePlayInfo failed throw JSONException");
            }
        }
        return bRet;
    }

    /**
     * cast play to previous url
     * @param pid : client's process id
     * @return : true if cast previous succeed
     */
    public boolean castPrevious(int pid) {
        sLog.i(TAG, "castPrevious in, callingPid: " + pid);
        boolean bRet = false;
        if (!isValidCallingPid(pid)) {
            sLog.e(TAG, "callingPid is invalid");
        } else {
            try {
                JSONObject jsonObject = newControlJson();
                jsonObject.put("CONTROLER_ACTION_TYPE", "CAST_PREVIOUS");
                sLog.i(TAG, "castPrevious Json: " + jsonObject.toString());
                bRet = mRtspController.sendEventChange(HiSightSession.getVersionCode() , 0,
                        jsonObject.toString());
            } catch (JSONException e) {
                sLog.e(TAG, "castPrevious failed throw JSONException");
            }
        }
        return bRet;
    }

    /**
     * cast play to next url
     * @param pid : client's process id
     * @return : true if cast play succeed
     */
    public boolean castNext(int pid) {
        sLog.i(TAG, "castNext in, callingPid: " + pid);
        boolean bRet = false;
        if (!isValidCallingPid(pid)) {
            sLog.e(TAG, "callingPid is invalid");
        } else {
            try {
                JSONObject jsonObject = newControlJson();
                jsonObject.put("CONTROLER_ACTION_TYPE", "CAST_NEXT");
                sLog.i(TAG, "castNext Json: " + jsonObject.toString());
                bRet = mRtspController.sendEventChange(HiSightSession.getVersionCode() , 0,
                        jsonObject.toString());
            } catch (JSONException e) {
                sLog.e(TAG, "castNext failed throw JSONException");
            }
        }
        return bRet;
    }

    /**
     * cast set repeat mode
     * @param pid : client's process id
     * @param repeatMode : repeate mode
     * @return : true if repeatmode setted succeed
     */
    public boolean castSetRepeatMode(int pid, ERepeatMode repeatMode) {
        sLog.i(TAG,
                "castSetRepeatMode in, callingPid: " + pid + ", repeatMode: " + repeatMode.toString());
        boolean bRet = false;
        if (!isValidCallingPid(pid)) {
            sLog.e(TAG, "callingPid is invalid");
        } else {
            try {
                JSONObject jsonObject = newControlJson();
                jsonObject.put("CONTROLER_ACTION_TYPE", "CAST_SET_REPEAT_MODE");
                jsonObject.put("CONTROLER_ACTION_PARAMETER_REPEAT_MODE", repeatMode.toString());
                sLog.i(TAG, "castSetRepeatMode Json: " + jsonObject.toString());
                bRet = mRtspController.sendEventChange(HiSightSession.getVersionCode() , 0,
                        jsonObject.toString());
            } catch (JSONException e) {
                sLog.e(TAG, "castSetRepeatMode failed throw JSONException");
            }
        }
        return bRet;
    }

    /**
     * play specified media item
     * @param pid : client's process id
     * @param ind : the specific media item's index
     * @return : true if play media item succeed
     */
    public boolean castPlayMediaItem(int pid, int ind) {
        sLog.i(TAG, "castPlayMediaItem in, callingPid: " + pid + ", index: " + ind);
        boolean bRet = false;
        if (!isValidCallingPid(pid)) {
            sLog.e(TAG, "callingPid is invalid");
        } else {
            try {
                JSONObject jsonObject = newControlJson();
                jsonObject.put("CONTROLER_ACTION_TYPE", "CAST_PLAY_MEDIA_ITEM");
                jsonObject.put("CONTROLER_ACTION_PARAMETER_MEDIA_ITEM", ind);
                sLog.i(TAG, "castPlayMediaItem Json: " + jsonObject.toString());
                bRet = mRtspController.sendEventChange(HiSightSession.getVersionCode() , 0,
                        jsonObject.toString());
            } catch (JSONException e) {
                sLog.e(TAG, "castPlayMediaItem failed throw JSONException");
            }
        }
        return bRet;
    }

    /**
     * cast pause
     * @param pid : client's process id
     * @return : true if cast pause succeed
     */
    public boolean castPause(int pid) {
        sLog.i(TAG, "castPause in, callingPid: " + pid);
        boolean bRet = false;
        if (!isValidCallingPid(pid)) {
            sLog.e(TAG, "callingPid is invalid");
        } else {
            try {
                JSONObject jsonObject = newControlJson();
                jsonObject.put("CONTROLER_ACTION_TYPE", "CAST_PAUSE");
                sLog.i(TAG, "castPause Json: " + jsonObject.toString());
                bRet = mRtspController.sendEventChange(HiSightSession.getVersionCode() , 0,
                        jsonObject.toString());
            } catch (JSONException e) {
                sLog.e(TAG, "castPause failed throw JSONException");
            }
        }
        return bRet;
    }

    /**
     * cast resume
     * @param pid : client's process id
     * @return : true if cast resume succeed
     */
    public boolean castResume(int pid) {
        sLog.i(TAG, "castResume in, callingPid: " + pid);
        boolean bRet = false;
        if (!isValidCallingPid(pid)) {
            sLog.e(TAG, "callingPid is invalid");
        } else {
            try {
                JSONObject jsonObject = newControlJson();
                jsonObject.put("CONTROLER_ACTION_TYPE", "CAST_RESUME");
                sLog.i(TAG, "castResume Json: " + jsonObject.toString());
                bRet = mRtspController.sendEventChange(HiSightSession.getVersionCode() , 0,
                        jsonObject.toString());
            } catch (JSONException e) {
                sLog.e(TAG, "castResume failed throw JSONException");
            }
        }
        return bRet;
    }

    /**
     * cast stop
     * @param pid : client's process id
     *
     * @return : true if cast stop succeed
     */
    public boolean castStop(int pid) {
        sLog.i(TAG, "castStop in, callingPid: " + pid);
        boolean bRet = false;
        if (!isValidCallingPid(pid)) {
            sLog.e(TAG, "callingPid is invalid");
        } else {
            try {
                JSONObject jsonObject = newControlJson();
                jsonObject.put("CONTROLER_ACTION_TYPE", "CAST_STOP");
                sLog.i(TAG, "castStop Json: " + jsonObject.toString());
                bRet = mRtspController.sendEventChange(HiSightSession.getVersionCode() , 0,
                        jsonObject.toString());
            } catch (JSONException e) {
                sLog.e(TAG, "castStop failed throw JSONException");
            }
        }
        return bRet;
    }

    /**
     * cast seek to a position
     * @param pid : client's process id
     * @param msec : the position to seek to
     * @return : true if cast seek succeed
     */
    public boolean castSeekTo(int pid, int msec) {
        sLog.i(TAG, "castSeekTo in, callingPid: " + pid + ", targetPosition: " + msec);
        boolean bRet = false;
        if (!isValidCallingPid(pid)) {
            sLog.e(TAG, "callingPid is invalid");
        } else {
            try {
                JSONObject jsonObject = newControlJson();
                jsonObject.put("CONTROLER_ACTION_TYPE", "CAST_SEEK");
                jsonObject.put("CONTROLER_ACTION_PARAMETER_SEEK_POSITION", msec);
                sLog.i(TAG, "castSeekTo Json: " + jsonObject.toString());
                bRet = mRtspController.sendEventChange(HiSightSession.getVersionCode() , 0,
                        jsonObject.toString());
            } catch (JSONException e) {
                sLog.e(TAG, "castSeek failed throw JSONException");
            }
        }
        return bRet;
    }

    /**
     * cast set system volume
     * @param pid : client's process id
     * @param volume : system volume
     * @return : true if cast set system volume succeed
     */
    public boolean castSetVolume(int pid, int volume) {
        sLog.i(TAG, "castSetVolume in, callingPid: " + pid + ", volume: " + volume);
        boolean bRet = false;
        if (!isValidCallingPid(pid)) {
            sLog.e(TAG, "callingPid is invalid");
        } else {
            try {
                JSONObject jsonObject = newControlJson();
                jsonObject.put("CONTROLER_ACTION_TYPE", "CAST_SET_VOLUME");
                jsonObject.put("CONTROLER_ACTION_PARAMETER_VOLUME", volume);
                sLog.i(TAG, "castSetVolume Json: " + jsonObject.toString());
                bRet = mRtspController.sendEventChange(HiSightSession.getVersionCode() , 0,
                        jsonObject.toString());
            } catch (JSONException e) {
                sLog.e(TAG, "castSetVolume failed throw JSONException");
            }
        }
        return bRet;
    }

    /**
     * cast set volume mute
     * @param pid : client's process id
     * @param bMute : whether need to mute
     * @return : true if set mute state success
     */
    public boolean castSetVolumeMute(int pid, boolean bMute) {
        sLog.i(TAG, "castSetVolumeMute in, callingPid: " + pid + ", isMute: " + bMute);
        boolean bRet = false;
        if (!isValidCallingPid(pid)) {
            sLog.e(TAG, "callingPid is invalid");
        } else {
            try {
                JSONObject jsonObject = newControlJson();
                jsonObject.put("CONTROLER_ACTION_TYPE", "CAST_SET_VOLUME_MUTE");
                jsonObject.put("CONTROLER_ACTION_PARAMETER_VOLUME_MUTE", bMute);
                sLog.i(TAG, "castSetVolumeMute Json: " + jsonObject.toString());
                bRet = mRtspController.sendEventChange(HiSightSession.getVersionCode() , 0,
                        jsonObject.toString());
            } catch (JSONException e) {
                sLog.e(TAG, "castSetVolumeMute failed throw JSONException");
            }
        }
        return bRet;
    }

    /**
     * Parse the control data sent back by the player and dispatch it by action type.
     *
     * @param controlJson : control data as a JSON string
     * @return : true if processing succeed
     */
    public boolean processCastControlData(String controlJson) {
        sLog.i(TAG, "processCastControlData in.");
        boolean bRet = false;
        try {
            JSONObject jsonObject = new JSONObject(controlJson);
            switch (jsonObject.getString("RESPONSE_ACTION_TYPE")) {
                case "PLAYER_STATUS_CHANGED":
                    bRet = processPlayerStatusChanged(jsonObject);
                    break;

                case "PLAYER_ERROR":
                    bRet = processPlayerError(jsonObject);
                    break;

                case "PLAYER_POSITION_CHANGED":
                    // The parameterised types read their value with getInt, getBoolean or
                    // getString here, before the handler runs, so a missing field aborts the whole
                    // message.
                    int playerPosition = jsonObject.getInt("RESPONSE_PARAMETER_POSITION");
                    bRet = processPlayerPositionChanged(playerPosition);
                    break;

                case "PLAYER_VOLUME_CHANGED":
                    int playerVolume = jsonObject.getInt("RESPONSE_PARAMETER_VOLUME");
                    bRet = processPlayerVolumeChanged(playerVolume);
                    break;

                case "PLAYER_VOLUME_MUTE_CHANGED":
                    boolean playerVolumeMute = jsonObject.getBoolean("RESPONSE_PARAMETER_VOLUME_MUTE");
                    bRet = processPlayerVolumeMuteChanged(playerVolumeMute);
                    break;

                case "PLAYER_REPEAT_MODE_CHANGED":
                    String playerRepeatMode = jsonObject.getString("RESPONSE_PARAMETER_REPEAT_MODE");
                    bRet = processPlayerRepeatModeChanged(playerRepeatMode);
                    break;

                case "PLAYER_MEDIA_ITEM_CHANGED":
                    int playerMediaItemChanged = jsonObject.getInt("RESPONSE_PARAMETER_LIST_INDEX");
                    bRet = processPlayerMediaItemChanged(playerMediaItemChanged);
                    break;

                case "CMD_EXEC_RESULT":
                    bRet = processCmdExecResult(jsonObject);
                    break;

                case "PLAYER_SPEED_CHANGED":
                    bRet = processPlayerSpeedChanged(jsonObject);
                    break;

                case "PLAYER_CUSTOM_DATA_CHANGED":
                    bRet = processPlayerCustomDataChanged(jsonObject);
                    break;

                case "PLAYER_BRIGHTNESS_CHANGED":
                    int playerBrightnessChanged = jsonObject.getInt("RESPONSE_PARAMETER_BRIGHTNESS");
                    bRet = processPlayerBrightnessChanged(playerBrightnessChanged);
                    break;

                case "WEBENGINE_SUBTITLE_CHANGED":
                    bRet = processWebEngineSubtitleChanged(jsonObject);
                    break;

                case "WEBENGINE_AUDIOTRACK_CHANGED":
                    bRet = processWebEngineAudioTrackChanged(jsonObject);
                    break;

                case "WEBENGINE_VIDEO_DEFINITION_CHANGED":
                    // getJSONObject throws when this field is absent, so the handler only gets a
                    // null when the message carries an explicit null.
                    JSONObject videoDefinitionObj = jsonObject
                            .getJSONObject("RESPONSE_PARAMETER_WEBENGINE_VIDEO_DEFINITION");
                    bRet = processWebEngineDefinitionChanged(videoDefinitionObj);
                    break;

                case "WEBENGINE_LOAD_STATUS_CHANGED":
                    bRet = processWebEngineLoadStatusChanged(jsonObject);
                    break;

                default:
                    sLog.e(TAG, "unknown action type");
                    break;
            }
        } catch (JSONException e) {
            sLog.e(TAG, "processCastControlData throw JSONException ");
        }
        return bRet;
    }

    /**
     * optString gives an empty string for a missing key, so a missing subtitle and an empty one
     * are both logged and return false without notifying.
     */
    private boolean processWebEngineSubtitleChanged(JSONObject jsonObj) {
        sLog.i(TAG, "processWebEngineSubtitleChanged in, jsonObj: " + jsonObj.toString());
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processWebEngineSubtitleChanged failed because of mCurrAppListener is null");
            return bRet;
        }

        String subtitle = jsonObj.optString("RESPONSE_PARAMETER_WEBENGINE_SUBTITLE");
        if (TextUtils.isEmpty(subtitle)) {
            sLog.e(TAG, "optString player subtitle failed because of empty");
        } else {
            NotificationInfo notificationInfo = new NotificationInfo();
            notificationInfo.setSubtitleTrack(subtitle);
            try {
                mCurrAppListener.onNotification("MEDIA_SUBTITLE_LANGUAGE", notificationInfo);
                bRet = true;
            } catch (RemoteException e) {
                sLog.e(TAG, "processWebEngineSubtitleChanged throw RemoteException");
            }
        }
        return bRet;
    }

    /**
     * The audio track is handled the same way as the subtitle: absent or empty means no
     * notification and false.
     */
    private boolean processWebEngineAudioTrackChanged(JSONObject jsonObj) {
        sLog.i(TAG,
                "processWebEngineAudioTrackChanged in, jsonObj: " + jsonObj.toString());
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processWebEngineAudioTrackChanged failed because of mCurrAppListener is null");
            return bRet;
        }

        String audioTrack = jsonObj.optString("RESPONSE_PARAMETER_WEBENGINE_AUDIOTRACK");
        if (TextUtils.isEmpty(audioTrack)) {
            sLog.e(TAG, "optString player audio track failed because of empty");
        } else {
            NotificationInfo notificationInfo = new NotificationInfo();
            notificationInfo.setAudioTrack(audioTrack);
            try {
                mCurrAppListener.onNotification("MEDIA_AUDIO_TRACK", notificationInfo);
                bRet = true;
            } catch (RemoteException e) {
                sLog.e(TAG, "processWebEngineAudioTrackChanged throw RemoteException");
            }
        }
        return bRet;
    }

    /**
     * Width, height, bitrate and name are converted field by field; absent fields stay unset and
     * the notification is still sent.
     */
    private boolean processWebEngineDefinitionChanged(JSONObject jsonObj) {
        boolean bRet = false;

        if (jsonObj == null || mCurrAppListener == null) {
            sLog.e(TAG,
                    "processWebEngineDefinitionChanged failed because of json or listener is null");
            return bRet;
        }

        sLog.i(TAG,
                "processWebEngineDefinitionChanged in, jsonObj: " + jsonObj.toString());
        CastVideoDefinition definition = convertJsonToCastDefinition(jsonObj);
        NotificationInfo notificationInfo = new NotificationInfo();
        notificationInfo.setVideoDefinition(definition);
        try {
            mCurrAppListener.onNotification("MEDIA_VIDEO_DEFINITION", notificationInfo);
            bRet = true;
        } catch (RemoteException e) {
            sLog.e(TAG,
                    "processWebEngineDefinitionChanged throw RemoteException");
        }
        return bRet;
    }

    /**
     * optInt gives 0 when the load status is missing or not numeric, so that case is delivered to
     * the app as status 0, not rejected.
     */
    private boolean processWebEngineLoadStatusChanged(JSONObject jsonObj) {
        sLog.i(TAG,
                "processWebEngineLoadStatusChanged in, jsonObj: " + jsonObj.toString());
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processWebEngineLoadStatusChanged failed because of mCurrAppListener is null");
            return bRet;
        }

        int loadStatus = jsonObj.optInt("RESPONSE_PARAMETER_WEBENGINE_LOAD_STATUS");
        NotificationInfo notificationInfo = new NotificationInfo();
        notificationInfo.setLoadStatus(loadStatus);
        try {
            mCurrAppListener.onNotification("PLAY_WEBENGINE_LOAD_STATUS", notificationInfo);
            bRet = true;
        } catch (RemoteException e) {
            sLog.e(TAG,
                    "processWebEngineLoadStatusChanged throw RemoteException");
        }
        return bRet;
    }

    /**
     * The brightness was already read with getInt by the dispatcher, so this method only wraps it
     * and calls onNotification.
     */
    private boolean processPlayerBrightnessChanged(int brightness) {
        sLog.i(TAG, "processPlayerBrightnessChanged in, brightness: " + brightness);
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processPlayerBrightnessChanged failed because of mCurrAppListener is null");
            return bRet;
        }

        NotificationInfo notificationInfo = new NotificationInfo();
        notificationInfo.setBrightness(brightness);
        try {
            mCurrAppListener.onNotification("PLAY_BRIGHTNESS", notificationInfo);
            bRet = true;
        } catch (RemoteException e) {
            sLog.e(TAG,
                    "processPlayerBrightnessChanged throw RemoteException");
        }
        return bRet;
    }

    /**
     * Custom data is an opaque string passed on as is; an empty or missing value gives false
     * without a callback.
     */
    private boolean processPlayerCustomDataChanged(JSONObject jsonObj) {
        sLog.i(TAG, "processPlayerCustomDataChanged in");
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processPlayerCustomDataChanged failed because of mCurrAppListener is null");
            return bRet;
        }

        String customData = jsonObj.optString("RESPONSE_PARAMETER_CUSTOM_DATA");
        if (TextUtils.isEmpty(customData)) {
            sLog.e(TAG, "optString customData failed because of empty");
        } else {
            NotificationInfo notificationInfo = new NotificationInfo();
            notificationInfo.setCustomData(customData);
            try {
                mCurrAppListener.onNotification("PLAY_CUSTOM", notificationInfo);
                bRet = true;
            } catch (RemoteException e) {
                sLog.e(TAG,
                        "processPlayerCustomDataChanged throw RemoteException");
            }
        }
        return bRet;
    }

    /**
     * The rate comes as a string and is parsed to float, e.g. "1.5" gives 1.5f. Empty gives false
     * early; a non-numeric value such as "fast" throws NumberFormatException, is caught, and also
     * gives false.
     */
    private boolean processPlayerSpeedChanged(JSONObject jsonObj) {
        sLog.i(TAG, "processPlayerSpeedChanged in, jsonObj: " + jsonObj.toString());
        boolean bRet = false;

        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processPlayerSpeedChanged failed because of mCurrAppListener is null");
            return bRet;
        }

        String playerRate = jsonObj.optString("RESPONSE_PARAMETER_PLAYER_RATE");

        if (TextUtils.isEmpty(playerRate)) {
            sLog.e(TAG, "optString player rate failed");
            return bRet;
        }

        try {
            mCurrAppListener.onRateChanged(Float.parseFloat(playerRate));
            bRet = true;
        } catch (RemoteException e) {
            sLog.e(TAG, "processPlayerSpeedChanged throw RemoteException");
        } catch (NumberFormatException e) {
            sLog.e(TAG, "processPlayerSpeedChanged parse player rate failed");
        }

        return bRet;
    }

    /**
     * Accepts only five keys. Three are just type-checked, their values discarded, and a wrong
     * type makes getLong or getString throw. The result code and error description go into the
     * notification. Any other key aborts with false and nothing is sent. It relies on
     * processCmdExecResult having already checked that mCurrAppListener is not null.
     */
    private boolean processCmdExecResultKeys(JSONObject jsonObj) {
        NotificationInfo notificationInfo = new NotificationInfo();
        Iterator<String> iterator = jsonObj.keys();
        String obj = null;
        try {
            while (iterator.hasNext()) {
                obj = iterator.next();
                switch (obj) {
                    case "CONTROLER_ACTION_CREATE_TIME":
                        jsonObj.getLong("CONTROLER_ACTION_CREATE_TIME");
                        break;

                    case "RESPONSE_ACTION_TYPE":
                        jsonObj.getString("RESPONSE_ACTION_TYPE");
                        break;

                    case "RESPONSE_PARAMETER_CMD_TIMESTAMP":
                        jsonObj.getLong("RESPONSE_PARAMETER_CMD_TIMESTAMP");
                        break;

                    case "RESPONSE_PARAMETER_RESULT_CODE":
                        notificationInfo.setErrorCode(jsonObj.getInt("RESPONSE_PARAMETER_RESULT_CODE"));
                        break;

                    case "RESPONSE_PARAMETER_ERROR_DESC":
                        notificationInfo.setErrorDescription(
                                jsonObj.getString("RESPONSE_PARAMETER_ERROR_DESC"));
                        break;

                    default:
                        sLog.e(TAG, "processCmdExecResult unsupport key: " + obj);
                        return false;
                }
            }
        } catch (JSONException e) {
            sLog.e(TAG,
                    "processCmdExecResult throw JSONException, key:" + obj);
            return false;
        }

        try {
            mCurrAppListener.onError(notificationInfo);
            return true;
        } catch (RemoteException e) {
            sLog.e(TAG,
                    "processCmdExecResult throw RemoteException, key: " + obj);
            return false;
        }
    }

    /**
     * Reads the result code first to choose a path. Example: code 204 is logged and returns true
     * with no callback, while code 500 goes through processCmdExecResultKeys and reaches the app
     * as onError. A missing or non-integer code returns false.
     */
    private boolean processCmdExecResult(JSONObject jsonObj) {
        sLog.i(TAG, "processCmdExecResult in: " + jsonObj.toString());
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processCmdExecResult failed because of mCurrAppListener is null");
            return bRet;
        }

        int resultCode;
        try {
            resultCode = jsonObj.getInt("RESPONSE_PARAMETER_RESULT_CODE");
        } catch (JSONException e) {
            sLog.e(TAG,
                    "processCmdExecResult throw JSONException, key:RESPONSE_PARAMETER_RESULT_CODE");
            return false;
        }

        switch (resultCode) {
            case 203:
            case 204:
            case 205:
            case 206:
            case 1000:
            case 1001:
                sLog.i(TAG, "processingCmdExecResultInternal in: " + jsonObj.toString());
                return true;
            default:
                return processCmdExecResultKeys(jsonObj);
        }
    }

    /**
     * The index is reported as received; it is not compared with the list sent in castPlay.
     */
    private boolean processPlayerMediaItemChanged(int iIndexInList) {
        sLog.i(TAG,
                "processPlayerMediaItemChanged in, indexInList: " + iIndexInList);
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processPlayerMediaItemChanged failed because of mCurrAppListener is null");
            return bRet;
        }

        NotificationInfo notificationInfo = new NotificationInfo();
        notificationInfo.setIndexInList(iIndexInList);
        try {
            mCurrAppListener.onMediaItemChanged(notificationInfo);
            bRet = true;
        } catch (RemoteException e) {
            sLog.e(TAG,
                    "processPlayerMediaItemChanged throw RemoteException");
        }
        return bRet;
    }

    private boolean processPlayerRepeatModeChanged(String playerRepeatMode) {
        sLog.i(TAG,
                "processPlayerRepeatModeChanged in, repeatMode: " + playerRepeatMode);
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processPlayerRepeatModeChanged failed because of mCurrAppListener is null");
            return bRet;
        }

        try {
            mCurrAppListener.onRepeatModeChanged(playerRepeatMode);
            bRet = true;
        } catch (RemoteException e) {
            sLog.e(TAG,
                    "processPlayerRepeatModeChanged throw RemoteException");
        }
        return bRet;
    }

    private boolean processPlayerVolumeMuteChanged(boolean bVolumeMute) {
        sLog.i(TAG,
                "processPlayerVolumeMuteChanged in, isMute: " + bVolumeMute);
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processPlayerVolumeMuteChanged failed because of mCurrAppListener is null");
            return bRet;
        }

        try {
            mCurrAppListener.onVolumeMutedChanged(bVolumeMute);
            bRet = true;
        } catch (RemoteException e) {
            sLog.e(TAG,
                    "processPlayerVolumeMuteChanged throw RemoteException");
        }
        return bRet;
    }

    private boolean processPlayerVolumeChanged(int iVolume) {
        sLog.i(TAG, "processPlayerVolumeChanged in, volume: " + iVolume);
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processPlayerVolumeChanged failed because of mCurrAppListener is null");
            return bRet;
        }

        try {
            mCurrAppListener.onVolumeChanged(iVolume);
            bRet = true;
        } catch (RemoteException e) {
            sLog.e(TAG,
                    "processPlayerVolumeChanged throw RemoteException");
        }
        return bRet;
    }

    /**
     * A RemoteException here is logged only at warning level, unlike the other handlers, which log
     * it as an error.
     */
    private boolean processPlayerPositionChanged(int iPosition) {
        sLog.i(TAG, "processPlayerPositionChanged in, position: " + iPosition);
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processPlayerVolumeChanged failed because of mCurrAppListener is null");
            return bRet;
        }

        try {
            mCurrAppListener.onPositionChanged(iPosition);
            bRet = true;
        } catch (RemoteException e) {
            sLog.w(TAG,
                    "processPlayerPositionChanged throw RemoteException");
        }
        return bRet;
    }

    /**
     * Builds the notification with the same key tables as a status change. If any key is unknown
     * or has the wrong type, nothing reaches onError and the method returns false.
     */
    private boolean processPlayerError(JSONObject jsonObj) {
        sLog.i(TAG, "processPlayerError in, responseInfo: " + jsonObj.toString());
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processPlayerError failed because of mCurrAppListener is null");
            return bRet;
        }

        NotificationInfo notificationInfo = transferJsonObjectToNotificationInfo(jsonObj);
        if (notificationInfo == null) {
            sLog.e(TAG, "notificationInfo is null");
        } else {
            try {
                mCurrAppListener.onError(notificationInfo);
                bRet = true;
            } catch (RemoteException e) {
                sLog.e(TAG,
                        "processPlayerError throw RemoteException");
            }
        }
        return bRet;
    }

    /**
     * Each key is tried first against applyPrimaryField and then against applySecondaryField. A
     * JSON error or a key neither one handles discards the whole result as null. Example:
     * {"RESPONSE_ACTION_TYPE":"PLAYER_ERROR","RESPONSE_PARAMETER_ERROR_CODE":5} gives error code
     * 5, but adding "X":1 gives null.
     */
    private NotificationInfo transferJsonObjectToNotificationInfo(JSONObject jsonObj) {
        sLog.i(TAG,
                "transferJsonObjectToNotificationInfo in");
        NotificationInfo notificationInfo = new NotificationInfo();

        Iterator<String> iterator = jsonObj.keys();
        String jsonKey;
        while (iterator.hasNext()) {
            jsonKey = iterator.next();
            sLog.i(TAG, "jsonKey: " + jsonKey);
            int ret = applyPrimaryField(jsonKey, jsonObj, notificationInfo);
            // Code 2 means the key was known but its value had the wrong type; falling through to
            // the second table would then misreport the key as unsupported.
            if (ret == 2) {
                sLog.e(TAG, "PartOne throw JSONException, jsonKey: " + jsonKey);
                notificationInfo = null;
                break;
            } else if (ret == 1) {
                continue;
            }

            ret = applySecondaryField(jsonKey, jsonObj, notificationInfo);
            if (ret == 2) {
                sLog.e(TAG, "PartTwo throw JSONException, jsonKey: " + jsonKey);
                notificationInfo = null;
                break;
            } else if (ret == 1) {
                continue;
            }
            sLog.e(TAG,
                    "transferJsonObjectToNotificationInfo unsupport jsonKey: " + jsonKey);
            notificationInfo = null;
            break;
        }
        return notificationInfo;
    }

    // returns 1 if the key was handled, 2 on a JSON error, 0 if the key is not handled here
    private static int applyPrimaryField(String jsonKey, JSONObject jsonObj, NotificationInfo info) {
        int bSucceed = 0;
        try {
            switch (jsonKey) {
                case "CONTROLER_ACTION_CREATE_TIME":
                case "RESPONSE_ACTION_TYPE":
                    bSucceed = 1;
                    break;

                case "RESPONSE_PARAMETER_PLAYER_STATE":
                    info.setPlayerState(jsonObj.getInt("RESPONSE_PARAMETER_PLAYER_STATE"));
                    bSucceed = 1;
                    break;

                case "RESPONSE_PARAMETER_DURATION":
                    info.setDuration(jsonObj.getInt("RESPONSE_PARAMETER_DURATION"));
                    bSucceed = 1;
                    break;

                case "RESPONSE_PARAMETER_SYSTEM_MAX_VOLUME":
                    info.setMaxSystemVolume(
                            jsonObj.getInt("RESPONSE_PARAMETER_SYSTEM_MAX_VOLUME"));
                    bSucceed = 1;
                    break;

                case "RESPONSE_PARAMETER_SYSTEM_MIN_VOLUME":
                    info.setMinSystemVolume(
                            jsonObj.getInt("RESPONSE_PARAMETER_SYSTEM_MIN_VOLUME"));
                    bSucceed = 1;
                    break;

                case "RESPONSE_PARAMETER_SYSTEM_CURRENT_VOLUME":
                    info.setCurrentSystemVolume(
                            jsonObj.getInt("RESPONSE_PARAMETER_SYSTEM_CURRENT_VOLUME"));
                    bSucceed = 1;
                    break;

                case "RESPONSE_PARAMETER_ERROR_CODE":
                    info.setErrorCode(jsonObj.getInt("RESPONSE_PARAMETER_ERROR_CODE"));
                    bSucceed = 1;
                    break;

                case "RESPONSE_PARAMETER_ERROR_DESC":
                    info.setErrorDescription(jsonObj.getString("RESPONSE_PARAMETER_ERROR_DESC"));
                    bSucceed = 1;
                    break;

                case "RESPONSE_PARAMETER_VOLUME_MUTE":
                    info.setIsMute(jsonObj.getBoolean("RESPONSE_PARAMETER_VOLUME_MUTE"));
                    bSucceed = 1;
                    break;

                case "RESPONSE_PARAMETER_PLAYER_RATE":
                    String rate = jsonObj.getString("RESPONSE_PARAMETER_PLAYER_RATE");
                    if (!TextUtils.isEmpty(rate)) {
                        info.setPlayRate(Float.parseFloat(rate));
                    }
                    bSucceed = 1;
                    break;

                case "RESPONSE_PARAMETER_REPEAT_MODE":
                    info.setRepeatMode(jsonObj.getString("RESPONSE_PARAMETER_REPEAT_MODE"));
                    bSucceed = 1;
                    break;

                default:
                    break;
            }
        } catch (JSONException | NumberFormatException jsonEx) {
            bSucceed = 2;
        }

        return bSucceed;
    }

    // returns 1 if the key was handled, 2 on a JSON error, 0 if the key is not handled here
    private int applySecondaryField(String jsonKey, JSONObject jsonObj,
                                    NotificationInfo info) {
        int bSuceed = 0;
        try {
            switch (jsonKey) {
                case "RESPONSE_PARAMETER_CURRENT_POSITION":
                    info.setCurrPosition(jsonObj.getInt("RESPONSE_PARAMETER_CURRENT_POSITION"));
                    bSuceed = 1;
                    break;

                case "RESPONSE_PARAMETER_SUBTITLE_TRACK_LIST":
                    JSONObject subtitleTrackList = jsonObj
                            .getJSONObject("RESPONSE_PARAMETER_SUBTITLE_TRACK_LIST");
                    processSubtitleTrackList(subtitleTrackList, info);
                    bSuceed = 1;
                    break;

                case "RESPONSE_PARAMETER_AUDIO_TRACK_LIST":
                    JSONObject audioTrackList = jsonObj
                            .getJSONObject("RESPONSE_PARAMETER_AUDIO_TRACK_LIST");
                    sLog.i(TAG,
                            "processAudioTrackList in, audioTrackList: " + audioTrackList);
                    // getJSONObject has already thrown for a missing or non-object value, so this
                    // branch only tells apart an empty object; the key still counts as handled and
                    // the audio track list is left unset.
                    if (audioTrackList == null || audioTrackList.length() == 0) {
                        sLog.e(TAG, "audio track list is empty");
                    } else {
                        List<String> audioTrackList_ = new ArrayList<>();
                        Iterator<String> audioTrackIterator = audioTrackList.keys();
                        while (audioTrackIterator.hasNext()) {
                            audioTrackList_.add(audioTrackIterator.next());
                        }
                        info.setAudioTracks(audioTrackList_);
                    }
                    bSuceed = 1;
                    break;
                // Only the whole array must be present for the key to count as handled; if an
                // element is bad, processDefinitionList just leaves the list unset.
                case "RESPONSE_PARAMETER_WEBENGINE_VIDEO_DEFINITION_LIST":
                    JSONArray videoDefinitionList = jsonObj
                            .getJSONArray("RESPONSE_PARAMETER_WEBENGINE_VIDEO_DEFINITION_LIST");
                    processDefinitionList(videoDefinitionList, info);
                    bSuceed = 1;
                    break;
                case "RESPONSE_PARAMETER_WEBENGINE_AUDIOTRACK":
                    String audioTrack = jsonObj.getString("RESPONSE_PARAMETER_WEBENGINE_AUDIOTRACK");
                    info.setAudioTrack(audioTrack);
                    bSuceed = 1;
                    break;
                case "RESPONSE_PARAMETER_WEBENGINE_SUBTITLE":
                    String subtitle = jsonObj.getString("RESPONSE_PARAMETER_WEBENGINE_SUBTITLE");
                    info.setSubtitleTrack(subtitle);
                    bSuceed = 1;
                    break;
                case "RESPONSE_PARAMETER_WEBENGINE_VIDEO_DEFINITION":
                    JSONObject videoDefinition = jsonObj
                            .getJSONObject("RESPONSE_PARAMETER_WEBENGINE_VIDEO_DEFINITION");
                    info.setVideoDefinition(convertJsonToCastDefinition(videoDefinition));
                    bSuceed = 1;
                    break;
                case "RESPONSE_PARAMETER_BRIGHTNESS":
                    info.setBrightness(jsonObj.getInt("RESPONSE_PARAMETER_BRIGHTNESS"));
                    bSuceed = 1;
                    break;
                default:
                    break;
            }
        } catch (JSONException jsonEx) {
            bSuceed = 2;
        }

        return bSuceed;
    }

    /**
     * Track names are the nested object's keys, and their order follows JSONObject's key
     * iteration. Example: {"en":0,"fr":1} gives the names en and fr.
     */
    private static void processSubtitleTrackList(
            JSONObject subtitleTrackList, NotificationInfo info) {
        sLog.i(TAG,
                "processSubtitleTrackList in, subtitleTrackList: " + subtitleTrackList);
        if (subtitleTrackList == null || subtitleTrackList.length() == 0) {
            sLog.e(TAG, "subtitle track list is empty");
        } else {
            List<String> subtitleTracks = new ArrayList<>();
            Iterator<String> subtitleTrackIterator = subtitleTrackList.keys();
            while (subtitleTrackIterator.hasNext()) {
                subtitleTracks.add(subtitleTrackIterator.next());
            }
            info.setSubtitleTracks(subtitleTracks);
        }
    }

    /**
     * Each element must be a JSONObject. A bad element abandons the list and leaves it unset, yet
     * the caller still treats the key as handled. Example: [{"width":1280},"x"] sets no list.
     */
    private void processDefinitionList(JSONArray videoDefinitionList,
                                       NotificationInfo info){
        if (videoDefinitionList == null || videoDefinitionList.length() == 0) {
            sLog.e(TAG, "video quality list is empty");
            return;
        }

        sLog.i(TAG,
                "processDefinitionList in, list: " + videoDefinitionList);
        List<CastVideoDefinition> videoDefinitionList_ = new ArrayList<>();
        for (int i = 0; i < videoDefinitionList.length(); i++) {
            try {
                videoDefinitionList_
                        .add(convertJsonToCastDefinition(videoDefinitionList.getJSONObject(i)));
            } catch (JSONException e) {
                sLog.d(TAG,
                        "processDefinitionList encounter JSONException");
                return;
            }
        }
        info.setVideoDefinitionList(videoDefinitionList_);
    }

    /**
     * Uses the same strict key conversion as processPlayerError, but delivers through
     * onStateChanged; one unknown key suppresses the whole update.
     */
    private boolean processPlayerStatusChanged(JSONObject jsonObj) {
        sLog.i(TAG,
                "processPlayerStatusChanged in, responseInfo: " + jsonObj.toString());
        boolean bRet = false;
        if (mCurrAppListener == null) {
            sLog.e(TAG,
                    "processPlayerStatusChanged failed because of mCurrAppListener is null");
            return bRet;
        }

        NotificationInfo notificationInfo = transferJsonObjectToNotificationInfo(jsonObj);
        if (notificationInfo == null) {
            sLog.e(TAG, "notificationInfo is null");
        } else {
            try {
                mCurrAppListener.onStateChanged(notificationInfo);
                bRet = true;
            } catch (RemoteException e) {
                sLog.e(TAG,
                        "processPlayerStatusChanged throw RemoteException");
            }
        }
        return bRet;
    }

    /**
     * inner usage, set play state
     *
     * @param playState : inner buffer status
     */
    public void setPlayState(PlayState playState) {
        mPlayState = playState;
    }

    /**
     * get the play's capability
     *
     * @return : play capability
     */
    public PlayerCapability getPlayerCapability() {
        synchronized (mLock) {
            return mPlayerCapability;
        }
    }

    /**
     * Media type enum
     *
     */
    enum PlayerMediaType {
        AV(0), AUDIO(1), VIDEO(2), PICTURE(3), OTHERS(4);

        private final int value;

        PlayerMediaType(int newValue) {
            value = newValue;
        }
    }

    /**
     * Parse the negotiated player capabilities and keep them as PlayerCapability.
     *
     * @param negType : JSON string whose AUDIO and VIDEO entries hold capability objects
     * @return : the given string, or null if it is not valid JSON
     */
    public String handleCustomNegotiationParams(String negType) {
        sLog.d(TAG,
                "Handle custom negotiation parameters : " + negType);
        if (negType == null) {
            return negType;
        }

        JSONObject root;
        try {
            root = new JSONObject(negType);
        } catch (JSONException e) {
            sLog.e(TAG,
                    "ERROR : handleCustomNegotiationParams, JSONException : " + e.toString());
            return null;
        }

        Iterator<String> it = root.keys();
        String key = null;
        HashMap audio = new HashMap();
        HashMap video = new HashMap();
        while (it.hasNext()) {
            key = (String) it.next();
            try {
                if (key.equals(PlayerMediaType.AUDIO.toString())) {
                    transferJsonStringToHashMap(root.getString(key), audio);
                } else if (key.equals(PlayerMediaType.VIDEO.toString())) {
                    transferJsonStringToHashMap(root.getString(key), video);
                } else {
                    sLog.d(TAG,
                            "Handle custom negotiation parameters，json key not found：" + key);
                }
            } catch (JSONException e) {
                sLog.e(TAG,
                        "transferJsonStringToHashMap throw JSONException, key: " + key);
            }
        }

        // The capability is built outside the lock, and only the reference swap is done under it,
        // so readers get either the old object or the new one.
        PlayerCapability capability = new PlayerCapability(audio, video);
        synchronized (mLock) {
            mPlayerCapability = capability;
        }
        return negType;
    }

    /**
     * Used for both the audio and the video map, despite the parameter name. Only integer values
     * are copied: from {"a":1,"b":"x"} only a=1 is kept. Unparsable text leaves the map untouched.
     */
    private static void transferJsonStringToHashMap(String capability, HashMap audio) {
        sLog.i(TAG,
                "transferJsonStringToHashMap in, capability: " + capability);
        JSONObject obj;
        try {
            obj = new JSONObject(capability);
        } catch (JSONException e) {
            sLog.e(TAG, "new json object failed");
            return;
        }
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            try {
                audio.put(key, obj.getInt(key));
            } catch (JSONException e) {
                sLog.e(TAG,
                        "transferJsonStringToHashMap throw JSONException, key: " + key);
            }
        }
    }

    /**
     * Rewrites MEDIA_URL in each element through the cast server. firstLoop is true only for the
     * first element that actually has a URL: for [{no url},{url B},{url C}], B gets true and C
     * gets false. Elements without a URL pass through unchanged, and entries that are not objects
     * are dropped.
     */
    private JSONArray convertMediaUrls(int pid, JSONArray mediaMetadataArray) {
        JSONArray array = new JSONArray();
        boolean firstLoop = true;

        for (int i = 0; i < mediaMetadataArray.length(); i++) {
            JSONObject mediaElement;
            try {
                mediaElement = mediaMetadataArray.getJSONObject(i);
                try {
                    String url = mediaElement.getString("MEDIA_URL");
                    if (mCastServer != null) {
                        url = mCastServer.convertUrlIfNeeded(pid, url, firstLoop);
                    } else {
                        sLog.d(TAG, "Cast server is null");
                    }
                    // mediaElement is the same object held in the caller's array, so this update
                    // also changes the PlayInfo metadata in place.
                    mediaElement.putOpt("MEDIA_URL", url);
                    firstLoop = false;
                } catch (JSONException e) {
                    sLog.d(TAG, "convertMediaUrl url not found");
                }
                array.put(mediaElement);
            } catch (JSONException e) {
                sLog.d(TAG, "convertMediaUrl encounter JSONException");
            }
        }

        return array;
    }

    /**
     * cast update application
     * @param pid : client's process id
     * @param appId : the app id
     * @return : true if set app id success
     */
    public boolean updateApplication(int pid, String appId) {
        sLog.i(TAG, "updateAppication in, callingPid: " + pid);
        boolean bRet = false;
        if (!isValidCallingPid(pid)) {
            sLog.e(TAG, "callingPid is invalid");
        } else {
            try {
                JSONObject jsonObject = newControlJson();
                jsonObject.put("CONTROLER_ACTION_TYPE", "WEBENGINE_UPDATE_APPLICATION");
                jsonObject.put("CONTROLER_ACTION_PARAMETER_APPID", appId);
                sLog.i(TAG, "updateAppication Json: " + jsonObject.toString());
                bRet = mRtspController.sendEventChange(HiSightSession.getVersionCode() , 0,
                        jsonObject.toString());
            } catch (JSONException e) {
                sLog.e(TAG, "updateAppication failed throw JSONException");
            }
        }
        return bRet;
    }

    /**
     * Each field is read on its own, so one missing or mistyped field does not block the others.
     * Example: {"width":1920,"name":"HD"} sets width and name and leaves height and bitrate at
     * CastVideoDefinition's defaults.
     */
    private static CastVideoDefinition convertJsonToCastDefinition(JSONObject json) {
        CastVideoDefinition definition = new CastVideoDefinition();
        try {
            definition.setWidth(json.getInt("width"));
        } catch (JSONException e) {
            sLog.d(TAG,
                    "convertJsonToCastDefinition width is not set");
        }
        try {
            definition.setHeight(json.getInt("height"));
        } catch (JSONException e) {
            sLog.d(TAG,
                    "convertJsonToCastDefinition height is not set");
        }
        try {
            definition.setBitrate(json.getInt("bitrate"));
        } catch (JSONException e) {
            sLog.d(TAG,
                    "convertJsonToCastDefinition bitrate is not set");
        }
        try {
            definition.setName(json.getString("name"));
        } catch (JSONException e) {
            sLog.d(TAG,
                    "convertJsonToCastDefinition name is not set");
        }
        return definition;
    }
}
