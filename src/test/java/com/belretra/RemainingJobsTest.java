/*
 * Covers the plugin's remaining actions, with the app started afresh for each test. launchRemoteUI
 * starts a viewer activity chosen by its URL, and initDRM and finalizeDRM answer after their work
 * with the AltiDRM singleton. FBTrackingScreen logs a screen event, and SystemInfo reports what
 * the build wrote into BuildConfig.
 */
package com.belretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belretra.cp.common.SystemInfo;
import com.belretra.dlnalib.AltiDRM;

import lk.belretra.vnrnd.dialogtv.BuildConfig;
import lk.belretra.vnrnd.dialogtv.MainActivity;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RemainingJobsTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = TestApp.start();
    }


    @Test
    public void launchRemoteUIOpensAVncOrAWebViewer() throws Exception {
        // Started activities are taken off the shadow's queue in order, so vnc and web are the two
        // intents in the order the calls made them.
        assertTrue("a valid action", TestApp.call("launchRemoteUI", "[\"VNC://settopbox.local:5900\"]").handled);
        Intent vnc = shadowOf(activity).getNextStartedActivity();
        TestApp.call("launchRemoteUI", "[\"http://settopbox.local/ui\"]");
        Intent web = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, vnc.getAction());
        assertEquals("application/x-vnc", vnc.getType());
        assertEquals("VNC://settopbox.local:5900", vnc.getDataString());
        assertEquals("text/html", web.getType());
    }

    @Test
    public void initDRMHandsTheDeviceIdAndAnswersTheRefusal() throws Exception {
        // The second argument differs from the device's id, and the checks below show that the
        // hardware id comes from ANDROID_ID instead. The answer expected is the string 16.
        TestApp.Callback callback = TestApp.call("initDRM", "[\"token\", \"another-id\", \"subscriber-7\", \"drm.local\", 8443, \"STB-100\"]");
        TestApp.waitFor(callback);

        assertEquals("16", callback.last());
        AltiDRM drm = AltiDRM.getInstance();
        assertEquals(TestApp.ANDROID_ID, drm.getHardwareID());
        assertEquals(activity.getFilesDir().getPath(), drm.getConfPath());
        assertEquals("subscriber-7", drm.getSubscribeID());
    }

    @Test
    public void finalizeDRMAnswersSuccess() throws Exception {
        TestApp.Callback callback = TestApp.call("finalizeDRM", "[]");
        TestApp.waitFor(callback);

        assertEquals(PluginResult.Status.OK.ordinal(), callback.results.get(0).getStatus());
    }

    @Test
    public void fbTrackingScreenLogsANamedScreenOnly() throws Exception {
        TestApp.Callback callback = TestApp.call("FBTrackingScreen", "[\"ChannelList\"]");
        // An empty screen name logs nothing, so the tag holds exactly one entry, the one ending in
        // the ChannelList event.
        TestApp.call("FBTrackingScreen", "[\"\"]");

        assertEquals(PluginResult.Status.OK.ordinal(), callback.results.get(0).getStatus());

        assertEquals(1, ShadowLog.getLogsForTag("AppEventsLogger").size());
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg.endsWith("event: ChannelList"));
    }

    @Test
    public void systemInfoReadsTheBuildConfig() {
        // SystemInfo builds its version from VERSION_NAME with BUILD_DATE in brackets, so the
        // build must have filled both placeholders, and the date must be eight digits.
        assertEquals("1.0.0 (" + BuildConfig.BUILD_DATE + ")", SystemInfo.getInstance().getAppVersion());
        assertTrue(BuildConfig.BUILD_DATE.matches("\\d{8}"));
        assertEquals("dialogtv", SystemInfo.getInstance().getTarget());
    }
}
