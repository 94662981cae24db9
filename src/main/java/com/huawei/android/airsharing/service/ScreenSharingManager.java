/*
 * Runs screen sharing as a server that other devices join and as a client that joins one, through
 * native engine wrappers, and exposes both through one lazily created shared instance. On the
 * server side startServer counts its callers, and only the first one registers the source
 * listener, sets the root path, starts the native server and starts the agent on the web port. The
 * source listener answers join requests against the client limit. On the client side
 * subscribServers starts the native client, and connectToServer sends a request and waits until
 * the sink listener sets mAllowAccess before it connects. configWebShare copies an asset package
 * on a background thread, makes its files read-only, writes the APK name into one line of a script
 * and reports event 90, while version-update callbacks are forwarded as event 70.
 */
package com.huawei.android.airsharing.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.huawei.android.airsharing.api.HwServer;
import com.huawei.android.airsharing.api.IScreenSharingManager;
import com.huawei.android.airsharing.dns.AgentAngine;
import com.huawei.android.airsharing.network.NetworkUtil;
import com.huawei.android.airsharing.screen.IOnSinkEngineEventListener;
import com.huawei.android.airsharing.screen.IOnSourceEngineEventListener;
import com.huawei.android.airsharing.screen.ScreenEngineClientJni;
import com.huawei.android.airsharing.screen.ScreenEngineServerJni;
import com.huawei.android.airsharing.util.APSSID;
import com.huawei.android.airsharing.util.HwConditionLock;
import com.huawei.android.airsharing.util.IICLOG;
import com.huawei.android.airsharing.util.PackageCopy;
import com.huawei.android.airsharing.util.UtilMethod;
import com.huawei.android.airsharing.version.IOnVesionUpdate;
import com.huawei.android.airsharing.version.VesionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SdCardPath")
public class ScreenSharingManager extends BaseSharingManager implements IScreenSharingManager
{

	private static final String TAG = ScreenSharingManager.class.getSimpleName();

	private static final String PACKAGE_PATH_FROM = "hwsharing";

	/**
	 * Path of the script whose single line changeAPKName rewrites, relative to PACKAGE_PATH_TO.
	 */
	private static final String EXCHANGE_FILE_NAME = PACKAGE_PATH_FROM + File.separator + "js" + File.separator
			+ "hmpruntime.js";

	/**
	 * Hidden directory on external storage that receives the copied assets; startServer uses this
	 * path plus "hwsharing/" as the server's root virtual path.
	 */
	private static final String PACKAGE_PATH_TO = Environment.getExternalStorageDirectory()
			+ File.separator + ".hwsharing" + File.separator;

	private static final String NOWSHARING_PATH = "data/com.huawei.android.interact/nowsharing/";

	private static final String FILE_PATH_FROM = "video.h264";

	/**
	 * Reply bodies for a join request; the agree text equals MESSAGE_TAG_DEFAULT, which the sink
	 * listener looks for.
	 */
	private static final String SERVER_TAG_AGREE = "clientokserverok";

	private static final String SERVER_TAG_DISAGREE = "clientokservercancel";

	private static final int DEFAULT_VALUE = 1;

	private static final int CLIENT_MSG_ID = 9;

	/**
	 * Message type of the reply to a join request; the sink listener reacts to type 11 events.
	 */
	private static final int CLIENT_MSG_TYPE = 11;

	private static final int SERVER_NET_MODE_AP = 0;

	private static final int RESPONCE_TIMEOUT = 2000;

	/**
	 * Created on first use by getInstance while holding mLock.
	 */
	private static ScreenSharingManager instence;

	private AgentAngine mAgentAngine;

	private ScreenEngineServerJni mServerJniComponent;

	private ScreenEngineClientJni mClientJniComponent;

	private IICLOG mLog;

	private Context mContext;

	/**
	 * Join requests are accepted only while getClientCount(0) is below this value; setNumLimited
	 * replaces the default of 8.
	 */
	private int mILimitedNum = 8;

