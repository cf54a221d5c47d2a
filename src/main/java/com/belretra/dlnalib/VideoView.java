/*
 * Hosts the video output of a native DLNA playback engine inside an Android layout and forwards
 * playback commands to the Player returned by Player.getInstance(). Construction stacks three
 * full-size children: a SurfaceView for hardware decoding, a GL surface view for software
 * decoding, and an opaque black view on top. The view instance is registered with native code only
 * after those children exist. SurfaceHolder callbacks keep native code supplied with the current
 * Surface. Static methods wrap a DRM object and start one HnRop.
 */
package com.belretra.dlnalib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.belretra.cp.common.CommonContext;
import com.belretra.hnrop.HnRop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

public class VideoView extends RelativeLayout {

	static {
		System.loadLibrary("avutil");
		System.loadLibrary("avcodec");
		System.loadLibrary("swresample");
		System.loadLibrary("acdlna");
	}

	/**
	 * The listener is handed straight to native code by setPlayerStateListener, so which thread
	 * calls these methods is decided there.
	 */
	public interface PlayerStateListener {
		void onPrefetched();

		void onStarted();

		void onStopped();

		void onDataStarved();

		void onRateChanged();

		void onFlushComplete();

		void onDurationUpdated();

		void onVideoSizeChanged(int width, int height);

		void onBufferingStart();

		void onBufferingEnd();

		void onEndOfMedia();

		void onError(int error);
	}

	private static final String TAG = "VideoView";
	
	/**
	 * Shared by every instance and by the static DRM wrappers below; created when the class is
	 * initialized.
	 */
	private static AltiDRM m_drm = AltiDRM.getInstance();
	private Player m_dlnaPlayer = null;
	
	private Context m_context;
	private SurfaceView m_surfaceView;
	private View m_blackScreenView;
	private SurfaceHolder m_surfaceHolder;
	private GLSurfaceView m_glSurfaceView;
	/**
	 * Static, so one HnRop serves every VideoView; it is created only in initDLNA.
	 */
	static private HnRop m_hnrop = null;

	/**
	 * UNKNOWN is only the starting value, so the first realizeSurface call always counts as a
	 * change and shows one of the two surfaces.
	 */
	private final int VIDEOVIEW_VIDEO_DECODER_UNKNOWN = 0;
	private final int VIDEOVIEW_VIDEO_DECODER_HW = 1;
	private final int VIDEOVIEW_VIDEO_DECODER_SW = 2;

	private int m_usedVideoDecoderType = VIDEOVIEW_VIDEO_DECODER_UNKNOWN;
	/**
	 * Last Surface reported by surfaceChanged, or null after surfaceDestroyed; realizeSurface
	 * hands it to native code again when switching to the hardware path.
	 */
	private Surface m_storedSurface;
	/**
	 * Lets destroy skip teardown when the views were never built or are already torn down.
	 */
	private boolean m_isViewPrepared = false;
	/**
	 * Rate restored by resume(); starts at normal speed.
	 */
	private float m_prevRate = 1.0f;

	

	/**
	 * Pure pass-through; the int status is whatever the DRM object returns.
	 */
	public static int initializeDRM(String authToken, String hardwareID,
									String serverIP, int serverPort, String confPath,
									String model, String subscribeID) {
		return m_drm.initialization(authToken, hardwareID, serverIP, serverPort, confPath,
					model, subscribeID);
	}

	public static int finalizeDRM() {
		return m_drm.finalization();
	}
	
	public static String getDRMVersion() {
		return m_drm.getVersion();
	}
	
