/*
 * Runs a full-screen activity that plays a shared screen stream received through a native engine
 * client. On start it binds a screen service in its own package and casts the returned binder to
 * IPlayerHandler. A handler waits until the preview surface exists, then gives the service the
 * event callback, the server type and the surface view. The service drives playback through
 * IPlayerEventCallback. start hooks native frames into a video decoder or an audio track, and
 * surface loss or stop closes both. Back opens a rotated confirmation popup whose OK finishes the
 * activity.
 */
package com.huawei.android.airsharing.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.mediacodec.AudioTrackPlay;
import com.huawei.android.airsharing.mediacodec.MediaStreamEngine;
import com.huawei.android.airsharing.screen.IOnEnginePreviewFrameCB;
import com.huawei.android.airsharing.screen.ScreenEngineClientJni;
import com.huawei.android.airsharing.util.IICLOG;

/**
 * Display Activity for screen sharing <br>
 * <br>
 */
@SuppressLint("HandlerLeak")
public class ScreenPlayerActivity extends Activity {
    private static final IICLOG mLog = IICLOG.getInstance();
    private static final String TAG = ScreenPlayerActivity.class.getSimpleName();
    private static final int ROTATE_DEGREE = -90;// (-90): Rotate the exit note dialog view.
    /**
     * Together with SCREEN_PERCENT this sizes the exit popup as a square of 9/10 of the shorter
     * screen side.
     */
    private static final int DIALOG_PERCENT = 9;
    private static final int SCREEN_PERCENT = 10;
    /**
     * Delay in milliseconds between retries while the preview surface is not yet created.
     */
    private static final int SET_DELAY = 100;
    /**
     * Filled once in onCreate; later rotation does not refresh it, so the popup size stays based
     * on the first reading.
     */
    private DisplayMetrics disM;
    private PopupWindow mPwExitNoteWindow;
    private View mVBase;
    private View mVExitNote;
    private TextView mTvQueryOK;
    private TextView mTvQueryCancel;
    /**
     * Calls made by the service into this activity; mIPlayerEventCallback maps them to stop, start
     * and setRequestedOrientation.
     */
    public interface IPlayerEventCallback {
        public void stopPlayer();

        public void startPlayer(int mediaType);

        public void setOrientation(int mOrientation);
    };

    /**
     * Contract the bound service's binder must implement; the handler calls setPlayerCallback,
     * subscrible and setView in that order.
     */
    public interface IPlayerHandler {
        public void subscrible(String ServerType);

        public void setPlayerCallback(IPlayerEventCallback callback);

        public void setView(View mSfPreview);

        public void exitApp();
    };

    /*
     * Display surface (Surface/SurfaceHolder)
     */
    protected SurfaceView mSfPreview;
    protected SurfaceHolder mShPreviewHolder;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; mSufaceSetHandler polls it to
     * know when the surface is ready.
     */
    protected Surface mSPreview;
    /**
     * Taken from the launching intent and passed unchanged to subscrible; null if the extra is
     * absent.
     */
    private String mServerType;
    /**
     * Receives each native frame and forwards it to every sink that is currently open, building
     * the holder type each sink expects; the media type is not checked here.
     */
    class EnginePreviewImp implements IOnEnginePreviewFrameCB {
        @Override
        public void onDealMediaStreamCallback(byte[] pData, int iDataLength, int iKeyFrameFlag, int iMediaType,
                int iTimeStamp, int iFrameDuration, int iFrameIndex) {

            if (null != mDecodeEngine) {
                MediaStreamEngine.MediaStreamHolder Holder = MediaStreamEngine.MediaStreamHolder.Builder(pData,
                        iDataLength, iKeyFrameFlag, iMediaType, iTimeStamp, iFrameDuration, iFrameIndex);
                mDecodeEngine.onDecodeFrame(Holder);
            }

            if (null != mAudioTrackPlay) {
                AudioTrackPlay.AudioStreamHolder Holder = AudioTrackPlay.AudioStreamHolder.Builder(pData, iDataLength,
                        iKeyFrameFlag, iMediaType, iTimeStamp, iFrameDuration, iFrameIndex);
                mAudioTrackPlay.onDecodeFrame(Holder);

            }
        }
    }

    /**
     * Both sinks stay null until start opens one and are reset to null when closed, so the null
     * checks mark whether they are open.
     */
    private MediaStreamEngine mDecodeEngine;
    private AudioTrackPlay mAudioTrackPlay;