	/**
	 * Cleared by connectToServer before each request and set by the sink listener when an
	 * agreement arrives; the wait in connectToServer polls it.
	 */
	private boolean mAllowAccess;

	/**
	 * Zero-based index of the rewritten script line, and the exact line count the script must have
	 * before it is rewritten; a script of any other length is left as it is.
	 */
	private static final int CHANGED_CONTENT_LINE = 846;

	private static final int ALL_CONTENT_LINE = 904;

	/**
	 * The target line is replaced only if it contains this prefix; the new line is this prefix,
	 * the escaped APK name and CHANGE_LINE_END.
	 */
	private static final String CHANGE_LINE_BEGIN = "var fileUrl = \"http://\" + document.location.host + \"/apk/";

	private static final String CHANGE_LINE_END = "\";";

	private static final String TAG_CHANGE_NAME = "/apk/";

	private static Object mLock = new Object();

	private VesionManager mVesionManager;

	/**
	 * Only the context of the first call is kept; later contexts are ignored.
	 */
	public static ScreenSharingManager getInstance(Context context)
	{
		synchronized (mLock)
		{
			if (instence == null)
			{
				instence = new ScreenSharingManager(context);
			}

			return instence;
		}
	}

	/**
	 * Returned by connectToServer when no agreement arrives in time, unlike -1, which it returns
	 * for a null server or a failed send.
	 */
	private static final int CONNECT_TO_SERVER_TIMEOUT = 11;

	/**
	 * Callback name registered with both the server and the client components.
	 */
	private static final String JNI_CALLBACK_FUNTION = "EngineEventCB";

	private static final String MESSAGE_TAG_DEFAULT = "clientokserverok";

	private ScreenSharingManager(Context context)
	{
		super(context);
		mLog = IICLOG.getInstance();

		mContext = context;

		mAgentAngine = new AgentAngine();

		mVesionManager = new VesionManager(mContext);
		// Update progress goes to mIOnVesionUpdate, which turns it into event 70.
		mVesionManager.setListener(mIOnVesionUpdate);

		// The server component is created only for a system app. Without it startServer fails and
		// pause, resume and getClientCount do nothing; getMsgPort and others rely on it.
		if (UtilMethod.isSystemApp(mContext))
		{
			mServerJniComponent = ScreenEngineServerJni.getInstance();
		}
		mClientJniComponent = ScreenEngineClientJni.getInstance();
	}

	/**
	 * Registered on the server component by the first startServer call; events other than join
	 * requests are passed on unchanged through onEvent.
	 */
	private IOnSourceEngineEventListener mIOnSourceEngineEventListener = new IOnSourceEngineEventListener()
	{

		@Override
		public void onDealNowSharingJniCallback(int type, String strEvent)
		{
			mLog.d(TAG, "ScreenSharingManager Source onDealNowSharingJniCallback type = " + type
					+ ",strEvent = " + strEvent);

			// type 10: a client asks to join
			if (type == 10)
			{
				boolean agree = false;
				// With the default limit of 8, seven connected devices give 8 > 7 and the request
				// is accepted, while eight devices get it refused.
				if (mILimitedNum > getClientCount(0))
				{
					agree = true;
				}
				mLog.d(TAG, "ScreenSharingManager onDealNowSharingJniCallback agree = " + agree);
				responseClientRequest(strEvent, agree);
			}
			else
			{
				mLog.d(TAG, "ScreenSharingManager Source onEvent");
				onEvent(type, strEvent);
			}

		}
	};

	/**
	 * Registered by subscribServers; every event is forwarded, including the agreement that also
	 * unblocks connectToServer.
	 */
	private IOnSinkEngineEventListener mIOnSinkEngineEventListener = new IOnSinkEngineEventListener()
	{

		@Override
		public void onDealNowSharingJniCallback(int type, String strEvent)
		{
			mLog.d(TAG, "ScreenSharingManager Sink onDealNowSharingJniCallback type = " + type
					+ ",strEvent = " + strEvent);

			if ((type == 11) && strEvent.contains(MESSAGE_TAG_DEFAULT))
			{
				mAllowAccess = true;
			}

			mLog.d(TAG, "ScreenSharingManager Sink onEvent");
			onEvent(type, strEvent);
		}
	};

