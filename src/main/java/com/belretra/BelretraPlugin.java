/*
 * Bridges JavaScript calls from a Cordova web view to native video playback, DRM setup, private
 * audio, DIAL device search, alarms and popups. Cordova calls initialize, which stores the web
 * view and its context in static fields and sets up the shared context and DLNA. Each JavaScript
 * call then reaches execute, which routes it by action name. View work is posted to the UI thread
 * and DRM work to Cordova's thread pool. Long-lived replies go through callback contexts kept in
 * static fields, which player, decoder, search and popup listeners invoke later; the player
 * fragment made by playVideo is the one exitVideo and changeURLVideo later act on.
 */
package com.belretra;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belretra.analytics.FacebookInit;
import com.belretra.cp.common.CommonContext;
import com.belretra.cp.common.SystemInfo;
import com.belretra.cp.common.alarm.AlarmReceiver;
import com.belretra.cp.common.dial.DialController;
import com.belretra.cp.common.dial.DialServer;
import com.belretra.cp.common.dial.DialServerListener;
import com.belretra.cp.common.popupmanager.PopupManager;
import com.belretra.cp.common.privateaudio.PrivateAudioController;
import com.belretra.cp.common.privateaudio.player.DecodeStateStorage;
import com.belretra.dlnalib.PlayerFragment;
import com.belretra.dlnalib.VideoView;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtil;

public class BelretraPlugin extends CordovaPlugin
{

	/**
	 * Set from the web view in initialize; start and normalScreenPlayVideo refill it when it is
	 * still null, while the alarm, popup and analytics paths use it as it stands.
	 */
	public static Context mContext = null;
	/**
	 * Replaced on each playVideo; exitVideo and changeURLVideo act on it only when it is non-null,
	 * so calling them before the first playVideo does nothing.
	 */
	private static PlayerFragment normalVideoScreen;
	// player intent extra keys
	public static final String EXTRA_URL = "com.belretra.dlnalib.player_url";
	public static final String EXTRA_PROGRAM_TITLE = "com.belretra.dlnalib.player_program_title";
	public static final String EXTRA_START_TIME = "com.belretra.dlnalib.player_start_time";
	public static final String EXTRA_END_TIME = "com.belretra.dlnalib.player_end_time";
	public static final String EXTRA_PROTOCOL_INFO = "com.belretra.dlnalib.player_protocolInfo";
	public static final String EXTRA_SIZE = "com.belretra.dlnalib.player_size";
	public static final String EXTRA_DURATION = "com.belretra.dlnalib.player_duration";

	private static final String LOG_TAG = "BelretraPlugin";

	private static final String TAG = "VideoPlayer";

	public static CordovaWebView mWebView = null;

	/**
	 * Holds the callback of the most recent playVideo call; the show and hide listener reads this
	 * field when an event fires, so events always go to the latest caller's callback.
	 */
	private static CallbackContext showHideHorizoltalCb;
	
	/**
	 * These three are filled by setListener and read by the decode listener built in
	 * startListener, so setListener must run for an event name before that event can reach
	 * JavaScript.
	 */
	private static CallbackContext onShowDecodingFailPopupCb;
	private static CallbackContext onDecodingStoppedCb;
	private static CallbackContext onDecodingSucceedCb;
	
	private static DecodeStateStorage.IOnDecodeStateListener mDecodingStateListener = null;
	
	public static final String ALARM_INTENT_ACTION = "com.belretra.Alarm";
	/**
	 * Request code for the next alarm PendingIntent; its value is returned to JavaScript and must
	 * be passed back to stopAlarmProgram to cancel that alarm. It starts at 0 again whenever the
	 * process starts.
	 */
	private static int requestCode = 0;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{

		// The statics are filled before CommonContext.init and initDLNA, and later actions depend
		// on both.
		super.initialize(cordova, webView);
		mWebView = webView;
		mContext = webView.getContext();
		CommonContext.init(webView.getContext());
		VideoView.initDLNA();

	}

