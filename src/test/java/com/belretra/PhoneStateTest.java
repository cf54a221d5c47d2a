/*
 * Checks that PhoneStatePlugin's startListener keeps one callback open and reports each call state
 * to it as a JSON string. The listener is registered from a Runnable posted to the UI thread, so
 * the main looper is idled before the states change and again before the results are read.
 */
package com.belretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import lk.belretra.vnrnd.dialogtv.MainActivity;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateTest {

    @Test
    public void callStatesReachThePageThroughOneKeptCallback() throws Exception {
        MainActivity activity = TestApp.start();
        // The plugin is the instance that Cordova's plugin manager loaded, not one built by the
        // test.
        CordovaPlugin plugin = BelretraPlugin.mWebView.getPluginManager().getPlugin("PhoneStatePlugin");
        TestApp.Callback callback = new TestApp.Callback();

        assertTrue(plugin.execute("startListener", new JSONArray(), callback));
        TestApp.idle(0);
        // registering reports the current state first, as Android does
        callback.results.clear();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Two changes, ringing then idle, must give exactly two results in that order once the
        // earlier result has been cleared.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0771234567");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        TestApp.idle(0);

        assertEquals(2, callback.results.size());
        assertEquals("\"RINGING\"", callback.results.get(0).getMessage());
        assertEquals("\"IDLE\"", callback.results.get(1).getMessage());
        // keepCallback on the last result is what lets later states still reach the same callback.
        assertTrue(callback.results.get(1).getKeepCallback());
    }
}