	/**
	 * Later calls do nothing while m_hnrop is set, and nothing in this class sets it back to null.
	 */
	public static void initDLNA(){
			if(m_hnrop==null){
				m_hnrop= new HnRop();
				m_hnrop.start();
			}
	}
	/**************************************
	 * Playback error codes
	 */
	public final int AC_HNEXT_PLAY_EV_ERROR_UNAVAILABLE_NETWORK		    = 10;
	public final int AC_HNEXT_PLAY_EV_ERROR_UNSUPPORTED_MEDIA		    = 11;
	public final int AC_HNEXT_PLAY_EV_ERROR_UNAVAILABLE_RESOURCE		= 12;
	public final int AC_HNEXT_PLAY_EV_ERROR_HTTP_4xx					= 13;
	public final int AC_HNEXT_PLAY_EV_ERROR_HTTP_5xx					= 14;
	public final int AC_HNEXT_PLAY_EV_ERROR_DRM_INIT					= 15;
	public final int AC_HNEXT_PLAY_EV_ERROR_DRM_LOG_IN				    = 16;
	public final int AC_HNEXT_PLAY_EV_ERROR_DRM_START					= 17;
	public final int AC_HNEXT_PLAY_EV_ERROR_DRM_DECRYPT				    = 18;
	public final int AC_HNEXT_PLAY_EV_ERROR_INTERNAL					= 19;
	public final int AC_HNEXT_PLAY_EV_ERROR_CONNECTION_LOST           = 20;
	public final int AC_HNEXT_PLAY_EV_ERROR_CONNECTION_TIMEOUT        = 21;
	public final int AC_HNEXT_PLAY_EV_ERROR_LIVE_MMI_CANT_BUY_THE_CONTENT			= 22;
	public final int AC_HNEXT_PLAY_EV_ERROR_LIVE_MMI_CANT_BUY_THE_CONTENT_CLOSE	= 23;
	public final int AC_HNEXT_PLAY_EV_ERROR_LIVE_MMI_CARD_IS_NOT_PAIRED			= 24;
	public final int AC_HNEXT_PLAY_EV_ERROR_LIVE_MMI_CARD_IS_NOT_PAIRED_CLOSE     = 25;
	public final int AC_HNEXT_PLAY_EV_ERROR_LIVE_MMI_CARD_NOT_AUTHORIZED			= 26;
	public final int AC_HNEXT_PLAY_EV_ERROR_LIVE_MMI_CARD_NOT_AUTHORIZED_CLOSE       = 27;
	public final int AC_HNEXT_PLAY_EV_ERROR_LIVE_MMI_INSERT_SMARTCARD				= 28;
	public final int AC_HNEXT_PLAY_EV_ERROR_LIVE_MMI_INSERT_SMARTCARD_CLOSE          = 29;
	public final int AC_HNEXT_PLAY_EV_ERROR_LIVE_MMI_SERVICE_BLACK_OUT				= 30;
	public final int AC_HNEXT_PLAY_EV_ERROR_LIVE_MMI_SERVICE_BLACK_OUT_CLOSE         = 31;
	public final int AC_HNEXT_PLAY_EV_ERROR_LIVE_MMI_CONFIRM_PURCHASE_PREVIEW			= 32;
	public final int AC_HNEXT_PLAY_EV_ERROR_LIVE_MMI_CONFIRM_PURCHASE_PREVIEW_CLOSE	= 33;
	public final int AC_HNEXT_PLAY_EV_ERROR_LIVE_LOST_PACKET 			= 34;
	
