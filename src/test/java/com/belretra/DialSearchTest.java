/*
 * Tests the DIAL search actions with Robolectric against a SetTopBox on loopback.
 * dialcontroller_startSearch takes two numbers, and in these tests the second is the timeout in
 * milliseconds; it answers once, when that timeout ends, with a JSON array of the boxes it found.
 * The tests step the clock with TestApp.idle to check that nothing arrives early, that only a box
 * with the expected friendly name is reported, that a new search keeps its own timeout, and that
 * stopSearch leaves the callback unanswered.
 */
package com.belretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import settopbox.SetTopBox;

/** DIAL search against the stand-in box on this machine, where the address setting points it. */
@RunWith(RobolectricTestRunner.class)
public class DialSearchTest {

    private SetTopBox box;

    @Before
    public void start() {
        System.setProperty("dial.ssdp.address", "127.0.0.1");
        TestApp.start();
    }

    @After
    public void stopBox() {
        box.stop();
    }

    private void startBox(String friendlyName) throws Exception {
        // The null is the audio file: none here. The port and path are the same ones
        // PrivateAudioTest's start call uses.
        box = new SetTopBox("127.0.0.1", friendlyName, null, 18050, "/pa");
        box.start();
    }

    private static JSONArray search(TestApp.Callback callback) throws Exception {
        // The search's only result holds the array as a string message, which is parsed here.
        return new JSONArray(callback.results.get(0).getStrMessage());
    }

    @Test
    public void aSearchReturnsTheBoxWhenItTimesOut() throws Exception {
        startBox("Dialog TV");

        TestApp.Callback callback = TestApp.call("dialcontroller_startSearch", "[0, 1500]");
        // At 1000 ms the 1500 ms timeout has not passed, so there is no result yet. After the next
        // 1000 ms it has passed.
        TestApp.idle(1000);
        assertTrue("nothing is sent before the timeout", callback.results.isEmpty());
        TestApp.idle(1000);

        JSONArray boxes = search(callback);
        assertEquals(1, boxes.length());
        JSONObject found = boxes.getJSONObject(0);
        assertEquals("Dialog TV", found.getString("friendlyName"));
        assertEquals("127.0.0.1", found.getString("ipAddress"));
        // The port reported is the one the box's answer came from, its SSDP port, not the 18050 it
        // was built with.
        assertEquals(String.valueOf(SetTopBox.SSDP_PORT), found.getString("port"));
    }

    @Test
    public void aBoxWithAnotherNameIsLeftOut() throws Exception {
        startBox("Living Room");

        TestApp.Callback callback = TestApp.call("dialcontroller_startSearch", "[0, 1500]");
        TestApp.idle(2000);

        assertEquals(0, search(callback).length());
    }

    @Test
    public void aNewSearchEndsTheRunningOneAndKeepsItsOwnTimeout() throws Exception {
        startBox("Dialog TV");

        TestApp.call("dialcontroller_startSearch", "[0, 1500]");
        TestApp.idle(1000);
        // The second search starts 1000 ms into the first. 1500 ms later its own 3000 ms timeout
        // has not passed, so its callback must still be empty, and waitFor then runs until it
        // answers.
        TestApp.Callback callback = TestApp.call("dialcontroller_startSearch", "[0, 3000]");
        TestApp.idle(1500);
        assertTrue("the first search's timeout is gone", callback.results.isEmpty());
        TestApp.waitFor(callback);

        assertEquals(1, search(callback).length());
    }

    @Test
    public void stopSearchBeforeTheTimeoutSendsNothing() throws Exception {
        startBox("Dialog TV");

        TestApp.Callback callback = TestApp.call("dialcontroller_startSearch", "[0, 1500]");
        TestApp.idle(500);
        // Stopping at 500 ms and then idling past the 1500 ms mark shows that the timeout never
        // answers.
        TestApp.call("dialcontroller_stopSearch", "[]");
        TestApp.idle(1500);

        assertTrue(callback.results.isEmpty());
    }
}
