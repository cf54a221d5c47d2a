/*
 * Plays one scheduled programme in a video player inside a fragment, either in an inline strip or
 * filling a landscape screen, with overlay controls that hide themselves two seconds after the
 * last interaction. A caller first passes the context, stream URL, programme start and end in
 * epoch milliseconds and the strip geometry to init. onCreateView then inflates and wires the
 * controls, onResume builds and starts a player, and onStop tears it down. A sensor listener and
 * the expand and back buttons switch between the two modes unless the persisted lock flag is set.
 * A runnable on the main handler refreshes the seek bar and time labels, and the paused, starting
 * and mode flags are static, so every instance shares them.
 */
package com.belretra.dlnalib;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.belretra.cp.common.popupmanager.PopupManager;
import com.belretra.cp.common.popupmanager.PopupManager.PopupManagerListener;

import lk.belretra.vnrnd.dialogtv.MainActivity;
import lk.belretra.vnrnd.dialogtv.R;

import org.joda.time.DateTime;

import util.LogUtil;

public class VideoViewFragment extends Fragment {
	private static final String TAG = "VideoViewFragment";
	
	public static final int CURRENT_PORTTRAIT = 0;
	public static final int CURRENT_LANDSCAPE = 1;
	/**
	 * Static, so every instance sees the same mode; only fixedOrientationToPortrait and
	 * fixedOrientationToLandscape change it.
	 */
	public static int currentScreen = CURRENT_PORTTRAIT;
	
	// Key names
	private static final String KEY_PLAY_SPEED_INDEX = "com.belretra.altidlnaplayer.keyPlayeSpeedIndex";
	private static final String KEY_START_STATE = "com.belretra.altidlnaplayer.keyStartState";
	private static final String KEY_PLAY_STATE = "com.belretra.altidlnaplayer.keyPlayState";
	private static final String KEY_CURRENT_PROGRESS = "com.belretra.altidlnaplayer.keyCurrentProgress";

	/**
	 * isPaused flips on each play/pause press; isStarting is set once playback is started
	 * unpaused, and the Updater only refreshes while it is true.
	 */
	private static boolean isPaused = false;
	private static boolean isStarting = false;
	
	/**
	 * my holds y minus 20 and is read as dp for the strip's top margin.
	 */
	private int mWidth, mHeight, mx, my;
	private String mUrl, mProgramTitle, mStartTime, mEndTime, mDuration;
	private OrientationEventListener	mOrientationListener;
	
	private Handler mHandler = new Handler();
	private Updater seekBarUpdater = new Updater();
    
	/**
	 * onCreateView always overwrites this with a restored value or length / 2, which is 5 for the
	 * 11-entry array and picks speed 1.
	 */
	private int mCurrentSpeedIndex = 4;
	private int[] mPlaySpeedArray = {-32, -16, -8, -4, -2, 1, 2, 4, 8, 16, 32};
	public VideoView mVideoView = null;
	private ViewGroup mViewGroup;
	
	/**
	 * Root of the inflated layout, used for both the inline strip and full screen; only its layout
	 * params change between modes.
	 */
	private View nativeVideoViewNormalScreen;        
	private View mHideContainer;
	
	private ImageView mBbackgroundImage, mShadowTopImage, mShadowBottomImage;
 	private ImageButton mButtonHeaderBack, mButtonPlayPause, mButtonHorizontalList;
 	private ImageButton mButtonExpandFull, mButtonLockScreen;
 	
 	private Typeface fontBold, fontNormal;
 	private TextView mTextProgramTitle, textStartTime, textEndTime;
	
	private SeekBar seekBar;
	/**
	 * Programme length in seconds; 0 means unknown, which blocks seeking and makes the Updater ask
	 * the player.
	 */
	private long totalDuration;
 	
	private MainActivity mActivity;
	private Context mContext;
	private FrameLayout.LayoutParams mVideoViewLayoutParams;
	
	PopupManager mPopupManager = PopupManager.getInstance();
	
	public static final String MY_PREFS_NAME = "MyPrefsFile";
	private static final String LOCK_SCREEN_KEY = "LOCK_SCREEN";
	private boolean isLockScreen;
	private boolean isRotateScreenAvailable;
	private boolean isHorizontalTablet;
	public boolean isShowHorizontalList;
	
	
	/**
	 * onShow fires when the list button is pressed; onHide fires when leaving full screen or
	 * exiting while the list is marked as shown.
	 */
	public interface HorizontalButtonListener {
		void onShow();
		void onHide(boolean isClickMenu);
	}
	private HorizontalButtonListener mHorizontalButtonListener;
	
	
	/**
	 * Returns null until onCreateView has inflated the layout.
	 */
	public View getMediaPlayerView(){
		return nativeVideoViewNormalScreen;
	}
	