	/**
	 * Returns true for every recognised action and false otherwise, which tells Cordova the action
	 * is unknown. Most branches answer through callbackContext, but exitVideo, changeURLVideo,
	 * setListener, startListener, stopListener and dialcontroller_stopSearch return true without
	 * replying at once.
	 */
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException
	{
		PlayerFragment.iCallBackHorizontalListener horizontalButtonListioner;
		if (action.equals("playVideo"))
		{
			try
			{
				final Activity mainActivity = cordova.getActivity();
				mainActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Window flags must be changed on the UI thread; this keeps the screen on
						// during playback until the exitVideo branch clears the flag.
						mainActivity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});

				showHideHorizoltalCb = callbackContext;

				horizontalButtonListioner = new PlayerFragment.iCallBackHorizontalListener()
				{
					@Override
					public void onShow()
					{
						PluginResult returnValue = new PluginResult(PluginResult.Status.OK, "onShow");
						// Keeping the callback lets one JavaScript callback receive every later
						// show and hide event, not just the first.
						returnValue.setKeepCallback(true);
						showHideHorizoltalCb.sendPluginResult(returnValue);
					}

					@Override
					public void onHide()
					{
						PluginResult returnValue = new PluginResult(PluginResult.Status.OK, "onHide");
						returnValue.setKeepCallback(true);
						showHideHorizoltalCb.sendPluginResult(returnValue);
					}
				};

				// Reads the URL from index 0, the rectangle from indexes 2 to 5 and the title and
				// times from 6 to 8. A missing or mistyped argument throws into the catch below
				// and is reported as IO_EXCEPTION.
				normalScreenPlayVideo(args.getString(0), args.getInt(2), args.getInt(3), args.getInt(4), args.getInt(5), args.getString(6), args.getString(7), args.getString(8), horizontalButtonListioner);

			} catch (Exception e)
			{
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
			}
			return true;

		} else if (action.equals("launchRemoteUI"))
		{
			try
			{
				// Only IOException is caught here; a missing argument throws JSONException out of
				// execute.
				launchRemoteUI(args.getString(0));
			} catch (IOException e)
			{
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
			}
			return true;
		} else if ("exitVideo".equals(action))
		{
			exitVideo();
			final Activity mainActivity = cordova.getActivity();
			mainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mainActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
			return true;
		} else if ("changeURLVideo".equals(action))
		{
			changeURLVideo(args.getString(0), args.getString(1), args.getString(2), args.getString(3));
			return true;
		} else if ("initDRM".equals(action))
		{
			final String auth_token = args.getString(0);
			// The hardware id comes from the device, not from the arguments, and the config path
			// is the app's private files directory; all values are read on the calling thread
			// before the pool task starts.
			final String hw_id = SystemInfo.getInstance().getDeviceUID();
			final String subsc_id = args.getString(2);
			final String drmserver_ip = args.getString(3);
			final int drmserver_port = args.getInt(4);
			final String model = args.getString(5);
			final String conf_path = CommonContext.getApplicationContext().getFilesDir().getPath();

			cordova.getThreadPool().execute(new Runnable()
			{
				public void run()
				{
					// The integer result of initializeDRM is passed to JavaScript unchanged as the
					// success value.
					int valueInit = VideoView.initializeDRM(auth_token, hw_id, drmserver_ip, drmserver_port, conf_path, model, subsc_id);
					callbackContext.success(valueInit);
				}
			});

			return true;
		} else if ("finalizeDRM".equals(action))
		{

			cordova.getThreadPool().execute(new Runnable()
			{
				public void run()
				{
					VideoView.finalizeDRM();
					callbackContext.success();
				}
			});

			return true;
		} else if ("getUUID".equals(action))
		{
			callbackContext.success(SystemInfo.getInstance().getDeviceUID());
			return true;
		} else if ("start".equals(action))
		{
			// Falls back to the web view's context in case initialize has not set the static yet.
			if (mContext == null)
				mContext = webView.getContext();

			LogUtil.d(LOG_TAG, "execute start()");
			PrivateAudioController.getInstance().start(mContext, args.getString(0), args.getString(1), args.getInt(2));
			callbackContext.success();
			return true;
		} else if ("stop".equals(action))
		{
			PrivateAudioController.getInstance().stop(mContext);
			callbackContext.success();
			return true;
		} else if ("isRunning".equals(action))
		{
			// The running state reaches JavaScript as the string "1" or "0".
			boolean isRun = PrivateAudioController.getInstance().isRunning();
			if (isRun) {
				callbackContext.success("1");
			} else {
				callbackContext.success("0");
			}
			callbackContext.success();
			return true;
		} else if ("setDeviceID".equals(action))
		{
			PrivateAudioController.getInstance().setDeviceID(args.getString(0));
			callbackContext.success();
			return true;
		} else if ("setScreenID".equals(action))
		{
			PrivateAudioController.getInstance().setScreenId(args.getInt(0));
			callbackContext.success();
			return true;
		} else if ("setListener".equals(action))
		{
			// Each event name keeps its callback without replying; a later call with the same name
			// replaces it, and an unknown name is ignored.
			if ("onShowDecodingFailPopup".equals(args.getString(0)))
			{
				onShowDecodingFailPopupCb = callbackContext;
			} else if ("onDecodingStopped".equals(args.getString(0)))
			{
				onDecodingStoppedCb = callbackContext;
			} else if ("onDecodingSucceed".equals(args.getString(0)))
			{
				onDecodingSucceedCb = callbackContext;
			}
			return true;
		} else if ("startListener".equals(action))
		{
			// Each handler hops to the UI thread before calling its stored callback. success is
			// sent without the keep flag, so a stored callback delivers at most one event unless
			// setListener stores a new one.
			mDecodingStateListener = new DecodeStateStorage.IOnDecodeStateListener()
			{
				
				@Override
				public void onShowDecodingFailPopup()
				{
					LogUtil.d(LOG_TAG ,"onShowDecodingFailPopup()");
					cordova.getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							onShowDecodingFailPopupCb.success();
						}
					});
				}
				
				@Override
				public void onDecodingStopped()
				{
					LogUtil.d(LOG_TAG ,"onDecodingStopped()");
					cordova.getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							onDecodingStoppedCb.success();
						}
					});
				}
				
				@Override
				public void onDecodingSucceed()
				{
					LogUtil.d(LOG_TAG ,"onDecodingSucceed()");
					cordova.getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{	
							LogUtil.d(LOG_TAG ,"run() onDecodingSucceed");
							onDecodingSucceedCb.success();
						}
					});						
				}
			};
			
			// Replaces any earlier listener; stopListener removes it by passing null.
			DecodeStateStorage.getInstance().setDecodeStateListener(mDecodingStateListener);
			return true;
		} else if ("stopListener".equals(action))
		{
			DecodeStateStorage.getInstance().setDecodeStateListener(null);
			return true;
		} else if ("dialcontroller_startSearch".equals(action))
		{
			final int type = args.getInt(0);
			long timeout = args.getLong(1);
			// Results arrive only at timeout, as a JSON array string of objects with friendlyName,
			// ipAddress and port, the port as a string; for example two found servers give a
			// two-element array.
			DialController.getInstance().startSearch(type, timeout, new DialServerListener() {
				
				@Override
				public void searchTimeOut()
				{
					Log.d(LOG_TAG, "searchTimeout, length="+DialController.getInstance().getServerSize()+", type="+type);
					JSONArray returnData = new JSONArray();
					// A server that fails to serialise is logged and skipped, so the array can be
					// shorter than getServerSize.
					for(int i=0; i<DialController.getInstance().getServerSize(); i++){
						try
						{
							JSONObject dialserver = new JSONObject();
							dialserver.put("friendlyName", DialController.getInstance().getServer(i).getFriendlyName());
							dialserver.put("ipAddress", DialController.getInstance().getServer(i).getIpAddress().getHostAddress());
							dialserver.put("port", DialController.getInstance().getServer(i).getPort()+"");
							returnData.put(dialserver);
						} catch (JSONException e)
						{
							Log.d(LOG_TAG, "dialserver error "+e);
						}
					}
					callbackContext.success(returnData.toString());
				}
				
				@Override
				public void serverAdded(DialServer server)
				{
					Log.d(LOG_TAG, "serverAdded, server="+server);
					
				}

				@Override
				public void onError() {
					Log.d(LOG_TAG, "onError Cant Find STB");
					callbackContext.error("Cant find STB");
					
				}
			});
			return true;
		} else if ("dialcontroller_stopSearch".equals(action))
		{
			// stopSearch is called only while a search is in progress.
			if(DialController.getInstance().isSearch())
				DialController.getInstance().stopSearch();
			return true;
		} else if ("setAlarmProgram".equals(action))
		{
			// The intent carries the name from index 1 and the start value from index 0 as extras
			// for AlarmReceiver.
			Intent intent = new Intent(mContext, AlarmReceiver.class);
			intent.setAction(ALARM_INTENT_ACTION);
			intent.putExtra("name", args.getString(1));
			intent.putExtra("start", args.getLong(0));
			
			// A distinct request code per call keeps each alarm's PendingIntent separate; reusing
			// one code would make later alarms share a single PendingIntent.
			PendingIntent alramPendingIntent = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
		     
			AlarmManager am = (AlarmManager)mContext.getSystemService( Context.ALARM_SERVICE );
			 
			// fire once, ten seconds from now
			int delayMilis = 10 * 1000;
			long targetMilis = System.currentTimeMillis() + delayMilis;
			// RTC is a wall-clock time that does not wake the device. For example, if now is
			// 1000000 the alarm is due at 1010000. The "start" argument only travels in the intent.
			am.set( AlarmManager.RTC, targetMilis, alramPendingIntent );
			// Replies with the code just used, then advances it; the first call replies 0, the
			// second 1.
			callbackContext.success(requestCode++);
			
			return true;
		} else if ("stopAlarmProgram".equals(action))
		{
			AlarmManager am = (AlarmManager)mContext.getSystemService( Context.ALARM_SERVICE );
			// The same PendingIntent as setAlarmProgram's: extras do not count when they are matched.
			Intent intent = new Intent(mContext, AlarmReceiver.class);
			intent.setAction(ALARM_INTENT_ACTION);
			// The code passed in is the number setAlarmProgram returned, and action plus component
			// match the alarm's intent.
			am.cancel(PendingIntent.getBroadcast(mContext, args.getInt(0), intent, PendingIntent.FLAG_ONE_SHOT));
			callbackContext.success();
			return true;
		} else if ("setPopup".equals(action))
		{
			// The reply is sent only when the popup's close button is pressed.
			setPopUp(args.getString(0), args.getString(1), args.getInt(2), callbackContext);
			return true;
		} else if ("FBTrackingScreen".equals(action)) {
			fbTrackingScreen(args.getString(0));
			callbackContext.success();
			return true;
		}
		return false;
	}

	private void normalScreenPlayVideo(final String url, final int x, final int y, final int width, final int height, final String programTitle, final String startTime, final String endTime,
			final PlayerFragment.iCallBackHorizontalListener horizontalButtonListioner)
	{

		// The fragment is created on the UI thread, and getCordovaContext supplies the application
		// context when the static is still null.
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				normalVideoScreen = new PlayerFragment();
				if (mContext == null)
					mContext = getCordovaContext();
				normalVideoScreen.onCreate(mContext, url, programTitle, startTime, endTime, x, y, width, height, horizontalButtonListioner);
			}
		});
	}

	/**
	 * Returns the application context rather than the activity, so it outlives the activity.
	 */
	public Context getCordovaContext()
	{
		return cordova.getActivity().getApplicationContext();
	}

	private void exitVideo()
	{
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (normalVideoScreen != null)
					normalVideoScreen.exitVideo();
			}
		});
	}

	private void changeURLVideo(final String url, final String programTitle, final String startTime, final String endTime)
	{
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (normalVideoScreen != null)
					normalVideoScreen.changeURLVideo(url, programTitle, startTime, endTime);
			}
		});
	}

	/**
	 * Chooses the MIME type from the URL and asks Android to open it with a matching app.
	 */
	private void launchRemoteUI(String url) throws IOException
	{
		Uri vncUri = Uri.parse(url);
		Intent intent;

		// Only an all upper case or all lower case VNC scheme is recognised, and contains matches
		// it anywhere in the string; anything else opens as text/html.
		if (url.contains("VNC://") || url.contains("vnc://"))
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(vncUri, "application/x-vnc");
		} else
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(vncUri, "text/html");
		}
		cordova.getActivity().startActivity(intent);
	}
	
	private void setPopUp(final String title, final String content, int priority, final CallbackContext callbackContext) {
		
		final PopupManager pm = PopupManager.getInstance();
		// The title, content and priority go straight to PopupManager; the listener fires
		// callbackContext when the popup is closed.
		pm.creatPopupAndShow(mContext, title, content, priority, new PopupManager.PopupManagerListener() {
			
			@Override
			public void onCloseButton() {
				callbackContext.success();
			}
		});
		
	}
	
	private void fbTrackingScreen(String screen) {
		// A new tracking helper is built from the static context on every call.
		FacebookInit facebookInit = new FacebookInit(mContext);
		facebookInit.trackingScreen(screen);
	}
}