	/**
	 * All four update callbacks report event 70, and only an error carries text.
	 */
	private IOnVesionUpdate mIOnVesionUpdate = new IOnVesionUpdate()
	{

		@Override
		public void updateProgress(int curSize, int totalSize)
		{
			onEvent(70, null);
		}

		@Override
		public void updateError(int type)
		{
			onEvent(70, "EVENT_TYPE_UPDATE_ERROR");
		}

		@Override
		public void updateEnd()
		{
			onEvent(70, null);
		}

		@Override
		public void updateBegin()
		{
			onEvent(70, null);
		}
	};

	/**
	 * init and deInit only log; all setup happens in the constructor and startServer.
	 */
	@Override
	public boolean init()
	{
		mLog.d(TAG, "ScreenSharingManager init()");
		return true;
	}

	@Override
	public void deInit()
	{
		mLog.d(TAG, "ScreenSharingManager deInit()");
	}

	/**
	 * Number of startServer calls not yet matched by stopServer; the native server runs while it
	 * is above zero.
	 */
	private int userCount = 0;

	@Override
	public synchronized boolean startServer(String serverName, String serverType)
	{
		mLog.d(TAG, "ScreenSharingManager startServer serverName = " + serverName
				+ ",serverType = " + serverType);

		if (mServerJniComponent == null)
		{
			return false;
		}

		// The asset file is copied on every call, before the caller count is checked.
		PackageCopy.copyAssetData(mContext, FILE_PATH_FROM, PACKAGE_PATH_TO);

		userCount += 1;
		// The first caller moves the count from 0 to 1 and does the full native setup; a second
		// caller moves it to 2 and only reaches the base class.
		if (userCount <= 1)
		{
			mServerJniComponent.setIOnSourceEngineEventListener(mIOnSourceEngineEventListener);

			int retValue = mServerJniComponent.setRootVirtualPath(Environment
					.getExternalStorageDirectory()
					+ File.separator
					+ ".hwsharing"
					+ File.separator + "hwsharing" + File.separator);

			// A failed root path is only logged, and setup goes on.
			if (retValue != 0)
			{
				mLog.e(TAG, "ScreenSharingManager setRootVirtualPath retValue = " + retValue);
			}

			retValue = mServerJniComponent.regEventCB(JNI_CALLBACK_FUNTION);
			if (retValue != 0)
			{
				mLog.e(TAG, "ScreenSharingManager regEventCB retValue = " + retValue);
			}
			else
			{
				String mStrIp = getHostIp();
				mLog.d(TAG, "ScreenSharingManager server ip = " + mStrIp);
				int retValue1 = mServerJniComponent
						.startHmps(mStrIp, APSSID.getDefaultSsid(null,
								mContext.getContentResolver()), SERVER_NET_MODE_AP);

				if (retValue1 != 0)
				{
					mLog.e(TAG, "ScreenSharingManager startHmps retValue = " + retValue1);
				}
				else
				{
					// getDescription returns the web port as text, so it is parsed back to a
					// number for the agent.
					mAgentAngine.startServerAgent(Integer.valueOf(getDescription()));
					return super.startServer(serverName, serverType);
				}
			}
		}
		else
		{
			return super.startServer(serverName, serverType);
		}

		// Every failed first-call setup reaches this point and undoes the count, so the next call
		// tries the full setup again.
		userCount -= 1;
		return false;
	}

	@Override
	public synchronized boolean stopServer()
	{
		// The count is decremented before the check; after two starts, the first stop goes from 2
		// to 1 and leaves the native server running, and the second goes from 1 to 0 and stops it.
		userCount -= 1;
		if (userCount > 0)
		{
			return super.stopServer();
		}
		else
		{
			mLog.d(TAG, "ScreenSharingManager stopServer");
			// The agent is stopped only together with the native server, matching startServer,
			// which starts neither without the server component.
			if (mServerJniComponent != null)
			{
				mServerJniComponent.stopHmps();
				mAgentAngine.stopServerAgent();
			}
			return super.stopServer();
		}
	}