	/**
	 * Must run before onCreateView, which uses mActivity, mContext and the geometry stored here.
	 * The context must be a MainActivity or the cast fails.
	 */
	public void init(Context context, String url, String programTitle,
			String startTime, String endTime, int x, int y, int width, int height,
			HorizontalButtonListener horizontalButtonListener) {
		
		mContext = context;
		mActivity = (MainActivity) mContext;
		this.mx = x;
		this.my = y - 20;
		this.mWidth = width;
		this.mHeight = height;
		this.mUrl = url;
		this.mDuration = endTime;
		this.mProgramTitle = programTitle;
		this.mStartTime = startTime;
		this.mEndTime = endTime;
		this.mHorizontalButtonListener = horizontalButtonListener;
		
		fontBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/RixHeadB-50.ttf");
 		fontNormal = Typeface.createFromAsset(mContext.getAssets(), "fonts/RixHeadM-50.ttf");
		
 		Display display = mActivity.getWindowManager().getDefaultDisplay();
		isHorizontalTablet = display.getWidth() > display.getHeight();
 		Log.d(TAG, "Device Size: Width = " + display.getWidth() +
				", Height = " + display.getHeight());
 		// Rotation 0 or 180 with a landscape configuration, or 90 or 270 with a portrait one,
 		// means the device's natural orientation is landscape. For example, a tablet at ROTATION_0
 		// reporting ORIENTATION_LANDSCAPE gives true, and onMOrientationChanged then swaps its
 		// upright and sideways handling.
 		Configuration config = mActivity.getResources().getConfiguration();
 		int rotation = display.getRotation();
 		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
 				config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
 				(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && 
 				config.orientation == Configuration.ORIENTATION_PORTRAIT) {
 			isHorizontalTablet = true;
 		} else {
 			isHorizontalTablet = false;
 		}
	}
	
	public void setShowHorizontalList( boolean isShow ) {
		this.isShowHorizontalList = isShow;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
		
		isRotateScreenAvailable = false;
		// Playback flags and speed survive recreation through the bundle; with no bundle, playback
		// starts unpaused at normal speed.
		if (savedInstanceState != null) {
			isPaused = savedInstanceState.getBoolean(KEY_PLAY_STATE, false);
			isStarting = savedInstanceState.getBoolean(KEY_START_STATE, false);
			mCurrentSpeedIndex= savedInstanceState.getInt(KEY_PLAY_SPEED_INDEX, mPlaySpeedArray.length / 2);
		} else {
			isPaused = false;
			isStarting = false;
			mCurrentSpeedIndex = mPlaySpeedArray.length / 2;
		}

		// Every new view starts in the inline portrait mode.
		fixedOrientationToPortrait();
		prepareContorller(inflater);
		
		return nativeVideoViewNormalScreen;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}
	
