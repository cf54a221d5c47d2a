/*
 * Tests private audio end to end. The page registers three named listeners, calls startListener
 * and sets a device id, then calls start with the box's path, address and port. The plugin asks
 * Android to start PrivateAudioService with a URL, and the test starts that service through
 * Robolectric. The SetTopBox serves an AAC file of ADTS frames, and the last byte of each frame
 * body is read as its frame number, so the bytes reaching the AudioTrack show how far playback
 * got. Stopping goes through the stop action and the service's destroy.
 */
package com.belretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;

import com.belretra.cp.common.privateaudio.AudioPackets;
import com.belretra.cp.common.privateaudio.PrivateAudioService;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import lk.belretra.vnrnd.dialogtv.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import settopbox.SetTopBox;

/** Private audio from the stand-in box, with Robolectric's pass-through codec and AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class PrivateAudioTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private SetTopBox box;
    /**
     * Collects what the AudioTracks are given. It is added in start and removed in stopBox, so it
     * sees only this test's tracks.
     */
    private final AudioPackets.Played played = new AudioPackets.Played();
    private TestApp.Callback succeed;
    private TestApp.Callback stopped;
    private TestApp.Callback failed;

    @Before
    public void start() throws Exception {
        activity = TestApp.start();
        AudioPackets.passThroughAacDecoder();
        ShadowAudioTrack.addAudioDataListener(played);
        // Each setListener call keeps its own callback, which the event it names later answers.
        succeed = TestApp.call("setListener", "[\"onDecodingSucceed\"]");
        stopped = TestApp.call("setListener", "[\"onDecodingStopped\"]");
        failed = TestApp.call("setListener", "[\"onShowDecodingFailPopup\"]");
        TestApp.call("startListener", "[]");
        TestApp.call("setDeviceID", "[\"phone-1\"]");
    }

    @After
    public void stopBox() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(played);
        TestApp.call("stopListener", "[]");
        // This stops the box unconditionally, so every test must start one, even a test that plays
        // nothing.
        box.stop();
    }

    private void startBox(byte[] aac) throws Exception {
        String audio = null;
        if (aac != null) {
            File file = folder.newFile("audio.aac");
            Files.write(file.toPath(), aac);
            audio = file.getPath();
        }
        box = new SetTopBox("127.0.0.1", "Dialog TV", audio, 18050, "/pa");
        box.start();
    }

    /** Calls start as the page does, then does the host's part: it starts the requested service. */
    private ServiceController<PrivateAudioService> startAudio() throws Exception {
        TestApp.call("start", "[\"/pa\", \"127.0.0.1\", 18050]");
        Intent requested = shadowOf(activity).getNextStartedService();
        // The URL carries the device id set in start, followed by a monotonic value, which is not
        // checked.
        assertTrue(requested.getStringExtra(PrivateAudioService.KEY_URL).startsWith("http://127.0.0.1:18050/pa?deviceId=phone-1&monotonic="));
        // 0 and 1 are the start flags and the start id; the second start below uses id 2.
        return Robolectric.buildService(PrivateAudioService.class, requested).create().startCommand(0, 1);
    }


    /** Starts the box with numbered frames at 44.1 kHz, 23 ms each, whose bodies are 300 bytes. */
    private byte[][] startBoxWithFrames(int count) throws Exception {
        byte[][] frames = new byte[count][];
        for (int i = 0; i < frames.length; i++) {
            // Frame i carries number i + 1, so with 100 frames the numbers run from 1 to 100.
            frames[i] = AudioPackets.adtsFrame(4, i + 1, 300);
        }
        startBox(AudioPackets.join(frames));
        return frames;
    }

    @Test
    public void startPlaysTheBoxsAudioAndStopEndsIt() throws Exception {
        byte[][] frames = startBoxWithFrames(100);  // 2.3 s

        ServiceController<PrivateAudioService> service = startAudio();
        TestApp.waitFor(succeed);
        assertEquals(1, succeed.results.size());
        // the frames reach the AudioTrack up to the last one, or the one before it when the flush at
        // the end of media takes that from the codec
        for (int i = 0; i < 400 && lastPlayed() < frames.length - 1; i++) {
            TestApp.idle(25);
        }
        assertTrue(lastPlayed() >= frames.length - 1);
        // the delay that the app asks for holds the box's screen back, so most frames play in sync
        // with it, not skipped as late
        int playedFrames = played.bytes().length / 300;
        assertTrue(playedFrames + " of " + frames.length + " frames played", playedFrames >= frames.length / 2);

        TestApp.call("stop", "[]");
        service.destroy();
        TestApp.waitFor(stopped);
        assertEquals(1, stopped.results.size());
        // the service tells the page at once; the decoder's thread releases the track as it ends
        for (int i = 0; i < 100 && played.track().getState() != AudioTrack.STATE_UNINITIALIZED; i++) {
            TestApp.idle(20);
        }
        assertEquals("the track is released", AudioTrack.STATE_UNINITIALIZED, played.track().getState());
    }

    @Test
    public void aSecondStartStopsThePlayerBeforeIt() throws Exception {
        startBoxWithFrames(400);  // 9.3 s
        ServiceController<PrivateAudioService> service = startAudio();
        TestApp.waitFor(succeed);

        TestApp.call("start", "[\"/pa\", \"127.0.0.1\", 18050]");
        // The second start intent goes to the same service as start id 2. The stopped listener
        // must then report once, for the first player.
        service.startCommand(0, 2);
        TestApp.waitFor(stopped);

        assertEquals("the first player stopped", 1, stopped.results.size());
        service.destroy();
    }

    private int lastPlayed() {
        byte[] bytes = played.bytes();
        assertEquals("whole frame bodies", 0, bytes.length % 300);
        // Gives 0 before anything has played. Otherwise it gives the last body byte read unsigned,
        // from 0 to 255.
        return bytes.length == 0 ? 0 : bytes[bytes.length - 1] & 0xFF;
    }

    @Test
    public void aBoxWithoutAudioShowsTheDecodingFailPopup() throws Exception {
        // A box with no audio file makes decoding fail, which calls the fail listener.
        startBox(null);

        startAudio();
        TestApp.waitFor(failed);

        assertEquals(1, failed.results.size());
        // handled is execute's return value, so this shows that stopListener is still accepted
        // after the failure.
        assertTrue("a valid action", TestApp.call("stopListener", "[]").handled);
    }

    @Test
    public void isRunningAnswersFromTheRunningServices() throws Exception {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, PrivateAudioService.class);
        // The box is started only for stopBox. The answer comes from ActivityManager's running
        // services, not from the box.
        startBox(null);

        shadowOf(manager).setServices(Collections.singletonList(running));
        // The answer is "1" while PrivateAudioService is among the running services and "0" once
        // the list is empty, each time as a single result.
        assertEquals("1", TestApp.call("isRunning", "[]").results.get(0).getStrMessage());
        shadowOf(manager).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        TestApp.Callback notRunning = TestApp.call("isRunning", "[]");
        assertEquals("0", notRunning.results.get(0).getStrMessage());
        assertEquals(1, notRunning.results.size());
    }
}