	@Override
	public int pause()
	{
		// pause and resume return 0 whether or not a server component exists.
		mLog.d(TAG, "ScreenSharingManager pause");
		if (mServerJniComponent != null)
		{
			mServerJniComponent.pauseHmps();
		}
		return 0;
	}

	@Override
	public int resume()
	{
		mLog.d(TAG, "ScreenSharingManager resume");
		if (mServerJniComponent != null)
		{
			mServerJniComponent.resumeHmps();
		}
		return 0;
	}

	/**
	*  type 0 : deveice count
	*  type 1 : all deveice count
	*/
	@Override
	public int getClientCount(int type)
	{
		mLog.d(TAG, "ScreenSharingManager getClientCount type = " + type);
		int num = 0;
		// Also 0 for any type other than 0 or 1.
		if (mServerJniComponent == null)
		{
			return num;
		}
		switch (type)
		{
		case 0:
			num = mServerJniComponent.getDeviceCount();
			break;
		case 1:
			num = mServerJniComponent.getAllDeviceCount();
			break;

		default:
			break;
		}
		return num;
	}

	@Override
	public void subscribServers(String serverType)
	{
		mLog.d(TAG, "ScreenSharingManager subscribServers serverType = " + serverType);
		// The listener and callback must be in place before the native client starts so that its
		// first events are delivered; the base class is subscribed only when startHmpc returns 0,
		// and failures are only logged.
		mClientJniComponent.setIOnSinkEngineEventListener(mIOnSinkEngineEventListener);

		int ret = mClientJniComponent.regEventCB(JNI_CALLBACK_FUNTION);
		if (ret != 0)
		{
			mLog.e(TAG, "ScreenSharingManager retRegEventCB = " + ret);
		}
		else
		{
			String mStrIp = getHostIp();
			mLog.i(TAG, "ScreenSharingManager mStrIp =" + mStrIp);
			ret = mClientJniComponent.startHmpc(mStrIp);
			if (ret != 0)
			{
				mLog.d(TAG, "ScreenSharingManager retStartHmpc = " + ret);
			}
			else
			{
				super.subscribServers(serverType);
			}
		}
	}

	@Override
	public void unsubscribServers()
	{
		mLog.d(TAG, "--------> unsubscribServers");
		// The base class is unsubscribed whatever stopHmpc does.
		mClientJniComponent.stopHmpc();

		super.unsubscribServers();
	}

	@Override
	public int connectToServer(HwServer server)
	{
		if (null == server)
		{
			return -1;
		}
		mLog.d(TAG, "ScreenSharingManager connectToServer fg.getIpAddr = " + server.getIpAddr());

		// Cleared before sending so that an agreement from an earlier request cannot end this
		// wait.
		mAllowAccess = false;
		int retSend = mClientJniComponent.sendMessage(DEFAULT_VALUE, server.getIpAddr(), server.getPoint(),
				DEFAULT_VALUE, MESSAGE_TAG_DEFAULT, null);
		if (retSend != 0)
		{
			mLog.e(TAG, "ScreenSharingManager connectToServer sendMessage FAILED retValue = "
					+ retSend);
			return -1;
		}
		else
		{
			// wait for the server to accept the request
			HwConditionLock hl = new HwConditionLock()
			{
				@Override
				public boolean checkCondition()
				{
					return mAllowAccess;
				}
			};

			if (!hl.waitContidion(RESPONCE_TIMEOUT))
			{
				mLog.e(TAG, "WAIT sendMessage HwConditionLock TIMEOUT.");
				return CONNECT_TO_SERVER_TIMEOUT;
			}

			retSend = mClientJniComponent
					.connectServer(DEFAULT_VALUE, server.getIpAddr(), server.getPoint(), "111");
			mLog.d(TAG, "ScreenSharingManager connectServer ret = " + retSend);

			// Passes on connectServer's result unchanged.
			return retSend;
		}
	}