	/**
	 * Builds a fresh player each time and puts it in the root view. Only onError acts; the other
	 * callbacks just log. Starting is left to the caller, onResume or changeURLVideo.
	 */
	public void initPlayer() {
		mVideoView = new VideoView(mContext);
		mVideoView.setPlayerStateListener(new VideoView.PlayerStateListener() {
			@Override
			public void onError(int parameter) {
				Log.e(TAG,"onError!"+parameter);
				finishActivityByError(parameter);
			}

			@Override
			public void onPrefetched() {
				Log.e(TAG,"onPrefetched!");
			}

			@Override
			public void onVideoSizeChanged(int width, int height) {
				Log.e(TAG,"onVideoSizeChanged!width:"+width+", height:"+height);
			}

			@Override
			public void onStarted() {
				Log.e(TAG,"onStarted!");
			}

			@Override
			public void onStopped() {
				Log.e(TAG,"onStopped!");
			}

			@Override
			public void onDataStarved() {
				Log.e(TAG,"onDataStarved!");
			}

			@Override
			public void onDurationUpdated() {
				Log.e(TAG,"onDurationUpdated!");
			}

			@Override
			public void onEndOfMedia() {
				Log.e(TAG,"onEndOfMedia!");
			}

			@Override
			public void onRateChanged() {
				Log.e(TAG,"onRateChanged!");
			}

			@Override
			public void onBufferingStart() {
				Log.e(TAG,"onBufferingStart!");
			}

			@Override
			public void onBufferingEnd() {
				Log.e(TAG,"onBufferingEnd!");
			}

			@Override
			public void onFlushComplete() {
				Log.e(TAG,"onFlushComplete!");
			}
		});
		// Inline mode sizes the player to screen width by mHeight dp; landscape fills the parent.
		if( currentScreen == CURRENT_PORTTRAIT ) {
			mVideoViewLayoutParams = new FrameLayout.LayoutParams(
				AppCommon.getDimenScreen(AppCommon.GET_WIDTH_SCREEN), (int) convertDpToPixel(mHeight, mContext));
		} else {
			mVideoViewLayoutParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		mVideoViewLayoutParams.setMargins(0, 0, 0, 0);
		// Index 0 puts the player beneath the overlay controls from the layout, and the parent is
		// then raised above its siblings.
		mVideoView.setLayoutParams(mVideoViewLayoutParams);
		((ViewGroup)nativeVideoViewNormalScreen).addView(mVideoView, 0);
		((View)nativeVideoViewNormalScreen.getParent()).bringToFront();
		mBbackgroundImage.setVisibility(View.INVISIBLE);
		
		// The programme's length in seconds, from its start and end in epoch ms. An empty range
		// gives 0 and leaves totalDuration for the Updater to fill in.
		totalDuration = (Long.parseLong(mEndTime) - Long.parseLong(mStartTime))/1000;
		String urls[] = {mUrl};
    	boolean ret = true;
    	// A parse failure leaves startTime at -1, so the check below passes and the method shows
    	// the invalid URL popup and returns without prefetching.
    	long startTime = -1;
    	try
    	{
    		startTime = Long.valueOf(mDuration);
    	}
    	catch(Exception ex)
    	{
    		if(startTime != 0)
    		{
    			mPopupManager.creatPopupAndShow(mContext, "", "This URL is not valid.", 1, new PopupManagerListener() {
    				
    				@Override
    				public void onCloseButton() {
    					
    				}
    			});
    			return ;
    		}
    	}
		// A failed prefetch only shows a popup; the player stays attached.
		ret = mVideoView.prefetch(urls, null, 0, 0);
    	if(ret == false)
    		mPopupManager.creatPopupAndShow(mContext, "", "Can not prefetch data for this video.", 1, new PopupManagerListener() {
				
				@Override
				public void onCloseButton() {
					
				}
			});
	}
	
	/**
	 * Despite its name it does not end the activity. It stops a started player, shows a
	 * placeholder picked by error code, then shows the popup for any code.
	 */
	public void finishActivityByError(final int parameter) {
		 // The work is posted to the UI thread because it changes views.
		 mActivity.runOnUiThread(new Runnable() {  
				
				@Override  
				public void run() {
					if(isStarting) {
						isStarting = false;
						mVideoView.stop();
					}
					// Codes from DRM_DECRYPT (18) up show the blocked image, codes from
					// UNAVAILABLE_NETWORK (10) to 17 the plain placeholder, and lower codes only the
					// popup. The video is sent behind the image first so the image is visible.
					if ( parameter >= mVideoView.AC_HNEXT_PLAY_EV_ERROR_DRM_DECRYPT ) {
						sendViewToBack(mVideoView, 0);
						mBbackgroundImage.setBackgroundResource(R.drawable.epg_iframe_block_3);
						mBbackgroundImage.setVisibility(View.VISIBLE);
                   	} else if ( parameter >= mVideoView.AC_HNEXT_PLAY_EV_ERROR_UNAVAILABLE_NETWORK ) {
						sendViewToBack(mVideoView, 0);
						mBbackgroundImage.setBackgroundResource(R.drawable.epg_iframe);
						mBbackgroundImage.setVisibility(View.VISIBLE);
                   	}
					mPopupManager.creatPopupAndShow(mContext, "This channels cannot be viewed at this moment", "Please end any program recordings or Picture In Picture functions on the decoder and try again", 1, new PopupManagerListener() {
					
						@Override
						public void onCloseButton() {
						}
					});
				} 
			});	
	}
	
	/**
	 * Asks for sensor-driven portrait and records the mode; the layout itself is changed by
	 * gotoNormalScreen.
	 */
	public void fixedOrientationToPortrait()
	{
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);		//force orientation to portrait
		currentScreen = CURRENT_PORTTRAIT;
	}
	