    private IPlayerHandler mPlayer;
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mLog.d(TAG, "--------> surfaceDestroyed, holder = " + holder);
            // The native side drops the surface and mSPreview is cleared before the decoder that
            // renders into it is closed; with mSPreview null, a later handler message will wait
            // again.
            ScreenEngineClientJni.getInstance().setSurface(null);
            mSPreview = null;
            unregisterDecodeEngine();
            unregisterAudioTrack();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            // Storing the surface here is what lets the handler stop retrying and hand the view to
            // the service.
            mSPreview = holder.getSurface();
            int ret = ScreenEngineClientJni.getInstance().setSurface(mSPreview);
            mLog.d(TAG, "PlayerActivity setSurface ret = " + ret);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mLog.d(TAG, "PlayerActivity surfaceChanged, holder = " + holder.toString() + " format="
                    + Integer.toString(format) + " width=" + Integer.toString(width) + " height="
                    + Integer.toString(height));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLog.d(TAG, "PlayerActivity onCreate enter");
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView, which is why it precedes the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mServerType = getIntent().getStringExtra("EXTRA_STR_SERVER_TYPE");
        setContentView(R.layout.player_main);
        mSfPreview = (SurfaceView) findViewById(R.id.client_main_surfaceview);
        mShPreviewHolder = mSfPreview.getHolder();
        // The callback is added before the surface exists, so surfaceCreated will fire once the
        // view is laid out.
        mShPreviewHolder.addCallback(mSurfaceHolderCallback);
        Display mDisplay = getWindowManager().getDefaultDisplay();
        disM = new DisplayMetrics();
        mDisplay.getMetrics(disM);
        initView();
        mLog.d(TAG, "PlayerActivity onCreate exit");
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindHSSService();
    }

    @Override
    protected void onStop() {
        // the service may not be connected yet
        if (mPlayer != null) {
            // Asks the service to exit each time the activity leaves the foreground; the binding
            // itself is released only in onDestroy.
            mPlayer.exitApp();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        mLog.d(TAG, "PlayerActivity onBackPressed");
        // Replaces the default finish with the confirmation popup.
        popExitNotewindow(mVBase);
    }

    @Override
    protected void onDestroy() {
        mLog.d(TAG, "-----------> onDestroy");
        if (mPwExitNoteWindow != null && mPwExitNoteWindow.isShowing()) {
            mPwExitNoteWindow.dismiss();
        }
        // Drops pending surface retries so the handler cannot call the service after it is
        // unbound.
        mSufaceSetHandler.removeMessages(0);
        unbindNSSService();
        super.onDestroy();
    }

    /**
     * start Player
     * 
     * @param mediaType : 310: video, 312: audio
     */
    private void start(int mediaType) {

        // Each call registers a fresh frame callback with the engine. A mediaType other than 310
        // or 312 registers it but opens no sink, so frames are dropped. The decoder takes the
        // view's current pixel size.
        mLog.d(TAG, "PlayerActivity start Player mediaType = " + mediaType);
        EnginePreviewImp mEnginePreviewImp = new EnginePreviewImp();
        ScreenEngineClientJni.getInstance().setIOnEnginePreviewFrameCB(mEnginePreviewImp);
        int ret = ScreenEngineClientJni.getInstance().regPreviewFrameCB("EnginePreviewFrameCB");
        mLog.d(TAG, "PlayerActivity regPreviewFrameCB ret = " + ret);

        if (310 == mediaType) {
            registerDecodeEngine(mSPreview, mSfPreview.getWidth(), mSfPreview.getHeight());
            startDecodeEngine();
        } else if (312 == mediaType) {
            registerAudioTrack();
            startAudioTrack();
        }

    }

    private void stop() {
        // Closes both sinks before finish so no frame reaches a closed decoder or track
        // afterwards.
        mLog.d("WRWRWR", "-------> stop  Start");
        unregisterDecodeEngine();
        unregisterAudioTrack();
        finish();
        mLog.d("WRWRWR", "-------> stop  End");
    }

    private void registerDecodeEngine(Surface surface, int width, int height) {
        mLog.d(TAG, "PlayerActivity registerDecodeCallback");
        // A second registration while one is open is ignored, even if the size or surface differs.
        if (null == mDecodeEngine) {
            mDecodeEngine = new MediaStreamEngine();
            mDecodeEngine.open(width, height, surface);
        }
    }

    private void startDecodeEngine() {
        mLog.d(TAG, "PlayerActivity startDecodeEngine");
        if (null != mDecodeEngine) {
            mDecodeEngine.start();
        }
    }

    private void unregisterDecodeEngine() {
        if (null != mDecodeEngine) {
            mDecodeEngine.close();
            // Nulling after close lets the next registration create a new engine.
            mDecodeEngine = null;
        }
    }

    private void registerAudioTrack() {
        mLog.d(TAG, "PlayerActivity registerAudioTrack ");
        if (null == mAudioTrackPlay) {
            mAudioTrackPlay = new AudioTrackPlay();
            mAudioTrackPlay.open();
        }
    }

    private void startAudioTrack() {
        mLog.d(TAG, "PlayerActivity startAudioTrack ");
        if (null != mAudioTrackPlay) {
            mAudioTrackPlay.start();
        }
    }

    private void unregisterAudioTrack() {
        mLog.d(TAG, "PlayerActivity unregisterAudioTrack ");
        if (null != mAudioTrackPlay) {
            mAudioTrackPlay.close();
            mAudioTrackPlay = null;
        }
    }

    /**
     * Bind HSS Service
     */
    private void bindHSSService() {
        mLog.i(TAG, "PlayerActivity bindNSCService");
        try {
            Intent hssServiceIntent = new Intent("com.huawei.android.hwsharing.SCREEN_SERVICE");
            // A service intent must be explicit; the service is this app's own.
            hssServiceIntent.setPackage(getPackageName());
            // BIND_AUTO_CREATE creates the service if it is not running; an
            // IllegalArgumentException from the bind is only logged.
            bindService(hssServiceIntent, mHSSConnection, BIND_AUTO_CREATE);
        } catch (IllegalArgumentException e) {
            mLog.d(TAG, "can't reach");
        }

    }

    /**
     * unBind NSS Service
     */
    public void unbindNSSService() {
        try {
            mLog.d("WRWRWR", "-------> unbindNSSService  unbindService mHSSConnection");
            // unbindService throws IllegalArgumentException when the connection is not bound,
            // which is caught and logged.
            unbindService(mHSSConnection);
        } catch (IllegalArgumentException e) {
            mLog.d(TAG, "can't reach");
        }
    }

    /**
     * Handle connecting and disconnecting from service
     */
    private ServiceConnection mHSSConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            mLog.d(TAG, "PlayerActivity onServiceConnected");
            // The cast works only if the binder object itself implements IPlayerHandler, as with a
            // local binder from a service in the same process.
            mPlayer = (IPlayerHandler) iservice;
            // The handler, not this method, sends the callback and view, so that step can wait
            // until the surface exists.
            mSufaceSetHandler.sendEmptyMessage(0);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only logged; mPlayer keeps its old reference.
            mLog.d(TAG, "PlayerActivity onServiceDisconnected");
        }
    };
    private IPlayerEventCallback mIPlayerEventCallback = new IPlayerEventCallback() {

        @Override
        public void stopPlayer() {
            stop();
        }

        @Override
        public void startPlayer(int mediaType) {
            start(mediaType);
        }

        @Override
        public void setOrientation(int mOrientation) {
            // The value goes straight to setRequestedOrientation, so it must be one of its
            // screen-orientation constants.
            setRequestedOrientation(mOrientation);
        }

    };
    /**
     * Created without a looper argument, so messages run on the thread that builds the activity,
     * the main thread.
     */
    private Handler mSufaceSetHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // retry until the preview surface has been created
            if (null == mSPreview) {
                // Retries every 100 ms until surfaceCreated sets mSPreview; onDestroy removes a
                // pending retry.
                mSufaceSetHandler.sendEmptyMessageDelayed(0, SET_DELAY);
                return;
            }
            SurfaceView mSfPreviewTemp = mSfPreview;
            mPlayer.setPlayerCallback(mIPlayerEventCallback);
            mLog.d(TAG, "mAidlHwScreenSharingManager.subscrible = " + mServerType);
            // Callback is set before subscribing, so the service can report start or stop as soon
            // as it subscribes.
            mPlayer.subscrible(mServerType);
            mPlayer.setView(mSfPreviewTemp);
        };
    };

    /**
     * The popup content is inflated once here and reused; OK finishes, which leads on to onStop's
     * exitApp and onDestroy's unbind.
     */
    private void initView() {

        mVBase = (View) this.findViewById(R.id.rl_nowsharing_main);

        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mVExitNote = mInflater.inflate(R.layout.pop_exitnote_dialog, null);

        mTvQueryOK = (TextView) mVExitNote.findViewById(R.id.download_query_dialog_OK);
        mTvQueryOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLog.d(TAG, "------------mSufaceSetHandler-----------");
                finish();
            }
        });

        mTvQueryCancel = (TextView) mVExitNote.findViewById(R.id.download_query_dialog_cancel);
        mTvQueryCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((mPwExitNoteWindow != null) && mPwExitNoteWindow.isShowing()) {
                    mPwExitNoteWindow.dismiss();
                }

            }
        });

    }

    @SuppressLint("NewApi")
    private void popExitNotewindow(View mVBase) {
        mLog.d(TAG, "PlayerActivity popExitNotewindow");
        if (null == mPwExitNoteWindow) {
            mVExitNote.setRotation(ROTATE_DEGREE);
            // With 1080x1920 metrics the shorter side is 1080, so the popup is 1080*9/10 = 972
            // pixels square.
            int mHeightORWidth = disM.heightPixels > disM.widthPixels ? disM.widthPixels : disM.heightPixels;
            mPwExitNoteWindow = new PopupWindow(mVExitNote, mHeightORWidth * DIALOG_PERCENT / SCREEN_PERCENT,
                    mHeightORWidth * DIALOG_PERCENT / SCREEN_PERCENT);
        }

        // invisible
        mPwExitNoteWindow.setBackgroundDrawable(new BitmapDrawable());
        mPwExitNoteWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // can touch
        mPwExitNoteWindow.setTouchable(true);
        // can click outside
        mPwExitNoteWindow.setOutsideTouchable(true);

        // focus
        mPwExitNoteWindow.setFocusable(true);

        mPwExitNoteWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Touches outside the popup close it and are consumed; all others pass through.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mPwExitNoteWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        // Applies the properties set above before showing.
        mPwExitNoteWindow.update();
        // display the Notewindow at the center
        mPwExitNoteWindow.showAtLocation(mVBase, Gravity.CENTER, 0, 0);

    }

}
