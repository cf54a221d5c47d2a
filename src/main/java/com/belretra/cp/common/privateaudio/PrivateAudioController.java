/*
 * Starts and stops the private-audio playback service. start first stores the server address,
 * stream path and port in the ServerProxy singleton. It then builds a play URL and sends it, with
 * the device id, in an intent to PrivateAudioService. Above KITKAT_WATCH, start and stop address
 * the service by action and resolve that to an explicit component; below it they name the class
 * directly. isRunning looks for PrivateAudioService in the system's list of running services.
 */
package com.belretra.cp.common.privateaudio;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.belretra.cp.common.CommonContext;
import com.belretra.cp.common.privateaudio.remote.ServerProxy;

import java.util.List;

import util.LogUtil;

public class PrivateAudioController {
    private static final String INTENT_NAME = "com.belretra.PrivateAudio";
    
    private static PrivateAudioController instance = null;
    private int screenId;
    private static final String LOG_TAG = "PrivateAudioController";
    /**
     * Stays null until setDeviceID runs, and string concatenation then writes the text null into
     * the play URL and the intent extra.
     */
    private String strDeviceID = null;

    public static PrivateAudioController getInstance() {
        if (instance == null) {
            instance = new PrivateAudioController();
        }
        return instance;
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    public void setDeviceID(String strDeviceID) {
        this.strDeviceID = strDeviceID;
    }

    public void start(Context context, String strUrl, String serverAddr, int serverPort) {
        LogUtil.d(LOG_TAG, "start() audio context = " + context);
        if (context == null) {
            return;
        }
        ServerProxy.getInstance().setServerAddr(serverAddr);
        ServerProxy.getInstance().setStreamerUri(strUrl);
        ServerProxy.getInstance().setStreamerPort(serverPort);

        Intent intent;
        LogUtil.i(LOG_TAG, "SDK_VERSION:" + Build.VERSION.SDK_INT);
        // From API 21 (above KITKAT_WATCH, level 20) startService rejects implicit service
        // intents, so the action intent is resolved to an explicit component before it is sent.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            intent = new Intent(INTENT_NAME);
        } else {
            intent = new Intent(context, PrivateAudioService.class);
        }

        String playURL = "http://" + serverAddr + ":" + serverPort + strUrl +  "?deviceId=" + strDeviceID + "&monotonic=" + System.nanoTime();

        intent.putExtra(PrivateAudioService.KEY_URL, playURL);
        intent.putExtra(PrivateAudioService.KEY_DEVICE_ID, strDeviceID);
        // Limiting the intent to this app's package means queryIntentServices only considers
        // services declared by this app.
        intent.setPackage(context.getPackageName());

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            context.startService(createExplicitFromImplicitIntent(context, intent));
        } else {
            context.startService(intent);
        }
    }

    /**
     * Returns null unless the implicit intent resolves to exactly one service, so zero matches or
     * several matches both give null.
     */
    public Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        // The copy keeps the implicit intent's action, package and extras and adds only the
        // resolved component.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    public void stop(Context context) {
        LogUtil.d(LOG_TAG, "stop() audio context=" + context);
        if (context == null) {
            return;
        }

        // Uses the same API split as start, so the stop intent resolves to the component that
        // start launched.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            Intent intent = new Intent(INTENT_NAME);
            intent.setPackage(context.getPackageName());
            context.stopService(createExplicitFromImplicitIntent(context, intent));
        } else {
            Intent intent = new Intent(context, PrivateAudioService.class);
            intent.setPackage(context.getPackageName());
            context.stopService(intent);
        }
    }

    public boolean isRunning() {
        // Uses the application context from CommonContext rather than a caller's context, and
        // matches on PrivateAudioService's fully qualified class name.
        ActivityManager manager = (ActivityManager)CommonContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(PrivateAudioService.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