	@Override
	public void disconnect()
	{
		mLog.d(TAG, "ScreenSharingManager connectToServer disconnect");
		// Disconnects through the client component with argument 0.
		mClientJniComponent.disconnectServer(0);
	}

	private void responseClientRequest(String strEvent, boolean accept)
	{
		if (strEvent == null)
		{
			return;
		}
		// The event is split on ';'; the characters of the first field from index 11 onward become
		// devType and those of the second field from index 9 onward become clientId.
		String[] ss = strEvent.split(";");
		int devType = 0;
		int clientId = 0;
		try
		{
			devType = Integer.valueOf(ss[0].substring(11, ss[0].length()));
			clientId = Integer.valueOf(ss[1].substring(9, ss[1].length()));
		}
		catch (NumberFormatException e)
		{
			// A number format failure leaves any value not yet parsed at 0, and the reply is still
			// sent.
			mLog.d(TAG, "prase error " + strEvent);
		}
		mLog.d(TAG, "ScreenSharingManager responseClientRequest devType = " + devType
				+ "clientId = " + clientId);

		// The reply goes to the requesting device on CLIENT_MSG_TYPE, with the agree or cancel
		// text chosen by the caller's limit check.
		String sendStr = (accept) ? SERVER_TAG_AGREE : SERVER_TAG_DISAGREE;
		int retValue = mServerJniComponent.sendMessage(devType, clientId, CLIENT_MSG_TYPE,
				sendStr, null);
		Log.d(TAG, "ScreenSharingManager SendMessage retValue = " + retValue);

	}

	@Override
	public int getMsgPort()
	{
		mLog.d(TAG, "ScreenSharingManager getMsgPort");
		return mServerJniComponent.getServerPort();
	}

	@Override
	public String getDescription()
	{
		mLog.d(TAG, "ScreenSharingManager getDescription");
		// The web port is returned as text; startServer parses it back to an int.
		return String.valueOf(mServerJniComponent.getServerWebPort());
	}

	@Override
	public String getHostIp()
	{
		// Builds a new NetworkUtil on each call and returns its current local IP.
		NetworkUtil networkUnitl = new NetworkUtil(mContext);
		String mStrIp = networkUnitl.getLocalIP();
		return mStrIp;
	}

	@Override
	public int startUIBC()
	{
		// startUIBC and stopUIBC do nothing and return 0.
		return 0;
	}

	@Override
	public int stopUIBC()
	{
		return 0;
	}

	/**
	* limitedNum max connect limitedNum
	*/
	@Override
	public void setNumLimited(int num)
	{
		mLog.d(TAG, "ScreenSharingManager setNumLimited num = " + num);
		// No range check is made; a limit of 0 refuses every request while the device count is 0
		// or more.
		mILimitedNum = num;
	}

	/**
	 * Order matters: files are copied, then made read-only, then the script is rewritten, and only
	 * then is event 90 sent with the APK name, whether or not the rewrite took place.
	 */
	private class PackageCopyRunnable implements Runnable
	{
		private String mStrAPKName;

		public PackageCopyRunnable(String apkname)
		{
			mStrAPKName = apkname;
		}

		@Override
		public void run()
		{
			Log.d(TAG, "PackageCopyRunnable start");

			PackageCopy.copyAssetsDir(mContext, PACKAGE_PATH_FROM, PACKAGE_PATH_TO);

			// Permissions are changed under PACKAGE_PATH_TO plus "hwsharing", the directory the
			// copy produced.
			changeFileAccess(PACKAGE_PATH_TO + PACKAGE_PATH_FROM);

			changeAPKName(mStrAPKName);

			onEvent(90, mStrAPKName);
		}
	}

	@Override
	public void configWebShare(String apkName)
	{
		mLog.d(TAG, "ScreenSharingManager startCopy apkName = " + apkName);
		// Each call starts its own thread; changeAPKName is synchronized on the manager, so two
		// runs rewrite the script one at a time.
		new Thread(new PackageCopyRunnable(apkName)).start();
	}

