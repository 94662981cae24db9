/*
 * Keeps one process-wide controller for the native DLNA stack. The app supplies a Context and an
 * active network first. startDlna then checks the network and the database folder, disables DMC
 * auto browse, initializes the stack in the chosen role mode, raises a service-up event, records
 * whether it runs over WLAN or Wi-Fi Direct, and starts a device search. exitDlna and stopDlna
 * tear the stack down, clear those flags, raise a service-down event and empty the shared DMC
 * manager's device list. The two transport flags alone define isStarted, which also decides
 * whether log levels reach the native layer.
 */
package com.huawei.android.multiscreen.dlna.sdk.dlnamanager;

import android.content.Context;
import android.util.Log;

import com.huawei.android.multiscreen.dlna.sdk.dmc.DmcManager;
import com.huawei.android.multiscreen.dlna.sdk.dmc.IDmcManager;
import com.huawei.android.multiscreen.dlna.sdk.jni.DlnaUniswitch;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.DlnaNetworkInfo;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.DlnaNetworkPolicy;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.ENetworkType;
import com.huawei.android.multiscreen.dlna.sdk.networkmanager.NetworkStateReceiverManager;
import com.huawei.android.multiscreen.dlna.sdk.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * SDK管理器
 * 
 */
public class DlnaManager implements IDlnaManager
{
    private static final String TAG = "DlnaManager";
    /**
     * Lazily created by getInstance under the class lock, giving one instance per process.
     */
    private static IDlnaManager instance = null;
    private Context context;
    private final Object startingLock = new Object();
    /**
     * True only while startDlna runs; every exit path of startDlna sets it back to false.
     */
    private volatile boolean isStarting = false;
    /**
     * Set only by a successful startDlna on a WIFI network and cleared by a successful stopDlna;
     * together with the P2P flag it defines isStarted.
     */
    private boolean isDlnaOverLanStarted;
    private boolean isDlnaOverP2pStarted;
    /**
     * Stays set after a start that fails past the network checks; it is cleared only through
     * exitDlna.
     */
    private EDlnaInitMode stackInitMode;
    /**
     * Gate for startDlna. It becomes true once setCurrentActiveNetwork receives a non-null
     * network, and nothing in this class resets it.
     */
    private boolean isNetworkSetted = false;

    private IDmcManager dmcManager;
    private DlnaNetworkPolicy netWorkPlocy;

    /**
     * 事件监听队列
     */
    private final List<DlnaSystemEventListener> systemEventListenerList = new ArrayList<DlnaSystemEventListener>();

    private DlnaManager()
    {
        // One DMC manager lives as long as the singleton, so stopDlna empties its device list
        // instead of replacing it.
        this.dmcManager = new DmcManager();
    }

