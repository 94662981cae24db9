/*
 * Exposes the projection and casting service to other processes over Binder, turning each remote
 * call into one gated call on the shared PlayerManager. Most methods run the same chain of guards
 * and stop at the first one that fails. The chain is an optional PlayerValidator check, then a
 * permission check, then a rule that user 0 is current, then a positive pid, then a match between
 * that pid and the real caller. Only then does the method delegate. A refused call returns false,
 * null, -1, 0 or an empty string, and it writes a log line. Calls from the service's own process
 * skip both permission helpers and always pass the pid match. checkPermissionAndListener also
 * requires projectionService.hasListener to be true for the caller, so registerListener uses the
 * plain permission check. Several app-stream calls touch the DftManager trace, and two methods
 * post dialog messages to the Handler.
 */
package com.huawei.android.airsharing.service;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.android.airsharing.api.AppPlayerListener;
import com.huawei.android.airsharing.api.AuthenticationInfo;
import com.huawei.android.airsharing.api.CapabilityResponse;
import com.huawei.android.airsharing.api.ColorSet;
import com.huawei.android.airsharing.api.ConfigInfo;
import com.huawei.android.airsharing.api.ConnectInfo;
import com.huawei.android.airsharing.api.ConnectionInfo;
import com.huawei.android.airsharing.api.DialogInfo;
import com.huawei.android.airsharing.api.EHwTransportState;
import com.huawei.android.airsharing.api.EProjectionMode;
import com.huawei.android.airsharing.api.ERepeatMode;
import com.huawei.android.airsharing.api.ERequestedCapability;
import com.huawei.android.airsharing.api.GrabState;
import com.huawei.android.airsharing.api.HwMediaInfo;
import com.huawei.android.airsharing.api.HwMediaPosition;
import com.huawei.android.airsharing.api.HwObject;
import com.huawei.android.airsharing.api.HwServer;
import com.huawei.android.airsharing.api.MessageListener;
import com.huawei.android.airsharing.api.PlayInfo;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.authority.AuthorityChecker;
import com.huawei.android.airsharing.authority.PlayerValidator;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.client.AidlHwPlayerManagerStub;
import com.huawei.android.airsharing.client.ClientCallback;
import com.huawei.android.airsharing.dft.DftManager;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.VersionUtil;
import com.huawei.android.airsharing.miracast.CallbackManager;
import com.huawei.android.airsharing.player.PlayerSourceManager;
import com.huawei.android.airsharing.reflect.ReflectActivityManager;

import java.util.List;

public final class AidlPlayerManager extends AidlHwPlayerManagerStub
{
    /**
     * One logger shared by every instance. Each message carries the class name as its tag, so log
     * lines from all the methods below can be filtered together.
     */
    private static Logger sLog = Logger.getInstance();

    /**
     * The PlayerManager that every accepted call is forwarded to. checkPermissionAndListener also
     * asks it whether the caller has a listener, so permission checks depend on it as well. Some
     * methods test it for null before use and return a fixed value; the rest call it directly.
     */
    private PlayerManager projectionService;

    private Context mContext;

    /**
     * Used only by the two dialog methods. They post a message with a numeric what code, and
     * whoever created this Handler decides what each code does.
     */
    private Handler mHandler;

    /**
     * The DftManager singleton. Despite the field name, this class only uses it for cast trace
     * calls and to mark a disconnect as local.
     */
    private DftManager wakeLockHelper;

    /**
     * Binder calls reach this object on Binder threads, so the handler passed in is the only route
     * this class has to the thread that owns it.
     */
    public AidlPlayerManager(Context context, PlayerManager service, Handler handler)
    {
        mContext = context;
        projectionService = service;
        mHandler = handler;
        wakeLockHelper = DftManager.getInstance();
        // The CallbackManager singleton receives the context here, when the stub is built, so it
        // is set before any remote call can arrive.
        CallbackManager.getInstance().setContext(mContext);
    }

    /**
     * Not an AIDL override, and it applies only the common-permission-plus-listener check: there
     * is no user or pid check. It returns the service's player core, or null when the check fails,
     * so callers must handle null.
     */
    public final PlayerSourceManager getPlayerSource()
    {
        if (checkPermissionAndListener("com.huawei.android.airsharing.permission.common"))
        {
            return projectionService.getPlayerCore();
        }
        else
        {
            sLog.w("AidlPlayerManager",
                "getPlayerSourceInstance checkPermissionAndListener failed " + Binder.getCallingPid());
            return null;
        }
    }

