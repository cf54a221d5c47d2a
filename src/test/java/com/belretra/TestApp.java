package com.belretra;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lk.belretra.vnrnd.dialogtv.MainActivity;
import lk.belretra.vnrnd.dialogtv.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does and calls BelretraPlugin as the page would, through the instance
 * that Cordova loaded from config.xml.
 */
public final class TestApp {

    private TestApp() {
    }

    /** The device's id, which an emulated device has no value for. */
    public static final String ANDROID_ID = "5e1f0c2a9b3d7e41";

    /** The started activity's controller, which takes it through Android's lifecycle. */
    public static ActivityController<MainActivity> controller;

    /**
     * Starts MainActivity on a device with an id; the WebView's part, the page starting and
     * finishing its load, is done here.
     */
    public static MainActivity start() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = (WebView) BelretraPlugin.mWebView.getView();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, BelretraPlugin.mWebView.getUrl(), null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, BelretraPlugin.mWebView.getUrl());
        return activity;
    }

    public static BelretraPlugin plugin() {
        return (BelretraPlugin) BelretraPlugin.mWebView.getPluginManager().getPlugin("BelretraPlugin");
    }

    /** Runs one plugin action with its JSON arguments and returns what it sends to the page. */
    public static Callback call(String action, String jsonArgs) throws JSONException {
        Callback callback = new Callback();
        callback.handled = plugin().execute(action, new JSONArray(jsonArgs), callback);
        return callback;
    }

    /** Runs the main looper for about the given time, while other threads do their work. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until the callback has a result, for at most 5 s. */
    public static void waitFor(Callback callback) {
        for (int i = 0; i < 100 && callback.results.isEmpty(); i++) {
            idle(50);
        }
    }

    /**
     * Closes the popup that a test left showing: PopupManager is shared by the whole process, and
     * would otherwise refuse the next test's popups.
     */
    public static void closePopup() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_close) != null) {
            dialog.findViewById(R.id.btn_close).performClick();
        }
    }

    /** A page's callback: the results that Cordova delivers to it. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();
        public boolean handled;

        public Callback() {
            super("test", BelretraPlugin.mWebView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            if (!isFinished()) {
                results.add(result);
            }
            super.sendPluginResult(result);
        }

        public String last() {
            return results.isEmpty() ? null : results.get(results.size() - 1).getMessage();
        }
    }
}
