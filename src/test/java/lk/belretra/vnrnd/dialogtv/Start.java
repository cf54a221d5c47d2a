package lk.belretra.vnrnd.dialogtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.belretra.BelretraPlugin;
import com.belretra.TestApp;
import com.belretra.cp.common.privateaudio.AudioPackets;

import java.time.Duration;

import org.apache.cordova.ExposedJsApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: starts the app, then does what the page does with cordova.exec. It takes
 * the action and its JSON arguments from the properties start.action and start.args, runs the
 * main looper for start.wait ms and prints each callback result that reaches the page. It also does
 * the host's part: the device has an AAC decoder, and a service that the app asks for starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String action = System.getProperty("start.action", "getUUID");
        String args = System.getProperty("start.args", "[]");
        long wait = Long.getLong("start.wait", 1000L);

        MainActivity activity = TestApp.start();
        AudioPackets.passThroughAacDecoder();
        WebView webView = (WebView) BelretraPlugin.mWebView.getView();
        String url = BelretraPlugin.mWebView.getUrl();

        // cordova.js asks for the bridge secret with a prompt; bridge mode 0 leaves the results
        // queued until the page polls for them
        JsPromptResult prompt = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", prompt);
        int secret = Integer.parseInt(prompt.getStringResult());

        ExposedJsApi nativeApi = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");

        System.out.println("exec BelretraPlugin." + action + " " + args);
        print(nativeApi.exec(secret, "BelretraPlugin", action, "BelretraPlugin1", args));
        long end = System.currentTimeMillis() + wait;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            print(nativeApi.retrieveJsMessages(secret, false));
            // the host's part: a service that the app asks for is started
            Intent service = shadowOf(activity).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
        }
    }

    private static void print(String messages) {
        if (messages != null && !messages.isEmpty()) {
            System.out.println("callback: " + messages);
        }
    }
}