    /**
     * The callbackTag is passed through without any check. Only the pid is validated, first for
     * range and then against the real caller, before the subscription reaches the service.
     */
    @Override
    public final void subscribeServers(int pid, String callbackTag)
        throws RemoteException
    {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common"))
        {
            sLog.w("AidlPlayerManager", "subscribeServers checkPermissionAndListener failed " + Binder.getCallingPid());
            return;
        }
        // Calls made while a user other than 0 is in the foreground are dropped. The current user
        // is read a second time only to build the log text.
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return;
        }
        // The range check runs before isCallerPid, so a zero or negative pid is refused with its
        // own log message even when the caller is this process, which would otherwise match any
        // pid.
        if (pid <= 0)
        {
            sLog.w("AidlPlayerManager", "subscribeServers pid is negative: " + pid);
            return;
        }
        if (!isCallerPid(pid))
        {
            sLog.w("AidlPlayerManager", "subscribeServers pid mismatch: " + pid);
            return;
        }
        sLog.d("AidlPlayerManager", "subscribeServers, pid : " + pid);
        // The service receives both the caller's pid and the tag, so an unsubscribe must pass the
        // same pair to undo this subscription.
        projectionService.subscribeServers(pid, callbackTag);
    }

    /**
     * Applies the same guard chain as subscribeServers and then forwards the same pid and tag pair
     * to the service.
     */
    @Override
    public final void unsubscribeServers(int pid, String callbackTag)
        throws RemoteException
    {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common"))
        {
            sLog.w("AidlPlayerManager",
                "unsubscribeServers checkPermissionAndListener failed " + Binder.getCallingPid());
            return;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return;
        }
        if (pid <= 0)
        {
            sLog.w("AidlPlayerManager", "unsubscribeServers pid is negative: " + pid);
            return;
        }
        if (!isCallerPid(pid))
        {
            sLog.w("AidlPlayerManager", "unsubscribeServers pid mismatch: " + pid);
            return;
        }
        sLog.d("AidlPlayerManager", "unsubscribeServers, pid : " + pid);
        projectionService.unsubscribeServers(pid, callbackTag);
    }

    /**
     * After the permission and listener check passes, it returns 0 without using server or calling
     * the service. -1 means only that the check failed.
     */
    @Override
    public final int connectToServer(HwServer server) throws RemoteException {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common")) {
            sLog.w("AidlPlayerManager", "connectToServer checkPermissionAndListener failed " + Binder.getCallingPid());
            return -1;
        }
        return 0;
    }

    /**
     * Has no effect apart from the log line written when the permission and listener check fails.
     */
    @Override
    public final void disconnect() throws RemoteException {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common"))
            sLog.w("AidlPlayerManager", "disconnect checkPermissionAndListener failed " + Binder.getCallingPid());
    }

    /**
     * Uses checkPermission rather than checkPermissionAndListener, so a caller can reach this
     * method before projectionService.hasListener is true for it. Every listener-gated method
     * below depends on the service's listener record for the caller's pid.
     */
    @Override
    public final void registerListener(int pid, ClientCallback callback)
        throws RemoteException
    {
        if (!checkPermission("com.huawei.android.airsharing.permission.common"))
        {
            sLog.w("AidlPlayerManager", "registerListener checkPermission failed " + Binder.getCallingPid());
            return;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return;
        }
        if (pid <= 0)
        {
            sLog.w("AidlPlayerManager", "registerListener pid is negative: " + pid);
            return;
        }
        if (!isCallerPid(pid))
        {
            sLog.w("AidlPlayerManager", "registerListener pid mismatch: " + pid);
            return;
        }
        // The service receives the raw callback, the pid and a new EventListenerProxy that wraps
        // the callback. Each successful call creates another proxy.
        projectionService.registerListener(callback, pid, new EventListenerProxy(callback));
    }

    /**
     * Like registerListener, this uses the permission-only check, so a caller that the service no
     * longer lists can still reach it.
     */
    @Override
    public final void unregisterListener(int pid, ClientCallback callback) throws RemoteException {
        if (!checkPermission("com.huawei.android.airsharing.permission.common")) {
            sLog.w("AidlPlayerManager", "unregisterListener checkPermissionAndListener failed " + Binder.getCallingPid());
            return;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return;
        }
        if (pid <= 0)
        {
            sLog.w("AidlPlayerManager", "unregisterListener pid is negative: " + pid);
            return;
        }
        if (!isCallerPid(pid))
        {
            sLog.w("AidlPlayerManager", "unregisterListener pid mismatch: " + pid);
            return;
        }
        // A fresh EventListenerProxy is built here instead of reusing the one made at
        // registration. The service receives only the pid and this new proxy, not the raw
        // callback.
        projectionService.unregisterListener(pid, new EventListenerProxy(callback));
    }

    /**
     * The validator runs first, before the permission check, and it sees media even when media is
     * null. The media null check and the check for a null type, url or name follow the permission
     * and user checks. All of them must pass before the pid checks.
     */
    @Override
    public final boolean playMedia(int pid, HwMediaInfo media, boolean local, HwObject obj)
        throws RemoteException
    {
        // getInstance is called for its side effect only. Its result is discarded and the check
        // that follows is a static call.
        PlayerValidator.getInstance();
        if (!PlayerValidator.validatePlayMedia(mContext, pid, media))
        {
            sLog.e("AidlPlayerManager", "playMedia validate failed ");
            return false;
        }
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream"))
        {
            sLog.w("AidlPlayerManager", "playMedia checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        if (media == null)
        {
            sLog.w("AidlPlayerManager", "PlayMedia failed mediaInfo is null");
            return false;
        }
        if (media.getMediaInfoType() == null || media.getUrl() == null || media.getName() == null)
        {
            sLog.w("AidlPlayerManager", "PlayMedia failed media url, type or name is null");
            return false;
        }
        if (pid <= 0)
        {
            sLog.w("AidlPlayerManager", "playMedia pid is negative: " + pid);
            return false;
        }
        if (!isCallerPid(pid))
        {
            sLog.w("AidlPlayerManager", "playMedia pid mismatch: " + pid);
            return false;
        }
        // App-stream playback is refused while mirroring is connecting or connected, but only when
        // UtilTools classes the caller's pid as a music app. Any other app still reaches
        // playMedia.
        if (projectionService.isMirrorConnectingOrConnected()&& UtilTools.isMusicApp(mContext, pid))
        {
            sLog.w("AidlPlayerManager", "mirror is connecting or connected, dlna playMedia not allowed  ");
            return false;
        }
        sLog.i("AidlPlayerManager", "playMedia, pid : " + pid);
        // The service's boolean result becomes the caller's result, so false may come from either
        // a guard here or the service itself.
        return projectionService.playMedia(pid, media);
    }

    /**
     * The pid is validated, but the service call takes no pid, so every accepted caller reads the
     * same single position. A failed guard returns null rather than an empty position.
     */
    @Override
    public final HwMediaPosition getPosition(int pid) throws RemoteException {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
            sLog.w("AidlPlayerManager", "getPosition checkPermissionAndListener failed " + Binder.getCallingPid());
            return null;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return null;
        }
        if (pid <= 0)
        {
            sLog.w("AidlPlayerManager", "getPosition pid is negative: " + pid);
            return null;
        }
        if (!isCallerPid(pid))
        {
            sLog.w("AidlPlayerManager", "getPosition pid mismatch: " + pid);
            return null;
        }
        return projectionService.getPosition();
    }

    /**
     * The seekTarget string is passed through unchanged. Parsing it and checking its range are
     * left to the service.
     */
    @Override
    public final boolean seek(int pid, String seekTarget)
        throws RemoteException
    {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream"))
        {
            sLog.w("AidlPlayerManager", "seek checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        if (pid <= 0)
        {
            sLog.w("AidlPlayerManager", "seek pid is negative: " + pid);
            return false;
        }
        if (!isCallerPid(pid))
        {
            sLog.w("AidlPlayerManager", "seek pid mismatch: " + pid);
            return false;
        }
        sLog.d("AidlPlayerManager", "seek, pid : " + pid);
        return projectionService.seek(pid, seekTarget);
    }

    /**
     * The app-stream trace is resumed before any check runs, so calls that are refused are traced too.
     */
    @Override
    public final boolean pause(int pid) throws RemoteException {
        // The app-stream trace is resumed before any check runs.
        wakeLockHelper.resumeCastPlusTrace();
        // Apart from the trace call above, this follows the same guard order as seek, and the
        // service result is returned as the caller's result.
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
            sLog.e("AidlPlayerManager", "pause checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        if (pid <= 0)
        {
            sLog.w("AidlPlayerManager", "pause pid is negative: " + pid);
            return false;
        }
        if (!isCallerPid(pid))
        {
            sLog.w("AidlPlayerManager", "pause pid mismatch: " + pid);
            return false;
        }
        sLog.d("AidlPlayerManager", "pause, pid : " + pid);
        return projectionService.pause(pid);
    }

    /**
     * Mirrors pause: the trace is touched first, then the permission, user and pid guards run, and
     * then the service's resume result is returned.
     */
    @Override
    public final boolean resume(int pid)
        throws RemoteException
    {
      // The app-stream trace is resumed before any check runs.
      wakeLockHelper.resumeCastPlusTrace();
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream"))
        {
            sLog.w("AidlPlayerManager", "resume checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        if (pid <= 0)
        {
            sLog.w("AidlPlayerManager", "resume pid is negative: " + pid);
            return false;
        }
        if (!isCallerPid(pid))
        {
            sLog.w("AidlPlayerManager", "resume pid mismatch: " + pid);
            return false;
        }
        sLog.d("AidlPlayerManager", "resume, pid : " + pid);
        return projectionService.resume(pid);
    }

    /**
     * Same shape as pause and resume. The stop request is forwarded with the caller's pid only
     * after all four guards pass.
     */
    @Override
    public final boolean stop(int pid) throws RemoteException {
          // The app-stream trace is resumed before any check runs.
          wakeLockHelper.resumeCastPlusTrace();
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream"))
        {
            sLog.w("AidlPlayerManager", "stop checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        if (pid <= 0)
        {
            sLog.w("AidlPlayerManager", "stop pid is negative: " + pid);
            return false;
        }
        if (!isCallerPid(pid))
        {
            sLog.w("AidlPlayerManager", "stop pid mismatch: " + pid);
            return false;
        }
        sLog.d("AidlPlayerManager", "stop, pid : " + pid);
        return projectionService.stop(pid);
    }

    /**
     * The pid parameter is never read. Only the permission, listener and user checks gate this
     * shared rendering state, and the service call takes no pid.
     */
    @Override
    public final boolean isRendering(int pid) throws RemoteException {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
            sLog.w("AidlPlayerManager", "isRendering checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        return projectionService.isRendering();
    }

    /**
     * A refused call returns 0, which the caller cannot tell apart from a real volume of 0.
     */
    @Override
    public final int getVolume(int pid) throws RemoteException {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream"))
        {
            sLog.w("AidlPlayerManager", "getVolume checkPermissionAndListener failed " + Binder.getCallingPid());
            return 0;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return 0;
        }
        if (pid <= 0)
        {
            sLog.w("AidlPlayerManager", "getVolume pid is negative: " + pid);
            return 0;
        }
        if (!isCallerPid(pid))
        {
            sLog.w("AidlPlayerManager", "getVolume pid mismatch: " + pid);
            return 0;
        }
        return projectionService.getVolume(pid);
    }

    /**
     * PlayerValidator checks the pid and volume pair before anything else, so an out-of-range
     * value is rejected without touching the trace or checking permissions.
     */
    @Override
    public final boolean setVolume(int pid, int volume) throws RemoteException {
        PlayerValidator.getInstance();
        if (!PlayerValidator.validateCallerAndValue(pid, volume)) {
            sLog.e("AidlPlayerManager", "setVolume validate failed ");
            return false;
        }
        // The trace is resumed only after the pid and volume pair are accepted, but before the
        // permission check.
        wakeLockHelper.resumeCastPlusTrace();
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream"))
        {
            sLog.w("AidlPlayerManager", "setVolume checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        if (pid <= 0)
        {
            sLog.w("AidlPlayerManager", "setVolume pid is negative: " + pid);
            return false;
        }
        if (!isCallerPid(pid))
        {
            sLog.w("AidlPlayerManager", "setVolume pid mismatch: " + pid);
            return false;
        }
        sLog.d("AidlPlayerManager", "setVolume, pid : " + pid);
        // Reached only when the validator, permission, user, range and caller-match checks all
        // pass. The service then applies the volume for that pid.
        return projectionService.setVolume(pid, volume);
    }

    /**
     * Like isRendering, the pid is not validated or forwarded. Any permitted caller learns whether
     * the service has a player.
     */
    @Override
    public final boolean hasPlayer(int pid) throws RemoteException {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
            sLog.w("AidlPlayerManager", "hasPlayer checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        return projectionService.hasPlayer();
    }

    /**
     * Logs and returns null without checks and without calling the service, so it never fails with
     * an exception.
     */
    @Override
    public final HwMediaInfo getMediaInfo(int pid)
        throws RemoteException
    {
        sLog.w("AidlPlayerManager", "getMediaInfo(int pid) is deprecated");
        return null;
    }

    /**
     * Logs and returns 0 without consulting the service.
     */
    @Override
    public final int getSeekTarget(int pid)
        throws RemoteException
    {
        sLog.w("AidlPlayerManager", "getSeekTarget(int pid) is deprecated");
        return 0;
    }

    /**
     * Ignores both arguments apart from the log line.
     */
    @Override
    public final void notifyVolumeChanged(int pid, int volume)
        throws RemoteException
    {
        sLog.w("AidlPlayerManager", "notifyVolumeChanged(int pid, int desiredVolume) is deprecated");
    }

    /**
     * Ignores the position and writes a log line whose text names the volume notification.
     */
    @Override
    public final void notifyVolumeChangedWithPosition(int pid, HwMediaPosition position)
        throws RemoteException
    {
        sLog.w("AidlPlayerManager", "notifyVolumeChanged(int pid, HwMediaPosition positionInfo) is deprecated");
    }

    /**
     * Ignores the transport state apart from the log line.
     */
    @Override
    public final void notifyTransportStateChanged(int pid, EHwTransportState state)
        throws RemoteException
    {
        sLog.w("AidlPlayerManager", "notifyTransportStateChanged(int pid, EHwTransportState transState) is deprecated");
    }

    /**
     * Logs and returns false without a permission check and without calling the service.
     */
    @Override
    public final boolean startServer(int type, String name, String url)
        throws RemoteException
    {
        sLog.w("AidlPlayerManager", "startServer() is deprecated");
        return false;
    }

    /**
     * Logs and returns false, like startServer.
     */
    @Override
    public final boolean stopServer(int type)
        throws RemoteException
    {
        sLog.w("AidlPlayerManager", "stopServer() is deprecated");
        return false;
    }

    /**
     * Returns null rather than an empty list, so callers must handle null.
     */
    @Override
    public final List getServerList() throws RemoteException {
        sLog.w("AidlPlayerManager", "getServerList() is deprecated");
        return null;
    }

    /**
     * Takes no pid at all. Once the permission, listener and user checks pass, the service's
     * rendering server is returned as is, and that value may itself be null.
     */
    @Override
    public final HwServer getRenderingServer() throws RemoteException {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
            sLog.w("AidlPlayerManager", "getRenderingServer checkPermissionAndListener failed " + Binder.getCallingPid());
            return null;
        }
        if (ReflectActivityManager.getCurrentUser() != 0)
        {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return null;
        }
        return projectionService.getRenderingServer();
    }

    /**
     * Not an AIDL override and has no permission check. obtainMessage takes a Message from the
     * shared pool with its target set to mHandler, and sendMessage queues it, so the dialog work
     * runs on the handler's thread and not on the Binder thread.
     */
    public final void showWifiAndBTEnabledDialog()
    {
        sLog.d("AidlPlayerManager", "showWifiAndBTEnabledDialog");
        Message message = mHandler.obtainMessage();
        message.what = 5;
        mHandler.sendMessage(message);
    }

    /**
     * Same pattern as showWifiAndBTEnabledDialog with a different what code. Each call queues a
     * separate message.
     */
    public final void sendHideDialogMessage() {
        Message message = mHandler.obtainMessage();
        message.what = 6;
        mHandler.sendMessage(message);
    }

    /**
     * Shared by startScan and startScanSelf. It validates pid and scanMode first, then checks only
     * the common permission with no listener requirement, and refuses on TV devices. After the pid
     * checks, the enable flag, pid and scanMode go to the service together.
     */
    private boolean startScanForDevices(int pid, boolean enable, int scanMode) throws RemoteException {
        PlayerValidator validator = PlayerValidator.getInstance();
        if(!validator.validateStartScan(mContext, pid, scanMode))
        {
            sLog.e("AidlPlayerManager", "startScan validate failed");
            return false;
        }
        if (!checkPermission("com.huawei.android.airsharing.permission.common")) {
            sLog.w("AidlPlayerManager", "startScan checkPermission failed " + Binder.getCallingPid());
            return false;
        }
        // TV devices are refused after the permission check, so a caller without permission on a
        // TV logs the permission failure and not the TV one.
        if (UtilTools.isTvDevice()) {
            sLog.w("AidlPlayerManager", "current device is hw tv, forbid to start scan" + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
        }
        if (pid <= 0) {
            sLog.w("AidlPlayerManager", "startScan pid is negative: " + pid);
            return false;
        }
        if (!isCallerPid(pid)) {
            sLog.w("AidlPlayerManager", "startScan pid mismatch: " + pid);
            return false;
        }
        sLog.d("AidlPlayerManager", "startScan, pid : " + pid);
        // A null service gives false, just as a failed guard does.
        return projectionService == null ? false : projectionService.startScan(enable, pid, scanMode);
    }

    /**
     * Forwards with scanMode fixed at 0. filterDevices becomes the enable flag that the service
     * receives.
     */
    @Override
    public final boolean startScan(int pid, boolean filterDevices) throws RemoteException {
        return startScanForDevices(pid, filterDevices, 0);
    }

    /**
     * The pid comes from Binder.getCallingPid, so the isCallerPid step in startScanForDevices
     * always passes. The enable flag is fixed to true, and dlnaOrMiracast becomes the scan mode.
     * Example: a caller with pid 4321 passing 2 reaches startScan(true, 4321, 2).
     */
    @Override
    public final boolean startScanSelf(int dlnaOrMiracast) throws RemoteException {
        int pid = Binder.getCallingPid();
        if (pid <= 0) {
            sLog.e("AidlPlayerManager", "startScan callingPid is invalid: " + pid);
            return false;
        }
        return startScanForDevices(pid, true, dlnaOrMiracast);
    }

    /**
     * Neither pid nor enable reaches the service. pid is only range-checked, and the service
     * always receives the fixed argument 48, whoever calls.
     */
    @Override
    public final boolean stopScanDevice(int pid, boolean enable) throws RemoteException {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common")) {
            sLog.w("AidlPlayerManager", "stopScanDevice checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (UtilTools.isTvDevice()) {
            sLog.w("AidlPlayerManager", "current device is hw tv, forbid to stop scan" + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
        }
        if (pid <= 0) {
            sLog.w("AidlPlayerManager", "stopScanDevice pid is negative: " + pid);
            return false;
        }

        sLog.d("AidlPlayerManager", "stopScanDevice, pid : " + pid);
        return projectionService == null ? false : projectionService.stopScan(48);
    }

    /**
     * There are no pid range or caller-match checks here. The pid argument goes straight to
     * stopScan, in the same argument position where stopScanDevice passes 48.
     */
    @Override
    public final boolean stopScanAll(int pid) throws RemoteException {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common")) {
            sLog.w("AidlPlayerManager", "stopScan checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (UtilTools.isTvDevice()) {
            sLog.w("AidlPlayerManager", "current device is hw tv, forbid to stop scan" + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
        }
        return projectionService == null ? false : projectionService.stopScan(pid);
    }

    /**
     * The validator sees the device exactly as the client sent it. Connection also requires the
     * mirror permission, which is stricter than the common permission used for scanning.
     */
    @Override
    public final boolean connectDevice(int pid, ProjectionDevice device) throws RemoteException {
        PlayerValidator validator = PlayerValidator.getInstance();
        if(!validator.validateProjectionDevice(mContext, pid, device))
        {
            sLog.e("AidlPlayerManager", "connectDevice validate failed ");
            return false;
        }
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.mirror")) {
            sLog.w("AidlPlayerManager", "connectDevice checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
        }
        if (pid <= 0) {
            sLog.w("AidlPlayerManager", "connectDevice pid is negative: " + pid);
            return false;
        }
        if (!isCallerPid(pid)) {
            sLog.w("AidlPlayerManager", "connectDevice pid mismatch: " + pid);
            return false;
        }
        sLog.d("AidlPlayerManager", "connectDevice, pid : " + pid);
        // The device is replaced by UtilTools.getRealProjectionDevice for this context and pid, so
        // the service connects to the object that helper returns rather than to the client's copy.
        return projectionService == null ? false : projectionService.connectDevice(pid, UtilTools.getRealProjectionDevice(mContext, pid, device));
    }

    @Override
    public final boolean disconnectDevice(int pid) throws RemoteException {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common")) {
            sLog.w("AidlPlayerManager", "disconnectDevice checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
        }
        if (pid <= 0) {
            sLog.w("AidlPlayerManager", "disconnectDevice pid is negative: " + pid);
            return false;
        }
        if (!isCallerPid(pid)) {
            sLog.w("AidlPlayerManager", "disconnectDevice pid mismatch: " + pid);
            return false;
        }
        sLog.d("AidlPlayerManager", "disconnectDevice, pid : " + pid);
        // The disconnect is marked as local before the service is asked to act, so it stays marked
        // even if the service then reports failure.
        if (wakeLockHelper != null) {
            wakeLockHelper.markLocalDisconnect(true);
        }
        return projectionService == null ? true : projectionService.disconnectDevice(pid);
    }

    /**
     * The mode parameter is unused. A refusal or a null service both return an empty string, which
     * the caller cannot tell apart from a device with an empty name.
     */
    @Override
    public final String getTargetDevName(int mode) throws RemoteException {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common")) {
            sLog.w("AidlPlayerManager", "getTargetDevName checkPermissionAndListener failed " + Binder.getCallingPid());
            return "";
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return "";
        }
        if (projectionService == null) {
            return "";
        }
        sLog.d("AidlPlayerManager", "getTargetDevName");
        return projectionService.getTargetDevName();
    }

    /**
     * Same guards and return values as getTargetDevName. mode is ignored, and the indication
     * string comes straight from the service.
     */
    @Override
    public final String getTargetDevIndication(int mode) throws RemoteException {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common")) {
            sLog.w("AidlPlayerManager", "getTargetDevIndication checkPermissionAndListener failed " + Binder.getCallingPid());
            return "";
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return "";
        }
        if (projectionService == null) {
            return "";
        }
        sLog.d("AidlPlayerManager", "getTargetDevIndication in");
        return projectionService.getTargetDevIndication();
    }

    /**
     * Returns null on every refusal, as well as when the service has no target device.
     */
    @Override
    public final ProjectionDevice getTargetProjectionDevice(int mode) throws RemoteException {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common")) {
            sLog.w("AidlPlayerManager", "getTargetProjectionDevice checkPermissionAndListener failed " + Binder.getCallingPid());
            return null;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return null;
        }
        if (projectionService == null) {
            return null;
        }
        sLog.d("AidlPlayerManager", "getTargetProjectionDevice in");
        return projectionService.getTargetProjectionDevice();
    }

    /**
     * Uses the permission-only check, so a caller without a registered listener can still read the
     * connection info. mode is not forwarded.
     */
    @Override
    public final ConnectionInfo getConnectionInfo(int mode) throws RemoteException {
        if (!checkPermission("com.huawei.android.airsharing.permission.common")) {
            sLog.w("AidlPlayerManager", "getConnectionInfo checkPermission failed " + Binder.getCallingPid());
            return null;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return null;
        }
        if (projectionService == null) {
            return null;
        }
        sLog.d("AidlPlayerManager", "getConnectionInfo in");
        return projectionService.getConnectionInfo();
    }

    /**
     * One of the few device queries that checks both the pid range and the caller match. It then
     * asks the service about that pid's connection.
     */
    @Override
    public final boolean isConnected(int pid) {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common")) {
            sLog.w("AidlPlayerManager", "isConnected checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        if (pid <= 0) {
            sLog.w("AidlPlayerManager", "isConnected pid is negative: " + pid);
            return false;
        }
        if (!isCallerPid(pid)) {
            sLog.w("AidlPlayerManager", "isConnected pid mismatch: " + pid);
            return false;
        }
        return projectionService == null ? false : projectionService.isConnected(pid);
    }

    /**
     * The pid parameter is unused. The answer describes the service's mirror display state, not
     * anything tied to the caller.
     */
    @Override
    public final boolean isDisplayConnecting(int pid) {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.mirror")) {
            sLog.w("AidlPlayerManager", "isDisplayConnecting checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        return projectionService == null ? false : projectionService.isDisplayConnecting();
    }

    /**
     * Same as isDisplayConnecting, but for the connected state.
     */
    @Override
    public final boolean isDisplayConnected(int pid) {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.mirror")) {
            sLog.w("AidlPlayerManager", "isDisplayConnected checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        return projectionService == null ? false : projectionService.isDisplayConnected();
    }

    /**
     * mode is ignored. A permitted caller on user 0 pauses the mirror display for everyone using
     * it.
     */
    @Override
    public final boolean pauseWifiDisplay(int mode) {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.mirror")) {
            sLog.w("AidlPlayerManager", "pauseWifiDisplay checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        if (projectionService == null) {
            return false;
        }
        return projectionService.pauseWifiDisplay();
    }

    /**
     * The counterpart of pauseWifiDisplay, with the same guards and the same unused mode.
     */
    @Override
    public final boolean resumeWifiDisplay(int mode) {
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.mirror")) {
            sLog.w("AidlPlayerManager", "resumeWifiDisplay checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        if (projectionService == null) {
            return false;
        }
        return projectionService.resumeWifiDisplay();
    }

    /**
     * No pid parameter: the caller's pid comes from Binder. Validation runs before the null checks
     * on connInfo and its device, so the validator sees them even when they are null. Only the
     * common permission is needed, with no listener check.
     */
    @Override
    public final boolean castConnectDevice(ConnectInfo connInfo) throws RemoteException {
        sLog.i("AidlPlayerManager", "castConnectDevice in");
        PlayerValidator.getInstance();
        int pid = Binder.getCallingPid();
        if (!PlayerValidator.validateCastConnect(mContext, pid, connInfo)) {
            sLog.e("AidlPlayerManager", "castConnectDevice validate failed!");
            return false;
        }
        if (connInfo == null || connInfo.getProjectionDevice() == null) {
            sLog.e("AidlPlayerManager", "connInfo or projectionDevice is null");
            return false;
        }
        if (!checkPermission("com.huawei.android.airsharing.permission.common")) {
            sLog.e("AidlPlayerManager", "castConnectDevice checkPermission failed " + Binder.getCallingPid());
            return false;
        }

        // Re-reads the calling pid. Within one Binder transaction it gives the same value as pid
        // above.
        int callingPid = Binder.getCallingPid();
        if (callingPid <= 0) {
            sLog.e("AidlPlayerManager", "castConnectDevice callingPid is negative: " + callingPid);
            return false;
        }
        sLog.i("AidlPlayerManager", "callingPid : " + callingPid + ", connInfo:" + connInfo.toString());
        if (projectionService != null) {
            // Replaces the device inside connInfo itself before forwarding, so the service
            // receives the client's object carrying the device chosen by getRealProjectionDevice.
            connInfo.setProjectionDevice(UtilTools.getRealProjectionDevice(mContext, callingPid,
                    connInfo.getProjectionDevice()));
            return projectionService.castConnectDevice(callingPid, connInfo);
        } else {
            return false;
        }
    }

    /**
     * The validator checks the device against the calling pid. The device is then forwarded as
     * sent, without going through getRealProjectionDevice.
     */
    @Override
    public final boolean castDisconnectDevice(ProjectionDevice device)
            throws RemoteException {
        sLog.i("AidlPlayerManager", "castDisconnectDevice in");
        PlayerValidator validator = PlayerValidator.getInstance();
        int pid = Binder.getCallingPid();
        if (!validator.validateDeviceForPid(mContext, pid, device)) {
            sLog.e("AidlPlayerManager", "castDisconnectDevice validate failed!");
            return false;
        }
        if (!checkPermission("com.huawei.android.airsharing.permission.common")) {
            sLog.e("AidlPlayerManager", "castDisconnectDevice checkPermission failed " + Binder.getCallingPid());
            return false;
        }

        int callingPid = Binder.getCallingPid();
        if (callingPid <= 0) {
            sLog.e("AidlPlayerManager", "castDisconnectDevice callingPid is negative: " + callingPid);
            return false;
        }
        return projectionService == null ? false : projectionService.castDisconnectDevice(callingPid, device);
    }

    /**
     * Validation runs before the trace starts. Once validation passes, beginTrace runs even if the
     * permission check then fails, so refused plays still open a trace.
     */
    @Override
    public final boolean castPlay(PlayInfo playInfo) throws RemoteException {
        int pid = Binder.getCallingPid();
        if (!PlayerValidator.validateCastPlay(mContext, pid, playInfo)) {
            sLog.e("AidlPlayerManager", "castPlay validate failed");
            return false;
        }
        wakeLockHelper.beginTrace("castplus appstream");
        sLog.i("AidlPlayerManager", "castPlay in");
        if (!checkPermission("com.huawei.android.airsharing.permission.appStream")) {
            sLog.e("AidlPlayerManager", "castPlay checkPermission failed " + Binder.getCallingPid());
            return false;
        }

        int callingPid = Binder.getCallingPid();
        if (callingPid <= 0) {
            sLog.e("AidlPlayerManager", "castPlay callingPid is invalid: " + callingPid);
            return false;
        }
        // Calls toString on playInfo, so by this point playInfo must be non-null. Nothing in this
        // method checks that directly.
        sLog.i("AidlPlayerManager", "callingPid: " + callingPid + ", playInfo: " + playInfo.toString());
        return projectionService.castPlay(callingPid, playInfo);
    }

    /**
     * A null listener is rejected before any permission work. The listener is then stored against
     * the Binder calling pid, not against a pid the client chooses.
     */
    @Override
    public final boolean registerCastPlayerListener(AppPlayerListener listener) {
        sLog.i("AidlPlayerManager", "registerCastPlayerListener in");
        if (listener == null) {
            sLog.e("AidlPlayerManager", "registerMediaPlayerListener listener is null");
            return false;
        }
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
            sLog.e("AidlPlayerManager", "registerMediaPlayerListener checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.e("AidlPlayerManager", "CurrentUser: " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        int callingPid = Binder.getCallingPid();
        if (callingPid <= 0) {
            sLog.e("AidlPlayerManager", "registerMediaPlayerListener callingPid is invalid: " + callingPid);
            return false;
        }
        sLog.i("AidlPlayerManager", "callingPid: " + callingPid);
        return projectionService.registerCastPlayerListener(callingPid, listener);
    }

    /**
     * Takes no arguments and identifies the caller only by its Binder pid.
     */
    @Override
    public final boolean unregisterMediaPlayerListener() {
        sLog.i("AidlPlayerManager", "unregisterMediaPlayerListener in");
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
            sLog.e("AidlPlayerManager", "unregisterMediaPlayerListener checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.e("AidlPlayerManager", "CurrentUser: " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        int callingPid = Binder.getCallingPid();
        if (callingPid <= 0) {
            sLog.e("AidlPlayerManager", "unregisterMediaPlayerListener callingPid is invalid: " + callingPid);
            return false;
        }
        sLog.i("AidlPlayerManager", "callingPid: " + callingPid);
        // DftManager.endTrace is static. It runs before the service call, so the trace ends even
        // when the service then returns false.
        DftManager.endTrace();
        return projectionService.unregisterMediaPlayerListener(callingPid);
    }

    /**
     * Validation uses the calling pid read up front. The trace is then resumed, and the playInfo
     * null check runs only after the permission check.
     */
    @Override
    public final boolean updatePlayInfo(PlayInfo playInfo) throws RemoteException {
        int callingPid = Binder.getCallingPid();
        if (!PlayerValidator.validateUpdatePlayInfo(mContext, callingPid, playInfo)) {
            sLog.e("AidlPlayerManager", "updatePlayInfo validate failed");
            return false;
        }

        // The app-stream trace is resumed before the permission check, so refused calls are traced
        // too.
        wakeLockHelper.resumeCastPlusTrace();
        sLog.i("AidlPlayerManager", "updatePlayInfo in");
        if (!checkPermission("com.huawei.android.airsharing.permission.appStream")) {
            sLog.e("AidlPlayerManager", "updatePlayInfo checkPermission failed " + Binder.getCallingPid());
            return false;
        }

        // Both playInfo and its player settings must be present. A play info without settings is
        // refused here, before the pid checks.
        if (playInfo == null || playInfo.getPlayerSettings() == null) {
            sLog.e("AidlPlayerManager", "updatePlayInfo failed because playInfo is null");
            return false;
        }
        callingPid = Binder.getCallingPid();
        if (callingPid <= 0) {
            sLog.e("AidlPlayerManager", "updatePlayInfo callingPid is invalid: " + callingPid);
            return false;
        }
        sLog.i("AidlPlayerManager", "callingPid: " + callingPid + ", playInfo: " + playInfo.toString());
        return projectionService.updatePlayInfo(callingPid, playInfo);
    }

    /**
     * The trace is resumed before any check, as in pause. The track change is keyed only by the
     * Binder calling pid.
     */
    @Override
    public final boolean previous() throws RemoteException {
        wakeLockHelper.resumeCastPlusTrace();
        sLog.i("AidlPlayerManager", "previous in");
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
            sLog.e("AidlPlayerManager", "previous checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.e("AidlPlayerManager", "CurrentUser: " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        int callingPid = Binder.getCallingPid();
        if (callingPid <= 0) {
            sLog.e("AidlPlayerManager", "previous callingPid is invalid: " + callingPid);
            return false;
        }
        sLog.i("AidlPlayerManager", "callingPid: " + callingPid);
        return projectionService.previous(callingPid);
    }

    /**
     * Same order as previous. Its pid failure log reuses the text "previous".
     */
    @Override
    public final boolean next() throws RemoteException {
        wakeLockHelper.resumeCastPlusTrace();
        sLog.i("AidlPlayerManager", "next in");
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
            sLog.e("AidlPlayerManager", "next checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.e("AidlPlayerManager", "CurrentUser: " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        int callingPid = Binder.getCallingPid();
        if (callingPid <= 0) {
            sLog.e("AidlPlayerManager", "previous callingPid is invalid: " + callingPid);
            return false;
        }
        sLog.i("AidlPlayerManager", "callingPid: " + callingPid);
        return projectionService.next(callingPid);
    }

    /**
     * Only the repeat mode is validated, and that happens before the trace is resumed. The log
     * line below calls repeatMode.toString(), so a null mode that passed validation would throw
     * there.
     */
    @Override
    public final boolean setRepeatMode(ERepeatMode repeatMode) throws RemoteException {
        PlayerValidator.getInstance();
        if (!PlayerValidator.validateRepeatMode(repeatMode)) {
            sLog.e("AidlPlayerManager", "setRepeatMode validate failed");
            return false;
        }

        wakeLockHelper.resumeCastPlusTrace();
        sLog.i("AidlPlayerManager", "setRepeatMode in");
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
            sLog.e("AidlPlayerManager", "setRepeatMode checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.e("AidlPlayerManager", "CurrentUser: " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        int callingPid = Binder.getCallingPid();
        if (callingPid <= 0) {
            sLog.e("AidlPlayerManager", "setRepeatMode callingPid is invalid: " + callingPid);
            return false;
        }
        sLog.i("AidlPlayerManager", "callingPid: " + callingPid + ", repeatMode: " + repeatMode.toString());
        return projectionService.setRepeatMode(callingPid, repeatMode);
    }

    /**
     * The trace is resumed first. After the permission and user checks, a negative index is
     * refused; 0 and above pass, and any upper bound is left to the service.
     */
    @Override
    public final boolean playMediaItem(int index) throws RemoteException {
      wakeLockHelper.resumeCastPlusTrace();
      sLog.i("AidlPlayerManager", "playMediaItem in");
      if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
        sLog.e("AidlPlayerManager", "playMediaItem checkPermissionAndListener failed " + Binder.getCallingPid());
        return false;
      }
      if (ReflectActivityManager.getCurrentUser() != 0) {
        sLog.e("AidlPlayerManager", "CurrentUser: " + ReflectActivityManager.getCurrentUser());
        return false;
      }
      // Example: index -1 is refused here; index 0 reaches the service as the first item.
      if (index < 0) {
        sLog.w("AidlPlayerManager", "playMediaItem failed, index is " + index);
        return false;
      }
      int callingPid = Binder.getCallingPid();
      if (callingPid <= 0) {
        sLog.e("AidlPlayerManager", "playMediaItem callingPid is invalid: " + callingPid);
        return false;
      }
      sLog.i("AidlPlayerManager", "callingPid: " + callingPid + ", index: " + index);
      return projectionService.playMediaItem(callingPid, index);
    }

    /**
     * The target position is forwarded with no range check here. Only the caller's pid is
     * validated.
     */
    @Override
    public final boolean seekTo(int targetPostion) throws RemoteException {
        wakeLockHelper.resumeCastPlusTrace();
        sLog.i("AidlPlayerManager", "seekTo in");
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
            sLog.e("AidlPlayerManager", "seekTo checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.e("AidlPlayerManager", "CurrentUser: " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        int callingPid = Binder.getCallingPid();
        if (callingPid <= 0) {
            sLog.e("AidlPlayerManager", "seekTo callingPid is invalid: " + callingPid);
            return false;
        }
        sLog.i("AidlPlayerManager", "callingPid: " + callingPid + ", targetPostion: " + targetPostion);
        return projectionService.seekTo(callingPid, targetPostion);
    }

    /**
     * The mute flag is forwarded as given. Only the permission, user and pid checks apply, and the
     * trace is resumed before they run.
     */
    @Override
    public final boolean setVolumeMute(boolean mute) throws RemoteException {
        wakeLockHelper.resumeCastPlusTrace();
        sLog.i("AidlPlayerManager", "setVolumeMute in");
        if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
            sLog.e("AidlPlayerManager", "setVolumeMute checkPermissionAndListener failed " + Binder.getCallingPid());
            return false;
        }
        if (ReflectActivityManager.getCurrentUser() != 0) {
            sLog.w("AidlPlayerManager", "CurrentUser: " + ReflectActivityManager.getCurrentUser());
            return false;
        }
        int callingPid = Binder.getCallingPid();
        if (callingPid <= 0) {
            sLog.e("AidlPlayerManager", "setVolumeMute callingPid is invalid: " + callingPid);
            return false;
        }
        sLog.i("AidlPlayerManager", "callingPid: " + callingPid);
        return projectionService.setVolumeMute(callingPid, mute);
    }

  /**
   * validatePlay is given the Binder calling pid, while the later checks use the pid argument.
   * Both must line up, because isCallerPid accepts pid only when it equals the caller's pid or the
   * caller is this process.
   */
  @Override
  public final boolean playWithDevice(int pid, HwMediaInfo media, ProjectionDevice device) throws RemoteException {
    PlayerValidator validator = PlayerValidator.getInstance();
    int callingPid = Binder.getCallingPid();
    if (!validator.validatePlay(mContext, callingPid, media, device)) {
      sLog.e("AidlPlayerManager", "playValidate check failed");
      return false;
    }
    if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.appStream")) {
      sLog.w("AidlPlayerManager", "play checkPermissionAndListener failed " + 
        Binder.getCallingPid());
      return false;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return false;
    }
    // media is dereferenced directly here, so it must already be non-null when this line runs. No
    // other check in this method handles a null media.
    if (media.getMediaInfoType() == null || media.getUrl() == null || media
      .getName() == null) {
      sLog.w("AidlPlayerManager", "Play failed media url, type or name is null");
      return false;
    }
    if (pid <= 0) {
      sLog.e("AidlPlayerManager", "play pid is negative: " + pid);
      return false;
    }
    if (!isCallerPid(pid)) {
      sLog.e("AidlPlayerManager", "play pid mismatch: " + pid);
      return false;
    }
    // Uses the same mirror and music-app rule as playMedia, so app-stream playback with a device
    // is refused while mirroring is active for such apps.
    if (this.projectionService.isMirrorConnectingOrConnected() && UtilTools.isMusicApp(this.mContext, pid)) {
      sLog.w("AidlPlayerManager", "mirror is connecting or connected, dlna play not allowed  ");
      return false;
    }
    sLog.d("AidlPlayerManager", "play, pid : " + pid);
    return this.projectionService.play(pid, media, device);
  }
  
  /**
   * Only the permission and listener check applies; there is no user check. -1 means refused. The
   * version comes from the static VersionUtil call after getInstance.
   */
  @Override
  public final int getSdkVersion() {
    if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common")) {
      sLog.w("AidlPlayerManager", "getSdkVersion checkPermissionAndListener failed " + 
        Binder.getCallingPid());
      return -1;
    }
    VersionUtil.getInstance();
    return VersionUtil.getSdkVersion();
  }
  
  /**
   * -1 is returned for each refusal. The port is looked up for the caller's Binder pid.
   */
  @Override
  public final int getHiSightServerPort() {
    if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common")) {
      sLog.w("AidlPlayerManager", "getHiSightServerPort checkPermissionAndListener failed " + 
        Binder.getCallingPid());
      return -1;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return -1;
    }
    int callingPid = Binder.getCallingPid();
    if (callingPid <= 0) {
      sLog.e("AidlPlayerManager", "getHiSightServerPort pid is negative: " + callingPid);
      return -1;
    }
    return this.projectionService.getHiSightServerPort(callingPid);
  }
  
  /**
   * Needs the mirror permission. The port is not tied to the caller, since the service call takes
   * no pid.
   */
  @Override
  public final int getMsdpServerPort() {
    if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.mirror")) {
      sLog.w("AidlPlayerManager", "getMsdpServerPort checkPermissionAndListener failed " + 
        Binder.getCallingPid());
      return -1;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return -1;
    }
    return this.projectionService.getMsdpServerPort();
  }
  
  /**
   * Void, so a refused call gives the client no sign of failure. colorSet is forwarded without
   * checks.
   */
  @Override
  public final void colorAdaption(ColorSet colorSet) {
    if (!checkPermission("com.huawei.android.airsharing.permission.common")) {
      sLog.w("AidlPlayerManager", "colorAdaption checkPermission failed " + 
        Binder.getCallingPid());
      return;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return;
    }
    this.projectionService.colorAdaption(colorSet);
  }
  
  /**
   * The static validator checks the info before any permission work. The info is stored against
   * the Binder calling pid, not a pid the client chooses.
   */
  @Override
  public final boolean setAuthenticationInfo(AuthenticationInfo authenticationinfo) throws RemoteException {
    if (!PlayerValidator.validateAuthInfo(authenticationinfo)) {
      sLog.e("AidlPlayerManager", "setAuthenticationInfo validate failed");
      return false;
    }
    if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.mirror")) {
      sLog.w("AidlPlayerManager", "setAuthenticationInfo checkPermissionAndListener failed " + 
        Binder.getCallingPid());
      return false;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return false;
    }
    return this.projectionService.setAuthenticationInfo(Binder.getCallingPid(), authenticationinfo);
  }
  
  /**
   * The bytes, length and timestamp are forwarded unchanged. No check here compares len with
   * byteSource.length.
   */
  @Override
  public final boolean appendHiSightExInfo(int type, byte[] byteSource, int len, long ptsStamp) {
    if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.mirror")) {
      sLog.w("AidlPlayerManager", "appendHiSightExInfo checkPermissionAndListener failed " + 
        Binder.getCallingPid());
      return false;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return false;
    }
    int pid = Binder.getCallingPid();
    if (pid <= 0) {
      sLog.e("AidlPlayerManager", "appendHiSightExInfo pid is negative: " + pid);
      return false;
    }
    return this.projectionService.appendHiSightExInfo(pid, type, byteSource, len, ptsStamp);
  }
  
  /**
   * Void, so a refused call gives the client no sign of failure. The listener is registered for
   * the Binder calling pid.
   */
  @Override
  public final void setRemoteCtrlEventProcessor(MessageListener messageListener) {
    if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.mirror")) {
      sLog.w("AidlPlayerManager", "setRemoteCtrlEventProcessor checkPermissionAndListener failed " + 
        Binder.getCallingPid());
      return;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return;
    }
    int callingPid = Binder.getCallingPid();
    if (callingPid <= 0) {
      sLog.e("AidlPlayerManager", "setRemoteCtrlEventProcessor pid is negative: " + callingPid);
      return;
    }
    this.projectionService.setRemoteCtrlEventProcessor(callingPid, messageListener);
  }
  
  /**
   * The caller's pid must first pass PlayerValidator.isDmsdpPackage, and only then does the mirror
   * permission check run. -1 signals any refusal, and on success the service's own int result is
   * returned.
   */
  @Override
  public final int sendRemoteCtrlData(int type, int commandId, byte[] byteArray) {
    PlayerValidator.getInstance();
    if (!PlayerValidator.isDmsdpPackage(mContext, Binder.getCallingPid())) {
      sLog.e("AidlPlayerManager", "sendRemoteCtrlData validate failed " + 
        Binder.getCallingPid());
      return -1;
    }
    if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.mirror")) {
      sLog.w("AidlPlayerManager", "sendRemoteCtrlData checkPermissionAndListener failed " + 
        Binder.getCallingPid());
      return -1;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return -1;
    }
    int pid = Binder.getCallingPid();
    if (pid <= 0) {
      sLog.e("AidlPlayerManager", "sendRemoteCtrlData pid is negative: " + pid);
      return -1;
    }
    return this.projectionService.sendRemoteCtrlData(pid, type, commandId, byteArray);
  }
  
  /**
   * Ignores path and returns null without any checks.
   */
  @Override
  public final String convertFilePathToDmsUrl(String path) {
    sLog.w("AidlPlayerManager", "this function is deprecated");
    return null;
  }
  
  /**
   * Returns true whenever the service call is reached, because showProjectionActivity's result is
   * not used. false therefore means only that a guard refused the call.
   */
  @Override
  public final boolean showProjectionActivity(ConfigInfo configInfo) {
    PlayerValidator validator = PlayerValidator.getInstance();
    if (!validator.validateConfig(configInfo)) {
      sLog.e("AidlPlayerManager", "showProjectionActivity validate failed ");
      return false;
    }
    if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common")) {
      sLog.w("AidlPlayerManager", "showProjectionActivity checkPermissionAndListener failed " + 
        Binder.getCallingPid());
      return false;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return false;
    }
    int pid = Binder.getCallingPid();
    if (pid <= 0) {
      sLog.e("AidlPlayerManager", "showProjectionActivity pid is negative: " + pid);
      return false;
    }
    sLog.d("AidlPlayerManager", "showProjectionActivity, pid : " + pid);
    this.projectionService.showProjectionActivity(pid, configInfo);
    return true;
  }
  
  /**
   * The validator checks the device for the calling pid, and the service then receives that pid
   * together with the device and the projection mode.
   */
  @Override
  public final boolean isCastConnected(ProjectionDevice device, EProjectionMode projectionMode) {
    PlayerValidator validator = PlayerValidator.getInstance();
    if (!validator.validateOptionalDevice(mContext, Binder.getCallingPid(), device)) {
      sLog.e("AidlPlayerManager", "isCastConnected validate failed");
      return false;
    }
    if (!checkPermissionAndListener("com.huawei.android.airsharing.permission.common")) {
      sLog.w("AidlPlayerManager", "isCastConnected checkPermissionAndListener failed " + 
        Binder.getCallingPid());
      return false;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return false;
    }
    return this.projectionService.isCastConnected(Binder.getCallingPid(), device, projectionMode);
  }
  
  /**
   * PlayerValidator checks the pid and mask pair before the permission check. The permission check
   * is permission-only, and the pid must still match the caller before the mask reaches the
   * service.
   */
  @Override
  public final boolean setUsingCapability(int pid, int clientMask) {
    PlayerValidator validator = PlayerValidator.getInstance();
    if (!validator.isValidMode(pid, clientMask)) {
      sLog.e("AidlPlayerManager", "setUsingCapability validate failed");
      return false;
    }
    if (!checkPermission("com.huawei.android.airsharing.permission.common")) {
      sLog.w("AidlPlayerManager", "setUsingCapability checkPermission failed " + 
        Binder.getCallingPid());
      return false;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return false;
    }
    if (pid <= 0) {
      sLog.e("AidlPlayerManager", "setUsingCapability pid is negative: " + pid);
      return false;
    }
    if (!isCallerPid(pid)) {
      sLog.e("AidlPlayerManager", "setUsingCapability pid mismatch: " + pid);
      return false;
    }
    sLog.d("AidlPlayerManager", "setUsingCapability, pid : " + pid);
    return this.projectionService.setUsingCapability(pid, clientMask);
  }
  
  /**
   * Once the permission and user checks pass, the key and value are forwarded unchecked. The pid
   * is taken from Binder and is not range-checked here.
   */
  @Override
  public final boolean setExtendInfo(String key, String value) throws RemoteException {
    if (!checkPermission("com.huawei.android.airsharing.permission.common")) {
      sLog.w("AidlPlayerManager", "setExtendInfo checkPermission failed " + 
        Binder.getCallingPid());
      return false;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return false;
    }
    int pid = Binder.getCallingPid();
    sLog.d("AidlPlayerManager", "setExtendInfo, pid : " + pid);
    return this.projectionService.setExtendInfo(pid, key, value);
  }
  
  /**
   * Needs only the mirror permission, with no listener check. The JSON text is forwarded unparsed
   * along with the Binder calling pid.
   */
  @Override
  public final boolean inputJsonDataForCast(String jsonData) throws RemoteException {
    if (!checkPermission("com.huawei.android.airsharing.permission.mirror")) {
      sLog.w("AidlPlayerManager", "inputJsonDataForCast checkPermission failed " + 
        Binder.getCallingPid());
      return false;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return false;
    }
    return this.projectionService.inputJsonDataForCast(Binder.getCallingPid(), jsonData);
  }
  
  /**
   * The pid is used only for the range check and the log line, because the service call takes only
   * the requested capability.
   */
  @Override
  public final CapabilityResponse requestCapability(ERequestedCapability eRequestedCap) throws RemoteException {
    if (!checkPermission("com.huawei.android.airsharing.permission.mirror")) {
         sLog.w("AidlPlayerManager", "requestCapability checkPermission failed " + 
        Binder.getCallingPid());
      return null;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "requestCapability = " + ReflectActivityManager.getCurrentUser());
      return null;
    }
     int pid = Binder.getCallingPid();
    if (pid <= 0) {
      sLog.e("AidlPlayerManager", "requestCapability callingPid is negative: " + pid);
      return null;
    }
    sLog.i("AidlPlayerManager", "requestCapability in, " + pid);
    return this.projectionService.requestCapability(eRequestedCap);
  }
  
  /**
   * Reads a single service-wide grab state. The pid gates the call but is not forwarded.
   */
  @Override
  public final GrabState getCurrentGrabState() throws RemoteException {
    if (!checkPermission("com.huawei.android.airsharing.permission.appStream")) {
      sLog.w("AidlPlayerManager", "getCurrentGrabState checkPermission failed " + 
        Binder.getCallingPid());
      return null;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return null;
    }
    int pid = Binder.getCallingPid();
    if (pid <= 0) {
      sLog.e("AidlPlayerManager", "getCurrentGrabState callingPid is negative: " + pid);
      return null;
    }
    sLog.i("AidlPlayerManager", "getCurrentGrabState in, " + pid);
    return this.projectionService.getCurrentGrabState();
  }
  
  /**
   * expire and mask are forwarded unchecked together with the caller's pid.
   */
  @Override
  public final boolean configGrabState(int expire, long mask) throws RemoteException {
    if (!checkPermission("com.huawei.android.airsharing.permission.appStream")) {
      sLog.w("AidlPlayerManager", "configGrabState checkPermission failed " + 
        Binder.getCallingPid());
      return false;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
      sLog.w("AidlPlayerManager", "CurrentUser = " + ReflectActivityManager.getCurrentUser());
      return false;
    }
     int pid = Binder.getCallingPid();
    if (pid <= 0) {
      sLog.e("AidlPlayerManager", "configGrabState callingPid is negative: " + pid);
      return false;
    }
    sLog.i("AidlPlayerManager", "configGrabState in, " + pid);
    return this.projectionService.configGrabState(pid, expire, mask);
  }

    // Calls from this process may act for any pid; other callers only for their own.
    private boolean isCallerPid(int pid)
    {
        // Example: a caller with pid 1234 that passes 1234 matches. If it passes 999 it fails,
        // unless the caller is this process itself, which matches any pid.
        int callingPid = Binder.getCallingPid();
        return callingPid == android.os.Process.myPid() || callingPid == pid;
    }

    // Calls from this process are always allowed.
    private boolean checkPermission(String permission)
    {
        AuthorityChecker authorityChecker;
        if (Binder.getCallingPid() == android.os.Process.myPid()) {
            sLog.d("AidlPlayerManager", "checkPermission same pid permission = " + permission);
            return true;
        }
        authorityChecker = AuthorityChecker.getInstance(mContext);
        // Only callers from other processes reach this line. The decision rests on
        // AuthorityChecker for the caller's uid, pid and permission name.
        return authorityChecker.hasPermission(Binder.getCallingUid(), Binder.getCallingPid(), permission, false);
    }

    // Like checkPermission, but the caller must also have registered a listener.
    private boolean checkPermissionAndListener(String permission)
    {
        // The order matters. Callers from this process pass first. Any other caller with no
        // listener record in the service fails without AuthorityChecker being consulted. Only a
        // caller with a listener has its permission checked.
        AuthorityChecker authorityChecker;
        int uid;
        int pid;
        if (Binder.getCallingPid() == android.os.Process.myPid()) {
            sLog.d("AidlPlayerManager", "checkPermissionAndListener same pid permission = " + permission);
            return true;
        }
        if (projectionService.hasListener(Binder.getCallingPid()) == false) {
            sLog.d("AidlPlayerManager", "checkPermissionAndListener contain key fail, permission = " + permission);
            return false;
        }
        authorityChecker = AuthorityChecker.getInstance(mContext);
        uid = Binder.getCallingUid();
        pid = Binder.getCallingPid();
        return authorityChecker.hasPermission(uid, pid, permission, false);
    }

/**
 * Uses the permission-only check. A refusal returns an empty string, the same value a refused call
 * on a user other than 0 returns, and the second case writes no log line.
 */
@Override
public final String getConfigInfo(ConfigInfo configInfo) throws RemoteException {
    if (!this.checkPermission("com.huawei.android.airsharing.permission.common")) {
        AidlPlayerManager.sLog.w("AidlPlayerManager", "setUsingCapability checkPermission failed " + Binder.getCallingPid());
        return "";
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
        return "";
    }
    return this.projectionService.getConfigInfo(configInfo);
}

/**
 * Only the common permission and the user check apply. dialogInfo is forwarded without checks, and
 * the service's result is returned.
 */
@Override
public final boolean chooseDialogResult(DialogInfo dialogInfo) {
    if (!this.checkPermission("com.huawei.android.airsharing.permission.common")) {
        AidlPlayerManager.sLog.w("AidlPlayerManager", "chooseDialogResult checkPermission failed " + Binder.getCallingPid());
        return false;
    }
    if (ReflectActivityManager.getCurrentUser() != 0) {
        return false;
    }
    AidlPlayerManager.sLog.i("AidlPlayerManager", "chooseDialogResult, pid : " + Binder.getCallingPid());
    return this.projectionService.chooseDialogResult(dialogInfo);
}

/**
 * TextUtils.isEmpty treats null and "" alike, so both are refused after the pid check. The package
 * name is then forwarded with the caller's pid.
 */
@Override
public final boolean updateApplication(String packageName) {
    AidlPlayerManager.sLog.i("AidlPlayerManager", "updateApplication in");
    if(!this.checkPermission("com.huawei.android.airsharing.permission.appStream"))
    {
        AidlPlayerManager.sLog.e("AidlPlayerManager", "updateApplication checkPermission failed " + Binder.getCallingPid());
        return false;
    }
    if(ReflectActivityManager.getCurrentUser() != 0) {
			return false;
		}
    int pid = Binder.getCallingPid();
    if(pid <= 0) {
        AidlPlayerManager.sLog.e("AidlPlayerManager", "updateApplication callingPid is invalid: " + pid);
        return false;
    }
    if(TextUtils.isEmpty(packageName)) {
        AidlPlayerManager.sLog.e("AidlPlayerManager", "updateApplication appId is empty");
        return false;
    }
    AidlPlayerManager.sLog.i("AidlPlayerManager", "updateApplication: " + pid + ", appId " + packageName);
    return this.projectionService.updateApplication(pid, packageName);
}
}