	public void fixedOrientationToLandscape()
	{
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);		//force orientation to landscape
		currentScreen = CURRENT_LANDSCAPE;
	}
	
	/**
	 * Widget lookup must come before handler installation because the handlers attach to the views
	 * found. The strip is screen width by mHeight dp, pushed down by my dp, so a y of 120 gives a
	 * 100 dp margin.
	 */
	private void prepareContorller(LayoutInflater inflater)
	{
		nativeVideoViewNormalScreen = inflater.inflate(R.layout.video_view_fullscreen, null);
		getReferencesOfWidgets();
		
		installEventHandlersToWidgets();
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				AppCommon.getDimenScreen(AppCommon.GET_WIDTH_SCREEN), (int) convertDpToPixel(mHeight, mContext));
		layoutParams.setMargins(0, (int) convertDpToPixel(my, mActivity), 0, 0);
		nativeVideoViewNormalScreen.setLayoutParams(layoutParams);
		// Index 0 keeps the placeholder image under the controls.
		sendViewToBack(mBbackgroundImage, 0);
		
		//change the time of current on video
		setCurrentEndTime();
			
		// The first Updater run comes after 100 ms; the hider is armed two seconds out.
		mHandler.postDelayed(seekBarUpdater, 100);
		
		resetAutoHider();
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Oncreate Video");
	}
	
	private void getReferencesOfWidgets()
	{
		mHideContainer = nativeVideoViewNormalScreen.findViewById(R.id.layoutVideoViewFullScreen);
		mBbackgroundImage = nativeVideoViewNormalScreen.findViewById(R.id.backGroundImage);
		
		// Header
 		mShadowTopImage = nativeVideoViewNormalScreen.findViewById(R.id.shadowTopImage);
 		mButtonHeaderBack = nativeVideoViewNormalScreen.findViewById(R.id.buttonHeaderBack);
 		mTextProgramTitle = nativeVideoViewNormalScreen.findViewById(R.id.textProgramTitle);
 		mTextProgramTitle.setText(String.valueOf(mProgramTitle));
 		mTextProgramTitle.setTypeface(fontNormal);
 		
 		// Content 
 		// bottom
 		
 		mShadowBottomImage = nativeVideoViewNormalScreen.findViewById(R.id.shadowBottomImage);
 		mButtonPlayPause = nativeVideoViewNormalScreen.findViewById(R.id.buttonPlayPause);
 		textStartTime = nativeVideoViewNormalScreen.findViewById(R.id.textStartTime);
 		textStartTime.setTypeface(fontNormal);
 		seekBar = nativeVideoViewNormalScreen.findViewById(R.id.seekBar);
 		seekBar.setPadding(0, 0, 0, 0);
 		textEndTime = nativeVideoViewNormalScreen.findViewById(R.id.textEndTime);
 		textEndTime.setTypeface(fontNormal);
 		mButtonHorizontalList = nativeVideoViewNormalScreen.findViewById(R.id.buttonHorizontalList);
 		
 		mButtonExpandFull = nativeVideoViewNormalScreen.findViewById(R.id.buttonExpandFull);
 		mButtonLockScreen = nativeVideoViewNormalScreen.findViewById(R.id.buttonLockScreen);
 		
		// Reads the persisted lock so the button icon matches it.
		isLockScreen = getIsLockScreenValue();
		
 		// Header items and the list button only show in landscape, and the fragment opens inline.
 		mButtonHeaderBack.setVisibility(View.INVISIBLE);
 		mTextProgramTitle.setVisibility(View.INVISIBLE);
 		mButtonHorizontalList.setVisibility(View.INVISIBLE);
		
 		//set button lock/unlock screen
 		if(isLockScreen) {
 			mButtonLockScreen.setBackgroundResource(R.drawable.av_icon_lock_pre);
 		} else {
 			mButtonLockScreen.setBackgroundResource(R.drawable.av_icon_lock_nor);
 		}
	}
	
	/**
	 * Returns progress in thousandths of the programme's wall-clock span, not a percent. With
	 * start 1,000,000, end 4,600,000 and now 2,800,000 it gives 1000 × 1,800,000 / 3,600,000 =
	 * 500. An empty or reversed range gives 1000. Nothing clamps the value, so it is negative
	 * before the start and above 1000 after the end. Non-numeric strings throw
	 * NumberFormatException.
	 */
	private int getPercentProgress(String strStartTime, String strEndTime)
	{
		long startTime = Long.parseLong(strStartTime);
		long endTime = Long.parseLong(strEndTime);
		long currentTime = System.currentTimeMillis();
		int progressTime;
		if(startTime >= endTime) {
			progressTime = 1000;
		} else {
			progressTime = (int)(1000 * (currentTime - startTime)/(endTime - startTime));
		}
		
		return progressTime;
	}
	
	/**
	 * Formats epoch milliseconds as 12-hour time in the default zone, then drops dots and spaces
	 * and lowercases, so 9:05 PM becomes "09:05pm". An empty string, zero or a negative value
	 * gives "".
	 */
	private String getTextTimeView(String timeProgram) {
		String strTime = "";
		if (!TextUtils.isEmpty(timeProgram)) {
			long t = Long.parseLong(timeProgram);
			if(t > 0) {
				strTime = new DateTime(t).toString("hh:mm a").replace(".", "").trim().replace(" ", "");
			} else {
				strTime = "";
			}
		}
		return strTime.toLowerCase();
	}
	
	/**
	 * Defaults to unlocked when nothing is stored, and also updates the field.
	 */
	private boolean getIsLockScreenValue() {
		SharedPreferences prefs = mActivity.getSharedPreferences(MY_PREFS_NAME, mContext.MODE_PRIVATE);
		isLockScreen = prefs.getBoolean(LOCK_SCREEN_KEY, false);
		return isLockScreen;
	}
 	
	private void installEventHandlersToWidgets()
	{
		mHideContainer.setOnClickListener(mVisibleListener);
		// The listener is only enabled when the sensor can report orientation; otherwise rotation
		// never changes the mode.
		mOrientationListener  = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override 
			public void onOrientationChanged(int orientation) { 
				onMOrientationChanged(orientation);
		    }
		};
		if (mOrientationListener.canDetectOrientation()) {
			Log.v(TAG, "Can detect orientation");
			mOrientationListener.enable();
		} else {
			Log.v(TAG, "Cannot detect orientation");
			mOrientationListener.disable();
		}
		
		// back button
		mButtonHeaderBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onHeaderBack();
			}
		});
		
		mButtonExpandFull.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				switchFullNormalScreen();
			}
		});
		
		mButtonLockScreen.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onLockScreen();
			}
		});
		
		// play | pause
		mButtonPlayPause.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onPlayPause();
			}
		});
		
		// seekbar
		seekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		
		// Show a horizontal list.
		mButtonHorizontalList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onHorizontalListClick();
			}
		});
	}
	
	/**
	 * Degrees near upright (0–29, 150–209, 330–360) and near sideways (60–119, 240–299) are acted
	 * on; the gaps between them, and -1 for unknown, do nothing. isRotateScreenAvailable is armed
	 * only once the device sits in the pose that matches the current mode. After the expand button
	 * sends a phone held upright to full screen, tilting does nothing until the phone has been
	 * turned sideways once; turning it upright after that returns to inline. Branches are swapped
	 * for isHorizontalTablet because sensor degrees are measured from the natural orientation. The
	 * lock blocks every switch.
	 */
	private void onMOrientationChanged(int orientation) {
		if ((orientation >= 0 && orientation < 30) || 
				(150 <= orientation && orientation < 210) ||
				(330 <= orientation && orientation <= 360)) {
			if(currentScreen == CURRENT_PORTTRAIT) {
				isRotateScreenAvailable = true;
			}
			if(isHorizontalTablet) {
				if(!isLockScreen && isRotateScreenAvailable && currentScreen == CURRENT_PORTTRAIT) {
					gotoFullScreen();
				}
			} else {
				if(!isLockScreen && isRotateScreenAvailable && currentScreen == CURRENT_LANDSCAPE) {
					gotoNormalScreen();
				}
			}
		} else if((60 <= orientation && orientation < 120) || (240 <= orientation && orientation < 300)) {
			if(currentScreen == CURRENT_LANDSCAPE) {
				isRotateScreenAvailable = true;
			}
			if(isHorizontalTablet) {
				if(!isLockScreen && isRotateScreenAvailable && currentScreen == CURRENT_LANDSCAPE) {
					gotoNormalScreen();
				} 
			} else {
				if(!isLockScreen && isRotateScreenAvailable && currentScreen == CURRENT_PORTTRAIT) {
					gotoFullScreen();
				} 
			}
		}
	}
	
	/**
	 * Toggles the lock, swapping the icon and persisting the new value.
	 */
	private void onLockScreen() {
		if(isLockScreen) {
			mButtonLockScreen.setBackgroundResource(R.drawable.av_icon_lock_nor);
			setIsLockScreenValue(false);
		} else {
			mButtonLockScreen.setBackgroundResource(R.drawable.av_icon_lock_pre);
			setIsLockScreenValue(true);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored flag is updated before the method returns.
	 */
	private void setIsLockScreenValue(boolean lockScreen) {
		this.isLockScreen = lockScreen;
		SharedPreferences.Editor editor = mActivity.getSharedPreferences(MY_PREFS_NAME, mContext.MODE_PRIVATE).edit();
		editor.putBoolean(LOCK_SCREEN_KEY, isLockScreen);
		editor.commit();
	}
	
	private void switchFullNormalScreen()
	{
		if( currentScreen == CURRENT_LANDSCAPE ) {
			// Full mode
			gotoNormalScreen();
		} else {
			// Normal mode 
			gotoFullScreen();
		}
	}
 	//============================================
 	
	//============= Header ======================																				
	private void onHeaderBack()
	{
		gotoNormalScreen();
	}
	
	/**
	 * The flag makes later mode changes and exitVideo call onHide.
	 */
	private void onHorizontalListClick() {
		isShowHorizontalList = true;
		mHorizontalButtonListener.onShow();
	}
	//============================================
	public void changeURLVideo(String url, String programTitle,
			String startTime, String endTime) {
		Log.d(TAG,"changeURL = " + url);
		if( url.equals("-2") ) {
			if(isStarting) {
				isStarting = false;
				mVideoView.stop();
			}
			sendViewToBack(mVideoView, 0);
			mBbackgroundImage.setBackgroundResource(R.drawable.epg_iframe);
			mBbackgroundImage.setVisibility(View.VISIBLE);
		} else {
			this.mProgramTitle = programTitle;
			this.mStartTime = startTime;
			this.mEndTime = endTime;
			mTextProgramTitle.setText(String.valueOf(this.mProgramTitle));
			setCurrentEndTime();
			if( !url.equals("-1") ) {
				this.mUrl = url;
				// The old player is stopped, destroyed and detached before initPlayer adds a new
				// one, so the root holds just one.
				mVideoView.stop();
				mVideoView.destroy();		
				mViewGroup = (ViewGroup) mVideoView.getParent();
				if (mViewGroup != null) {
		            mViewGroup.removeView(mVideoView);
		        }
				initPlayer();
				mVideoView.start();
				// A paused state is cleared, and the button shows the pause icon that onPlayPause
				// shows during playback.
				if(!isPaused) {
					isStarting = true;
				} else {
					mButtonPlayPause.setBackgroundResource(R.drawable.av_icon_pause);
					isPaused = (!isPaused);
				}
			}
		}
     }
	
	/**
	 * Undoes what the fragment set up: it hides the list, forces portrait, silences the sensor,
	 * releases the player and detaches the root view.
	 */
	public void exitVideo() {
		if(isShowHorizontalList) {
			mHorizontalButtonListener.onHide(isShowHorizontalList);
		}
		fixedOrientationToPortrait();
		mOrientationListener.disable();
     	if( mVideoView != null ) { 
     		mViewGroup = (ViewGroup) mVideoView.getParent();
     		if (mViewGroup != null) {
     			mViewGroup.removeView(mVideoView);
     		}
		 	mVideoView.stop();
		 	mVideoView.destroy();
     	}
     	mViewGroup = (ViewGroup) nativeVideoViewNormalScreen.getParent();	
     	if (mViewGroup != null) {
  		  mViewGroup.removeView(nativeVideoViewNormalScreen);
     	}
     }
	
	//==================Change Between Full Screen ||  Normal Screen ==============
     private void gotoNormalScreen(){
    	 Log.d(TAG,"FullVideo goto Normal Video");
    	 isRotateScreenAvailable = false;
    	 fixedOrientationToPortrait();
    	 FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
    			 AppCommon.getDimenScreen(AppCommon.GET_WIDTH_SCREEN), (int) convertDpToPixel(mHeight, mContext));
    	 layoutParams.setMargins(0, (int) convertDpToPixel(my, mActivity), 0, 0);
    	 FrameLayout.LayoutParams videoViewLayoutParam = new FrameLayout.LayoutParams(
	    			 AppCommon.getDimenScreen(AppCommon.GET_WIDTH_SCREEN), (int) convertDpToPixel(mHeight, mContext));
    	 videoViewLayoutParam.setMargins(0, 0, 0, 0);
    	 mVideoView.setLayoutParams(videoViewLayoutParam);
    	 nativeVideoViewNormalScreen.setLayoutParams(layoutParams);
    	 mButtonExpandFull.setBackgroundResource(R.drawable.av_icon_expand_nor);
    	 mButtonHeaderBack.setVisibility(View.INVISIBLE);
 		 mTextProgramTitle.setVisibility(View.INVISIBLE);
 		 mButtonHorizontalList.setVisibility(View.INVISIBLE);
 		if(isShowHorizontalList) {
			mHorizontalButtonListener.onHide(isShowHorizontalList);
		}
     }
     
     /**
      * The landscape mode must be set before showUIControlComponent, which shows the header only
      * when currentScreen is landscape. Root and player share one match-parent params object.
      */
     private void gotoFullScreen(){
    	 isRotateScreenAvailable = false;
    	 Log.d(TAG,"Normal Video goto Full Video");
    	 fixedOrientationToLandscape();
    	 FrameLayout.LayoutParams frlp = new FrameLayout.LayoutParams(
    			 LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	 mVideoView.setLayoutParams(frlp);
    	 nativeVideoViewNormalScreen.setLayoutParams(frlp);
    	 mButtonExpandFull.setBackgroundResource(R.drawable.av_icon_reduction_nor);
    	 showUIControlComponent();
    	 restartUpdater();
    	 resetAutoHider();
     }
     //==========================================================================
     
     @Override
     public void onResume() {
    	 LogUtil.d(TAG, "onResume()");
    	 // A new VideoView is built on every resume, paired with onStop, which stops, destroys and
    	 // detaches the previous one.
    	 initPlayer();
    	 mVideoView.start();
 		if(!isPaused) {
 			isStarting = true;
 		} else {
 			// A paused state is restored by starting the player at rate 0.
 			mVideoView.setRate(0);
 		}
    	 
    	 mOrientationListener.enable();
    	 super.onResume();
     }
     
     @Override
     public void onStop() {
    	 LogUtil.d(TAG, "onStop()");
    	 mVideoView.stop();
 		 mVideoView.destroy();
 		 // detached, so that onResume's new player is the only one in the container
 		 mViewGroup = (ViewGroup) mVideoView.getParent();
 		 if (mViewGroup != null) {
 			 mViewGroup.removeView(mVideoView);
 		 }
 		 mOrientationListener.disable();
 		 super.onStop();
     }

	// Save the state of controller's components
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Speed, start and pause flags are read back in onCreateView; the seek position is saved
        // too.
        outState.putInt( KEY_PLAY_SPEED_INDEX, mCurrentSpeedIndex );
        outState.putBoolean( KEY_START_STATE, isStarting);
        outState.putBoolean( KEY_PLAY_STATE, isPaused);
        int progress = 0;
        if( seekBar != null ){
       	 progress = seekBar.getProgress();
        }
        outState.putInt( KEY_CURRENT_PROGRESS, progress);
        
    }
	
	//---------------------------------------------------------------------------------------------------------
	public void restartUpdater(){
		seekBarUpdater.stopIt();
		seekBarUpdater = new Updater();
		mHandler.postDelayed(seekBarUpdater, 100);
	}
	
	/**
	 * Shown when seeking is attempted without a known duration.
	 */
	private void displayErrorMessage()
	{
		Toast toast = Toast.makeText(mContext, 
				"The operation is not valid for this content.",
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);

		toast.show();
	}
	
	/**
	 * Removing first keeps one pending hide, so each interaction pushes hiding two seconds past
	 * itself.
	 */
	public void resetAutoHider() {
		mHandler.removeCallbacks(mAutoHider);
		mHandler.postDelayed(mAutoHider, 2000);
	}
	
	/**
	 * Also stops the Updater, so hidden controls are not refreshed.
	 */
	private Runnable mAutoHider = new Runnable()
	{
		@Override 
		public void run()
		{
			hideUIControlComponent();
			seekBarUpdater.stopIt();
		}
	};
	
	/**
	 * The header and list button appear only in landscape, even though the header is first made
	 * visible.
	 */
	public void showUIControlComponent(){
		// Show
		mShadowTopImage.setVisibility(View.VISIBLE);
 		mButtonHeaderBack.setVisibility(View.VISIBLE);
 		mTextProgramTitle.setVisibility(View.VISIBLE);
 		
 		mShadowBottomImage.setVisibility(View.VISIBLE);
 		mButtonPlayPause.setVisibility(View.VISIBLE);
 		textStartTime.setVisibility(View.VISIBLE);
 		seekBar.setVisibility(View.VISIBLE);
 		textEndTime.setVisibility(View.VISIBLE);
 		mButtonExpandFull.setVisibility(View.VISIBLE);
 		mButtonLockScreen.setVisibility(View.VISIBLE);
 		
 		if( currentScreen == VideoViewFragment.CURRENT_PORTTRAIT ) {
 			mButtonHeaderBack.setVisibility(View.INVISIBLE);
 	 		mTextProgramTitle.setVisibility(View.INVISIBLE);
 	 		mButtonHorizontalList.setVisibility(View.INVISIBLE);
 		} else {
 			mButtonHeaderBack.setVisibility(View.VISIBLE);
 	 		mTextProgramTitle.setVisibility(View.VISIBLE);
 	 		mButtonHorizontalList.setVisibility(View.VISIBLE);
 		}
	}
	
	/**
	 * The play/pause button's visibility stands for the whole overlay.
	 */
	public int getControlVisibility(){
		return mButtonPlayPause.getVisibility();
	}
	
	public void hideUIControlComponent(){
		// Hide 
		mShadowTopImage.setVisibility(View.INVISIBLE);
 		mButtonHeaderBack.setVisibility(View.INVISIBLE);
 		mTextProgramTitle.setVisibility(View.INVISIBLE);
 		
		mShadowBottomImage.setVisibility(View.INVISIBLE);
		mButtonPlayPause.setVisibility(View.INVISIBLE);
		textStartTime.setVisibility(View.INVISIBLE);
		seekBar.setVisibility(View.INVISIBLE);
		textEndTime.setVisibility(View.INVISIBLE);
		mButtonExpandFull.setVisibility(View.INVISIBLE);
		mButtonLockScreen.setVisibility(View.INVISIBLE);
		
		mButtonHeaderBack.setVisibility(View.INVISIBLE);
 		mTextProgramTitle.setVisibility(View.INVISIBLE);
 		mButtonHorizontalList.setVisibility(View.INVISIBLE);
	}
	
	//--------------------------------------------------------------------------------------
	private void setCurrentEndTime() {
		long startTime = Long.parseLong(mStartTime);
		long endTime = Long.parseLong(mEndTime);
		
		if(startTime >= endTime) {
			textStartTime.setText("00:00");
			textEndTime.setText("00:00");
		} else {
			textStartTime.setText(getTextTimeView(mStartTime));
			textEndTime.setText(getTextTimeView(mEndTime));
		}
		
		//progressbar seek
		seekBar.setProgress(getPercentProgress(mStartTime, mEndTime));
	}
	//--------------------------------------------------------------------------------------

	OnClickListener mVisibleListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if( getControlVisibility() != View.VISIBLE ){
				showUIControlComponent();
				restartUpdater();
				// reset auto hider
				resetAutoHider();
			}
			else {
				hideUIControlComponent();
				seekBarUpdater.stopIt();
			}
		}
	};

 	/**
 	 * Each instance has its own stop flag. stopIt only prevents the next repost and does not
 	 * remove a pending run.
 	 */
 	private class Updater implements Runnable{
 		private boolean stop;
 		public void stopIt(){
 			stop = true;
 		}
		@Override
		public void run() {
			// check playing state to show current progress
			if( textStartTime != null && isStarting ) {
				// Position turned from milliseconds to seconds, the unit setPosition is given
				// below multiplied back.
				long currentDuration = mVideoView.getPosition()/1000;
	 			// When the programme times give 0, the player's duration is used once it reports a
	 			// non-zero value.
	 			if(totalDuration == 0) {
	 				long duration = mVideoView.getDuration()/1000;
	 				if(duration != 0) {
	 					totalDuration = duration;
	 				}
	 			}
	 			// Refreshes only once playback has moved and the length is known.
	 			if(currentDuration != 0 && totalDuration !=0) {
	 				setCurrentEndTime();
	 			}
			}
			if( !stop )
				mHandler.postDelayed(seekBarUpdater, 500);
		}
	}

	// seek bar change listener
	OnSeekBarChangeListener mSeekBarChangeListener = new OnSeekBarChangeListener() { 
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// the updater would move the thumb back while it is held; onStopTrackingTouch restarts it
			if(totalDuration != 0) {
				// Both stop and remove are needed: the flag halts reposting and removal drops the
				// queued run.
				seekBarUpdater.stopIt();
				mHandler.removeCallbacks(seekBarUpdater);
			}
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(totalDuration != 0) {
				long currentDuration = 0;
				int progress = seekBar.getProgress();
				// Progress is in thousandths, so progress / 10 is a percent. With totalDuration
				// 3600 s and progress 250 this gives 3600 × 25 / 100 = 900 s, passed as 900,000
				// ms.
				currentDuration = (long)(totalDuration*(progress/10f)/100f);
				
				mVideoView.setPosition(currentDuration*1000);
				// While paused the Updater stays stopped.
				if(!isPaused) {
					restartUpdater();
				}
			} else {
				displayErrorMessage();
			}
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags refresh the labels and reset the hider, not programmatic progress
			// updates. The thumb stays where the user drags it.
			if( fromUser ) {
			 	if(totalDuration != 0) {
			 		// setCurrentEndTime moves the bar to the wall-clock value, so the next line
			 		// puts back the dragged progress.
			 		setCurrentEndTime();
			 		seekBar.setProgress(progress);
				} else {
					displayErrorMessage();
				}
				// reset auto hider
				resetAutoHider();
			}
		}
	};
 
	//==== local function ============================================================
 	private void onPlayPause(){
 		if(isPaused) {
 			mButtonPlayPause.setBackgroundResource(R.drawable.av_icon_pause);
 			String urls[] = {this.mUrl};
 			Boolean isPrefetched = mVideoView.prefetch(urls, null, 0, 0);
 			LogUtil.d(TAG, "setPlaySource(), mIsPrefetched = " + isPrefetched);
 			if(isPrefetched) {
 				LogUtil.d(TAG, "play(), start()");
 				mVideoView.start();
 			} else {
 				LogUtil.d(TAG, "not prefetched!!!!");
 			}
 			seekBarUpdater = new Updater();
 			mHandler.postDelayed(seekBarUpdater, 500);
 		} else {
 			mButtonPlayPause.setBackgroundResource(R.drawable.av_icon_play);
 			mVideoView.stop();
 			seekBarUpdater.stopIt();
 		}
 		isPaused = !isPaused;
		
		resetAutoHider();
 	}

	// Convert value type Dp to Pixel
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}
	
	//Send view to back;  
	public void sendViewToBack(final View child, final int position) {
		mViewGroup = (ViewGroup) child.getParent();		
		if (mViewGroup != null) {		
		     mViewGroup.removeView(child);		
		     mViewGroup.addView(child, position); 	     
		     mViewGroup.requestLayout();		
		     mViewGroup.invalidate(); 	   	
		}
	}
}