	/**
	 * Every constructor ends in init, so the child views and native registration exist as soon as
	 * the view is built.
	 */
	public VideoView(Context context) {
		super(context);
		init(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The Player is fetched before prepareSurface, which registers this view with native code.
	 */
	private void init(Context context) {
		m_context = context;
		m_dlnaPlayer = Player.getInstance();
		prepareSurface();
	}

	/**
	 * Children added later are drawn on top, so the black view covers both video surfaces until
	 * hideBlackScreen runs.
	 */
	private void prepareSurface() {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		//The native instance is reset before the surface views are removed.
		nativeResetVideoViewInstance(this);
		
		removeAllViews();
		GLES20SurfaceView.destroy();
		m_isViewPrepared = false;

		// Preparing surface view
		m_surfaceView = new SurfaceView(m_context);
		m_surfaceHolder = m_surfaceView.getHolder();
		m_surfaceHolder.addCallback(m_surfaceCallback);
		// Both surfaces start hidden; realizeSurface later shows exactly one of them.
		m_surfaceView.setVisibility(INVISIBLE);
		addView(m_surfaceView, layoutParams);

		// Preparing GLSurfaceView
		m_glSurfaceView = GLES20SurfaceView.getInstance(m_context);
		m_glSurfaceView.setVisibility(INVISIBLE);
		addView(m_glSurfaceView, layoutParams);

		// Preparing Black Screen View
		m_blackScreenView = new View(m_context);
		m_blackScreenView.setVisibility(VISIBLE);
		// Fully opaque black, so nothing of the surfaces below shows through.
		m_blackScreenView.setBackgroundColor(Color.parseColor("#ff000000"));
		addView(m_blackScreenView, layoutParams);

		//The following codes should be called after the view related things 
		//are prepared.
		nativeSetVideoViewInstance(this);

		m_isViewPrepared = true;
		Log.e(TAG, "VideoView.prepareSurface() is Called !!!!");
	}

	/** The activity that the view's context is, or that a wrapper such as a theme holds. */
	private Activity getActivity() {
		// Only one level of wrapping is unwrapped; a context that is not an Activity, or a wrapper
		// whose base is not one, makes the cast throw ClassCastException.
		return (Activity) (getContext() instanceof Activity ? getContext() : ((ContextWrapper) getContext()).getBaseContext());
	}

	private void hideBlackScreen() {
		if(m_blackScreenView != null) {
			// The context must be an Activity, or a wrapper such as a theme around one, because the
			// visibility change is posted to its UI thread.
			Activity activity = getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_blackScreenView.setVisibility(INVISIBLE);
				}
			});
		}
	}

	/**
	 * Unlike hideBlackScreen this sets visibility directly, so it must run on the UI thread, and
	 * start() inherits that rule.
	 */
	private void showBlackScreen() {
		if(m_blackScreenView != null) {
			m_blackScreenView.setVisibility(VISIBLE);
		}
	}

	/**
	 * Chooses the hardware or software path from the Player, then shows only the matching surface;
	 * for example, HW after SW hides the GL view, passes any stored Surface to native code, and
	 * shows the SurfaceView.
	 */
	private void realizeSurface() {

		int videoDecoderType;

		if(m_dlnaPlayer.shouldHWDecoderBeUsed()) {
			videoDecoderType = VIDEOVIEW_VIDEO_DECODER_HW;
		} else {
			videoDecoderType = VIDEOVIEW_VIDEO_DECODER_SW;
		}

		// The field is updated at once, before the posted UI work runs, so a second call with the
		// same choice posts nothing.
		if(videoDecoderType != m_usedVideoDecoderType) {
			Activity activity = getActivity();
			m_usedVideoDecoderType = videoDecoderType;

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_surfaceView.setVisibility(INVISIBLE);
					m_glSurfaceView.setVisibility(INVISIBLE);

					// The choice recorded above is shown, so the surface matches m_usedVideoDecoderType.
					if(videoDecoderType == VIDEOVIEW_VIDEO_DECODER_HW) {
						Log.v(TAG, "Using HW Decoder!");
						if(m_storedSurface != null) {
							nativeSetSurface(m_storedSurface);
						}
						m_surfaceView.setVisibility(VISIBLE);
					} else {
						Log.v(TAG, "Using SW Decoder!");
						m_glSurfaceView.setVisibility(VISIBLE);
					}
				}
			});
		}
	}

	private void doStart() {
		showBlackScreen();
		m_dlnaPlayer.start();
	}

	private void doPause() {
		// The current rate is saved so resume() can restore it. A second pause() keeps the rate
		// saved by the first.
		if(m_dlnaPlayer.getRate() != 0.0f) {
			m_prevRate = m_dlnaPlayer.getRate();
		}
		// A rate of 0 is how pause is expressed to the Player.
		m_dlnaPlayer.setRate(0.0f);
	}

	private void doResume() {
		// Before any pause() this restores the initial normal rate, 1.0.
		m_dlnaPlayer.setRate(m_prevRate);
	}

	private void doStop() {
		// The Player is stopped before its resources are released; after this a new prefetch is
		// needed to play again.
		m_dlnaPlayer.stop();
		m_dlnaPlayer.deallocate();
	}

	private void doSetPosition(long pos) {
		m_dlnaPlayer.setPosition(pos);
	}

	/**
	 * Prefetches the given media.
	 * @param urls
	 * @param protocolInfo
	 * @param duration
	 * @param size
	 * @return true if the player accepted the media.
	 */
	public boolean prefetch(String[] urls, String protocolInfo, long duration, long size) {
		// The trailing 0L is passed unchanged; any nonzero status from the Player gives false.
		int ret = m_dlnaPlayer.prefetch(urls, protocolInfo, duration, size, 0L);

		return ret == 0;
	}
	
	public boolean prefetch(String url, String protocolInfo, long duration, long size) {
		// Wraps the single URL so both overloads share one code path.
		String[] urls = {url};
		return prefetch(urls, protocolInfo, duration, size);
	}


	public boolean prefetch(String url) {
		// No protocol info and zero duration and size.
		return prefetch(url, null, 0, 0);
	}

	public void start() {
		Log.v("@,.@ PLAYER", "start");
		doStart();
	}

	public void pause() {
		Log.v("@,.@ PLAYER", "pause!");
		doPause();
	}

	public void resume() {
		Log.v("@,.@ PLAYER", "resume!");
		doResume();
	}

	public void stop() {
		Log.v("@,.@ PLAYER", "stop!");
		doStop();
	}

	public void setPosition(long pos) {
		doSetPosition(pos);
	}

	public long getPosition() {
		return m_dlnaPlayer.getPosition();
	}

	public long getDuration() {
		return m_dlnaPlayer.getDuration();
	}

	public float getRate() {
		return m_dlnaPlayer.getRate();
	}

	/**
	 * The rate set here is saved only when pause() runs; e.g. setRate(2.0), pause(), resume()
	 * plays again at 2.0.
	 */
	public float setRate(float rate) {
		return m_dlnaPlayer.setRate(rate);
	}

	/**
	 * The native method is static, so the listener is not tied to this instance on the Java side.
	 */
	public void setPlayerStateListener(PlayerStateListener l) {
		nativeSetPlayerStateListener(l);
	}

	/**
	 * Native surface and instance are cleared before the children are removed, mirroring
	 * prepareSurface; the view is left empty, and nothing here rebuilds it.
	 */
	public void destroy() {
		Log.e(TAG, "@,.@ VideoView.destroy() is Called !!!!");
		
		if(m_isViewPrepared) {
			nativeClearSurface();
			nativeResetVideoViewInstance(this);
			removeAllViews();
			GLES20SurfaceView.destroy();

			m_isViewPrepared = false;
		}
	}

	/**
	 * Calls AudioManager's getOutputLatency by reflection for the music stream and returns 0 when
	 * the method is missing or the call throws.
	 */
	@SuppressWarnings("unused")
	public int getAudioLatency()
	{
		int latency = 0;

		AudioManager audioManager = ((AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE));

		try {
			Method method = audioManager.getClass().getMethod("getOutputLatency", int.class);
			latency = (Integer) method.invoke(audioManager, AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			//Some devices may not provide this feature.
		}

		return latency;
	}

	public String getPlayerVersion() {
		// Fixed string; it does not come from the native library.
		return "1.3";
	}

	public String getFFmpegVersion() {
		return m_dlnaPlayer.getFFmpegVersion();
	}

	/**
	 * Copies the library from the public Downloads directory to filesDir/filename.
	 * 
	 * @param filename
	 *            The filename of the library to copy.
	 * @throws IOException
	 */
	private static void copyLibrary(String filename) throws IOException {
		// A missing source file ends in an IOException before anything is copied; an existing
		// destination file is overwritten.
		Log.v(TAG, "ExternalStorageDirectory: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
		File src = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), filename );
		File dst = new File( CommonContext.getApplicationContext().getFilesDir().getAbsolutePath(), filename );
		Log.v(TAG, "copy from "+src+" to "+dst);
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}
	
	
	
	
	/**
	 * Load the library named 'name'. 
	 * It copies the library from the Downloads directory into filesDir and loads it,
	 * and falls back to System.loadLibrary() if the copy fails.
	 * 
	 * @param name
	 *            The name of the library.
	 */
	private static void loadLibrary(String name) {
		// For example, name "avcodec" gives "libavcodec.so".
		String filename = "lib"+name+".so";
		try {
			File dst = new File( CommonContext.getApplicationContext().getFilesDir().getAbsolutePath(), filename );
			copyLibrary(filename);
			Log.e(TAG, "System.load("+dst+")");
			System.load(dst.getAbsolutePath());
		} catch (java.io.IOException e) {
			Log.v(TAG, "System.loadLibrary("+name+")");
			System.loadLibrary(name);
		}
	}

	//The following codes are for Surface
	private final SurfaceHolder.Callback m_surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// The surface is passed to native code on every change, including a new size or format
			// of the same surface.
			Surface surf = holder.getSurface();

			if(m_storedSurface == null || m_storedSurface != surf) {
				m_storedSurface = surf;
			}
			nativeSetSurface(m_storedSurface);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Clearing the stored surface keeps realizeSurface from passing a destroyed Surface to
			// native code.
			if(m_storedSurface != null) {
				m_storedSurface = null;
			}
			nativeClearSurface();
		}
	};

	/**
	 * All native methods are static, so native code keeps one surface and one registered view for
	 * the whole process.
	 */
	private static native void nativeSetSurface(Surface surface);
	private static native void nativeClearSurface();

	//The following codes are for VideoView
	private static native void nativeSetVideoViewInstance(VideoView view);
	private static native void nativeResetVideoViewInstance(VideoView view);

	private static native void nativeSetPlayerStateListener(PlayerStateListener l);
}
