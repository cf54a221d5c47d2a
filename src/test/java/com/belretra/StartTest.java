/*
 * Checks the app's start. After TestApp.start, the plugin that config.xml loads on start is
 * present, and getUUID answers OK with the device's Android id as a quoted JSON string.
 */
package com.belretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsWithThePluginAndAnswersTheDeviceId() throws Exception {
        TestApp.start();
        assertNotNull("config.xml's onload plugin is initialised", TestApp.plugin());

        TestApp.Callback callback = TestApp.call("getUUID", "[]");

        assertTrue(callback.handled);
        assertEquals(PluginResult.Status.OK.ordinal(), callback.results.get(0).getStatus());
        assertEquals("\"" + TestApp.ANDROID_ID + "\"", callback.last());
    }
}