    /**
     * 获取单例
     * 
     * @return DlnaManager
     */
    public static synchronized IDlnaManager getInstance()
    {
        if (null == instance)
        {
            instance = new DlnaManager();
        }

        return instance;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.huawei.android.multiscreen.dlna.sdk.dlnamanager.IDlnaManager#startDlna
     * (com.huawei.android.multiscreen.dlna.sdk.dlnamanager.EDlnaInitMode)
     */
    @Override
    public boolean startDlna(EDlnaInitMode stackInitMode)
    {
        // Preconditions are a non-null mode and an earlier non-null setCurrentActiveNetwork;
        // initContext must also have run, because the context is used below.
        if (stackInitMode == null || !isNetworkSetted)
        {
            return false;
        }

        // From here on, every failure path resets isStarting before returning false.
        isStarting = true;
        DlnaNetworkInfo networkInfo = NetworkStateReceiverManager.getInstance().getNetworkInfo();
        if (networkInfo == null)
        {
            isStarting = false;
            return false;
        }
        if (networkInfo.getNetworkType() == ENetworkType.NO_NETWORK)
        {
            isStarting = false;
            return false;
        }

        // Stored before the remaining checks, so getStackInitMode still reports this mode after a
        // later failure.
        this.stackInitMode = stackInitMode;

        File dataDir = context.getFilesDir();
        if (dataDir == null)
        {
            isStarting = false;
            return false;
        }

        // The database folder is a sibling of the files folder: for .../files the stack is given
        // .../databases/ with a trailing slash.
        File databaseDir = new File(dataDir.getParentFile(), "databases");
        // Creation is tried only when the folder is missing, and a failed mkdir aborts the start.
        if (!databaseDir.exists() && !databaseDir.mkdir())
        {
            isStarting = false;
            return false;
        }

        String dbFilePath = "";
        try
        {
            dbFilePath = databaseDir.getCanonicalPath() + "/";
        }
        catch (IOException e)
        {
            // A failure here only logs; initialization continues with dbFilePath left empty.
            Log.e(TAG, "get file path fail.");
        }

        // 关闭DMC自动浏览
        if (0 != DlnaUniswitch.getInstance().dlnaApiSetDmcAutoBrowseDisable(1))
        {
            isStarting = false;
            return false;
        }

        // Native init receives the mode's integer (7 to 10) and the database path; a return of 0
        // means success.
        int ret = DlnaUniswitch.getInstance().dlnaApiStackInit(stackInitMode.getValue(), dbFilePath);

        Log.d(TAG, "startDlna ret = " + ret + ", networkType = " + networkInfo.getNetworkType());

        if (ret != 0)
        {
            isStarting = false;
            return false;
        }

        // Listeners receive DlnaServiceUp before a transport flag is set, so isStarted is still
        // false inside their callback.
        notifySystemEventListener(ESystemEventType.DlnaServiceUp, null);
        // Any other network type leaves both flags false, so isStarted stays false after a
        // successful init.
        if (networkInfo.getNetworkType() == ENetworkType.WIFI)
        {
            isDlnaOverLanStarted = true;
        }
        else if (networkInfo.getNetworkType() == ENetworkType.WIFI_DIRECT)
        {
            isDlnaOverP2pStarted = true;
        }

        // DLNA启动成功后设置日志等级
        setLogLevel(ELogLevel.WARNING);
        IDmcManager manager = getDmcManager();
        manager.searchDevice();

        isStarting = false;

        return true;
    }

    /**
     * Delivers an event to each registered listener in insertion order, on the caller's thread,
     * while holding the list lock.
     */
    private void notifySystemEventListener(ESystemEventType eventType, Object object)
    {
        synchronized (systemEventListenerList)
        {
            // Iterating a copy lets null entries be removed from the real list mid-loop. It also
            // lets a listener add or remove listeners inside onEvent on the same thread without a
            // ConcurrentModificationException.
            Iterator<DlnaSystemEventListener> iter = new ArrayList<DlnaSystemEventListener>(systemEventListenerList).iterator();
            while (iter.hasNext())
            {
                DlnaSystemEventListener systemEventListener = iter.next();
                if (systemEventListener == null)
                {
                    systemEventListenerList.remove(systemEventListener);
                }
                else
                {
                    systemEventListener.onEvent(eventType, object);
                }
            }
        }
    }

    public boolean stopDlna()
    {
        // The native stack is destroyed first; on a nonzero result nothing else changes and the
        // flags still report started.
        if (0 != DlnaUniswitch.getInstance().dlnaApiStackDestroy())
        {
            return false;
        }

        isDlnaOverLanStarted = false;
        isDlnaOverP2pStarted = false;

        notifySystemEventListener(ESystemEventType.DlnaServiceDown, null);
        // The cast to the concrete class gives access to clearAllDevice; it holds because the
        // constructor always creates a DmcManager.
        DmcManager manager = (DmcManager)getDmcManager();
        manager.clearAllDevice();

        return true;
    }

    private void clearDlnaStartMode()
    {
        stackInitMode = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.huawei.android.multiscreen.dlna.sdk.dlnamanager.IDlnaManager#exitDlna
     * ()
     */
    @Override
    public boolean exitDlna()
    {
        // When nothing is started there is nothing to undo, so this reports success.
        if (!isStarted())
        {
            return true;
        }

        // The mode is cleared before stopping, so it is null afterwards even when stopDlna fails.
        clearDlnaStartMode();

        return stopDlna();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.huawei.android.multiscreen.dlna.sdk.dlnamanager.IDlnaManager#initContext
     * (android.content.Context)
     */
    @Override
    public void initContext(Context context)
    {
        this.context = context;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.huawei.android.multiscreen.dlna.sdk.dlnamanager.IDlnaManager#getContext
     * ()
     */
    @Override
    public Context getContext()
    {
        return context;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.huawei.android.multiscreen.dlna.sdk.dlnamanager.IDlnaManager#getDmcManager
     * ()
     */
    @Override
    public IDmcManager getDmcManager()
    {
        return dmcManager;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.huawei.android.multiscreen.dlna.sdk.dlnamanager.IDlnaManager#getVersion
     * ()
     */
    @Override
    public String getVersion()
    {
        String version = DlnaUniswitch.getInstance().dlnaApiGetVersion();
        return version;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.huawei.android.multiscreen.dlna.sdk.dlnamanager.
     * IDlnaManager#addDlnaSystemEventListener
     * (com.huawei.android.multiscreen.dlna.sdk.dlnamanager.DlnaSystemEventListener)
     */
    @Override
    public void addDlnaSystemEventListener(DlnaSystemEventListener systemEventListener)
    {
        synchronized (this.systemEventListenerList)
        {
            // Duplicates are not checked, so a listener added twice is notified twice.
            this.systemEventListenerList.add(systemEventListener);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.huawei.android.multiscreen.dlna.sdk.dlnamanager.IDlnaManager#removeDlnaSystemEventListener
     * (com.huawei.android.multiscreen.dlna.sdk.dlnamanager.DlnaSystemEventListener)
     */
    @Override
    public void removeDlnaSystemEventListener(DlnaSystemEventListener systemEventListener)
    {
        synchronized (this.systemEventListenerList)
        {
            this.systemEventListenerList.remove(systemEventListener);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.huawei.android.multiscreen.dlna.sdk.dlnamanager.IDlnaManager#setLogLevel
     * (com.huawei.android.multiscreen.dlna.sdk.dlnamanager.ELogLevel)
     */
    @Override
    public void setLogLevel(ELogLevel level)
    {
        if (null == level)
        {
            return;
        }

        // The Java-side DebugLog threshold uses Android Log priorities, with TRACE mapped to
        // VERBOSE.
        switch (level)
        {
            case ERROR:
                DebugLog.setLogLevel(Log.ERROR);
                break;
            case WARNING:
                DebugLog.setLogLevel(Log.WARN);
                break;
            case INFO:
                DebugLog.setLogLevel(Log.INFO);
                break;
            case TRACE:
                DebugLog.setLogLevel(Log.VERBOSE);
                break;
            default:
                break;
        }

        // The native layer receives the enum's own value (0 to 3), and only while a transport flag
        // is set; before start only DebugLog changes.
        if (isStarted())
        {
            DlnaUniswitch.getInstance().dlnaApiSetLogLevel(level.getValue());
        }
    }

    @Override
    public boolean isStarted()
    {
        return isDlnaOverLanStarted || isDlnaOverP2pStarted;
    }

    @Override
    public EDlnaInitMode getStackInitMode()
    {
        return stackInitMode;
    }

    @Override
    public String convertFilePathToDmsUrl(String filePath)
    {
        return DlnaUniswitch.getInstance().dlnaApiDmsUrlConvertion(filePath);
    }

    @Override
    public void setCurrentActiveNetwork(DlnaNetworkInfo networkInfo)
    {
        // A null network is still forwarded to the receiver manager but does not unlock startDlna.
        NetworkStateReceiverManager.getInstance().onReceiveNetworkInfo(networkInfo);
        if(networkInfo != null)
        {
            isNetworkSetted = true;
        }
    }

    @Override
    public void setDlnaNetworkPolicy(DlnaNetworkPolicy networkPolicy)
    {
        this.netWorkPlocy = networkPolicy;
    }

    @Override
    public DlnaNetworkPolicy getDlnaNetworkPolicy()
    {
        return netWorkPlocy;
    }

    @Override
    public boolean isStarting()
    {
        synchronized (startingLock)
        {
            return isStarting;
        }
    }

    @Override
    public boolean isDlnaOverLanStarted()
    {
        return isDlnaOverLanStarted;
    }

    @Override
    public boolean isDlnaOverP2pStarted()
    {
        return isDlnaOverP2pStarted;
    }
}