	@Override
	public void updateVersion(String url)
	{
		// Progress from the download reaches listeners as event 70 through mIOnVesionUpdate.
		mVesionManager.startDownload(url);
	}

	/******************************************************************************/

	private void changeFileAccess(String path)
	{
		File file = new File(path);
		if (file.isDirectory())
		{
			File[] list = file.listFiles();
			if (list != null)
			{
				for (File key : list)
				{
					String fileName = key.getAbsolutePath();
					mLog.d(TAG, "fileName = " + fileName);
					if (key.isDirectory())
					{
						changeFileAccess(fileName);
					}
					else
					{
						try
						{
							Process childProcess = Runtime.getRuntime().exec(
									"chmod 400 " + fileName);
							if (childProcess == null)
							{
								mLog.d(TAG, "runtime fail");
							}
						}
						catch (IOException e)
						{
							mLog.d(TAG, "can't reach");
						}
					}
				}
			}
		}
	}

	/******************************************************************************/

	private synchronized void changeAPKName(String string)
	{
		// The whole script is read, checked to have exactly ALL_CONTENT_LINE lines, and written
		// back with only index CHANGED_CONTENT_LINE replaced.
		String strFileName = PACKAGE_PATH_TO + EXCHANGE_FILE_NAME;
		List<String> list = getAllLineFromFile(strFileName);
		if ((list != null) && (ALL_CONTENT_LINE == list.size()))
		{
			mLog.d(TAG, "content.size() = " + list.size());
			String strSource = list.get(CHANGED_CONTENT_LINE);
			String strNew = getChangedLine(strSource, string);
			list.remove(CHANGED_CONTENT_LINE);
			list.add(CHANGED_CONTENT_LINE, strNew);
			writeLineToFile(list, strFileName);
		}
	}

	/******************************************************************************/

	private List<String> getAllLineFromFile(String path)
	{
		// Returns null for a null path or any read error, otherwise one entry per line without
		// line terminators; an empty file gives an empty list.
		if (path == null)
		{
			return null;
		}
		File file = null;
		FileReader fr = null;
		BufferedReader reader = null;
		List<String> list = null;
		try
		{
			file = new File(path);
			fr = new FileReader(file.getPath());
			reader = new BufferedReader(fr);

			list = new ArrayList<String>();
			String line = "";
			while ((line = reader.readLine()) != null)
			{
				list.add(line);
			}
			reader.close();
			fr.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (fr != null)
			{
				try
				{
					fr.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/*****************************************************************************/

	private void writeLineToFile(List<String> list, String path)
	{
		if ((list == null) || (path == null))
		{
			return;
		}

		FileWriter fw = null;
		try
		{
			// The file is overwritten, each entry is followed by "\n", and writing stops at the
			// first null entry.
			fw = new FileWriter(path);
			for (String key : list)
			{
				if (key == null)
				{
					break;
				}
				fw.write(key + "\n");
			}
			fw.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fw != null)
			{
				try
				{
					fw.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/******************************************************************************/

	private String getChangedLine(String string, String nameString)
	{
		// Returns null if either input is null or the line lacks CHANGE_LINE_BEGIN; otherwise the
		// line is built anew, discarding everything else in the original line.
		if ((string == null) || (nameString == null))
		{
			return null;
		}

		String result = null;
		if (string.contains(CHANGE_LINE_BEGIN))
		{
			// For the name app.apk the result is CHANGE_LINE_BEGIN, then app.apk, then a closing
			// quote and semicolon.
			result = CHANGE_LINE_BEGIN + escapeJsString(nameString) + CHANGE_LINE_END;
		}

		mLog.d(TAG, "getChangedLine ret = " + result);
		return result;
	}

	private static String escapeJsString(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if ((c == '"') || (c == '\'') || (c == '\\') || (c == '<') || (c == '>') || (c == '&')
					|| (c < 0x20) || (c == (char) 0x2028) || (c == (char) 0x2029))
			{
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++)
				{
					sb.append('0');
				}
				sb.append(hex);
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
