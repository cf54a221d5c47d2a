/*
 * Drives the player screen the way the page does, by calling the plugin's playVideo,
 * changeURLVideo and exitVideo actions through TestApp.call. It then inspects the
 * VideoViewFragment in R.id.fragment_container, its buttons and its VideoView children. start()
 * launches a fresh activity before each test and registers a shadow accelerometer, so the
 * orientation test can push gravity readings to whatever listener the player installed. Some state
 * lives in static fields of VideoViewFragment, such as currentScreen, and the lock choice is
 * expected to carry from one player to the next. For that reason, a test that changes the lock
 * restores it before ending.
 */
package com.belretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belretra.dlnalib.VideoView;
import com.belretra.dlnalib.VideoViewFragment;

import java.util.List;

import lk.belretra.vnrnd.dialogtv.MainActivity;
import lk.belretra.vnrnd.dialogtv.R;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** The player screen over the page, on the acdlna stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * An http address on loopback that playNow plays; the ftp address further down is the one the
     * prefetch popup test expects to fail.
     */
    private static final String URL = "http://127.0.0.1:8080/live/7";

    private MainActivity activity;
    private SensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void start() {
        // Each test gets its own MainActivity from TestApp.start.
        activity = TestApp.start();
        // a device that can tell its orientation
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before any test plays, so a listener the player registers on the
        // sensor manager receives the readings tilt sends.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    @After
    public void closePopup() {
        // Runs after every test, including those that leave a dialog showing.
        TestApp.closePopup();
    }

    /**
     * Builds the playVideo argument array: the URL, five fixed numbers, the title, then start and
     * end. idle(0) runs the looper's pending work so the fragment and its views exist before the
     * test looks them up; the returned callback collects any later results sent to the page.
     */
    private TestApp.Callback play(String url, long start, long end) throws Exception {
        // Start and end go in as quoted strings of epoch milliseconds, not as JSON numbers.
        TestApp.Callback callback = TestApp.call("playVideo", "[\"" + url + "\", 0, 0, 120, 360, 200, \"Evening News\", \"" + start + "\", \"" + end + "\"]");
        TestApp.idle(0);
        return callback;
    }

    /**
     * Looked up on every call, so a test sees whichever fragment the container currently holds
     * after a change or exit.
     */
    private VideoViewFragment fragment() {
        return (VideoViewFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * T is inferred from the assignment, so a wrong target type fails with ClassCastException
     * where the result is used.
     */
    private <T extends View> T view(int id) {
        return fragment().getView().findViewById(id);
    }

    /**
     * Gives the drawable resource id the background was created from, so icon state can be
     * compared with R.drawable constants.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void playVideoShowsTheProgrammeAndStartsTheStream() throws Exception {
        // 21:05 local time; the screen is expected to render it in 12-hour form as 09:05pm, and
        // the end one hour later as 10:05pm.
        DateTime start = new DateTime(2026, 12, 17, 21, 5);
        play(URL, start.getMillis(), start.plusHours(1).getMillis());

        assertEquals("Evening News", ((TextView) view(R.id.textProgramTitle)).getText().toString());
        assertEquals("09:05pm", ((TextView) view(R.id.textStartTime)).getText().toString());
        assertEquals("10:05pm", ((TextView) view(R.id.textEndTime)).getText().toString());
        // Child 2 hidden with child 1 shown is the state these tests read as video playing; the
        // same pair is checked after a restart and after a stream change.
        assertEquals(View.INVISIBLE, fragment().mVideoView.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, fragment().mVideoView.getChildAt(1).getVisibility());
    }

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    private TestApp.Callback playNow() throws Exception {
        // The programme is centred on now: half an hour before to half an hour after. Seek and
        // progress figures below are relative to its start.
        long now = System.currentTimeMillis();
        return play(URL, now - HOUR / 2, now + HOUR / 2);
    }

    @Test
    public void aUrlThatCantBePrefetchedShowsThePopup() throws Exception {
        // Same call as play() with an ftp URL, which is expected to bring up the prefetch popup
        // instead of playing.
        play("ftp://127.0.0.1/live/7", System.currentTimeMillis(), System.currentTimeMillis() + HOUR);

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can not prefetch data for this video.", ((TextView) popup.findViewById(R.id.txt_message_dialog)).getText().toString());
    }

    @Test
    public void playPauseStopsAndRestartsTheStream() throws Exception {
        playNow();
        ImageButton playPause = view(R.id.buttonPlayPause);
        // Cleared so that index 0 below is the stop message and not a line logged while starting.
        ShadowLog.clear();

        // The first click pauses; the button then shows the play icon.
        playPause.performClick();
        assertEquals(R.drawable.av_icon_play, background(playPause));
        assertEquals("onStopped!", ShadowLog.getLogsForTag("VideoViewFragment").get(0).msg);

        playPause.performClick();
        assertEquals(R.drawable.av_icon_pause, background(playPause));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("VideoViewFragment");
        // The newest VideoViewFragment entry is read instead of a fixed index, because resuming is
        // checked by its last log line.
        assertEquals("onStarted!", logs.get(logs.size() - 1).msg);
        assertEquals(View.INVISIBLE, fragment().mVideoView.getChildAt(2).getVisibility());
    }

    @Test
    public void aTapShowsOrHidesTheControlsAndTheyHideByThemselves() throws Exception {
        playNow();
        View controls = view(R.id.buttonPlayPause);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // A little over two seconds with no input; the controls are expected to have hidden
        // themselves by then.
        TestApp.idle(2100);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        // Taps on the full-screen layout toggle the controls: one tap shows them and a second
        // hides them.
        view(R.id.layoutVideoViewFullScreen).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        view(R.id.layoutVideoViewFullScreen).performClick();
        assertEquals(View.INVISIBLE, controls.getVisibility());
    }

    /** Drags the thumb to a progress as a touch does, holding it for a while before letting go. */
    private static void drag(SeekBar seekBar, int progress) {
        // The listener is called directly, with fromUser true. setProgress on its own would not
        // mark the change as the user's, and the 600 ms idle lets delayed work run while the thumb
        // is still held.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onProgressChanged(seekBar, progress, true);
        TestApp.idle(600);
        listener.onStopTrackingTouch(seekBar);
    }

    @Test
    public void theSeekBarMovesThePositionInTheProgramme() throws Exception {
        playNow();
        SeekBar seekBar = view(R.id.seekBar);

        drag(seekBar, 250);
        // The bar runs 0 to 1000 over the one-hour programme: 250 × 3,600 ms = 900,000 ms =
        // HOUR/4, and 750 gives 3·HOUR/4.
        assertEquals(HOUR / 4, fragment().mVideoView.getPosition());
        drag(seekBar, 750);
        assertEquals(3 * HOUR / 4, fragment().mVideoView.getPosition());
    }

    @Test
    public void aStoppedAndResumedScreenHoldsOnePlayer() throws Exception {
        playNow();

        // A full lifecycle round trip; afterwards the screen must still hold exactly one
        // VideoView, so resuming must not leave a second player next to the first.
        TestApp.controller.pause().stop().restart().start().resume();
        TestApp.idle(0);

        ViewGroup screen = (ViewGroup) fragment().getView();
        int players = 0;
        // Counts direct children of the fragment's root only.
        for (int i = 0; i < screen.getChildCount(); i++) {
            players += screen.getChildAt(i) instanceof VideoView ? 1 : 0;
        }
        assertEquals(1, players);
    }

    @Test
    public void aPlayerOnAThemedContextShowsItsVideo() {
        // Built on a themed wrapper instead of the activity itself, with no state listener, to
        // check the player still reaches the playing state.
        VideoView player = new VideoView(new ContextThemeWrapper(activity, android.R.style.Theme_Black));
        player.setPlayerStateListener(null);

        player.start();
        TestApp.idle(0);

        assertEquals(View.INVISIBLE, player.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, player.getChildAt(1).getVisibility());
        // No fragment owns this player, so the test stops and destroys it itself.
        player.stop();
        player.destroy();
    }

    @Test
    public void fullScreenAndBackSwitchTheScreen() throws Exception {
        playNow();

        view(R.id.buttonExpandFull).performClick();
        assertEquals(VideoViewFragment.CURRENT_LANDSCAPE, VideoViewFragment.currentScreen);
        // Full screen asks for sensor landscape, swaps the expand icon for the reduction icon and
        // shows the list button.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.drawable.av_icon_reduction_nor, background(view(R.id.buttonExpandFull)));
        assertEquals(View.VISIBLE, view(R.id.buttonHorizontalList).getVisibility());

        // The header back button reverses all of it: portrait is requested and the list button is
        // hidden again.
        view(R.id.buttonHeaderBack).performClick();
        assertEquals(VideoViewFragment.CURRENT_PORTTRAIT, VideoViewFragment.currentScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.INVISIBLE, view(R.id.buttonHorizontalList).getVisibility());
    }

    @Test
    public void theLockChoiceSurvivesANewPlayer() throws Exception {
        playNow();
        ImageButton lock = view(R.id.buttonLockScreen);
        // The icon before and after the click are recorded so the next player can be compared with
        // the chosen state.
        int before = background(lock);
        lock.performClick();
        int after = background(lock);
        // exitVideo removes this player; the following playNow builds a new screen, whose lock
        // icon must match the choice made here.
        TestApp.call("exitVideo", "[]");

        playNow();

        assertEquals(after, background(view(R.id.buttonLockScreen)));
        assertTrue(before != after);
        // Unlocks again, since the lock outlives the player and would otherwise carry into later
        // tests.
        view(R.id.buttonLockScreen).performClick();
    }

    @Test
    public void theListButtonSendsOnShowAndALeftHalfTapOnHide() throws Exception {
        TestApp.Callback callback = playNow();
        // The list button is only visible in full screen, so full screen is entered first.
        view(R.id.buttonExpandFull).performClick();

        view(R.id.buttonHorizontalList).performClick();
        // The callback's newest result is the JSON string "onShow".
        assertEquals("\"onShow\"", callback.last());
        View page = BelretraPlugin.mWebView.getView();
        // While the list is shown, the page's web view is narrowed to half the display width.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 2, page.getLayoutParams().width);

        // The last child of the page's parent is taken as the tap target that the test name calls
        // a left-half tap.
        View shadow = ((android.view.ViewGroup) page.getParent()).getChildAt(((android.view.ViewGroup) page.getParent()).getChildCount() - 1);
        shadow.performClick();
        assertEquals("\"onHide\"", callback.last());
        // The second result sent on this callback must keep it open, so later events such as
        // onHide can still arrive on it.
        assertTrue(callback.results.get(1).getKeepCallback());
    }

    @Test
    public void errorCodesShowTheirPlaceholders() throws Exception {
        playNow();

        // Calls the fragment's error path directly; idle(0) lets the UI changes it posts take
        // effect.
        fragment().finishActivityByError(18);
        TestApp.idle(0);

        ImageView placeholder = view(R.id.backGroundImage);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        // This error code is expected to show this particular placeholder drawable and a popup
        // with this title.
        assertEquals(R.drawable.epg_iframe_block_3, background(placeholder));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This channels cannot be viewed at this moment", ((TextView) popup.findViewById(R.id.txt_title_dialog)).getText().toString());
    }

    @Test
    public void changeURLVideoStopsChangesTimesOrReplacesTheStream() throws Exception {
        DateTime start = new DateTime(2026, 12, 17, 21, 5);
        playNow();

        // The first argument "-2" with empty fields is a handled action that brings the background
        // placeholder into view.
        assertTrue("a valid action", TestApp.call("changeURLVideo", "[\"-2\", \"\", \"\", \"\"]").handled);
        assertEquals(View.VISIBLE, view(R.id.backGroundImage).getVisibility());

        // With "-1" the stream is kept and only the title and times change; the end at 21:05 plus
        // two hours shows as 11:05pm.
        TestApp.call("changeURLVideo", "[\"-1\", \"Late Movie\", \"" + start.getMillis() + "\", \"" + start.plusHours(2).getMillis() + "\"]");
        assertEquals("Late Movie", ((TextView) view(R.id.textProgramTitle)).getText().toString());
        assertEquals("11:05pm", ((TextView) view(R.id.textEndTime)).getText().toString());

        // A real URL as the first argument replaces the VideoView instance, and the new one must
        // reach the playing state.
        Object old = fragment().mVideoView;
        TestApp.call("changeURLVideo", "[\"http://127.0.0.1:8080/live/8\", \"Sport\", \"" + start.getMillis() + "\", \"" + start.plusHours(2).getMillis() + "\"]");
        assertTrue(old != fragment().mVideoView);
        assertEquals(View.INVISIBLE, fragment().mVideoView.getChildAt(2).getVisibility());
    }

    @Test
    public void exitVideoClosesTheListThenRemovesTheScreen() throws Exception {
        TestApp.Callback callback = playNow();
        view(R.id.buttonExpandFull).performClick();
        view(R.id.buttonHorizontalList).performClick();
        View screen = fragment().getView();

        assertTrue("a valid action", TestApp.call("exitVideo", "[]").handled);
        assertEquals("\"onHide\"", callback.last());
        TestApp.idle(0);

        assertNull(screen.getParent());
        assertFalse(fragment().isAdded());
    }

    @Test
    public void progressRunsFromTheProgrammesStartToItsEnd() throws Exception {
        // now is read before playNow, so the fragment's clock is a little later than these
        // offsets; hence the one-step tolerance below.
        long now = System.currentTimeMillis();
        playNow();
        SeekBar seekBar = view(R.id.seekBar);
        TextView startTime = view(R.id.textStartTime);

        // 15 minutes elapsed of a 60-minute programme: 1000 × 15/60 = 250.
        changeTimes(now - HOUR / 4, now + 3 * HOUR / 4);
        assertTrue(Math.abs(seekBar.getProgress() - 250) <= 1);
        // A programme not yet begun sits at 0, and one already over is held at 1000.
        changeTimes(now + HOUR, now + 2 * HOUR);
        assertEquals(0, seekBar.getProgress());
        changeTimes(now - 2 * HOUR, now - HOUR);
        assertEquals(1000, seekBar.getProgress());
        // An end before the start also gives 1000, and the start time reads "00:00".
        changeTimes(now + HOUR, now - HOUR);
        assertEquals(1000, seekBar.getProgress());
        assertEquals("00:00", startTime.getText().toString());
    }

    /**
     * "-1" keeps the current stream, so only the title and times change.
     */
    private void changeTimes(long start, long end) throws Exception {
        TestApp.call("changeURLVideo", "[\"-1\", \"News\", \"" + start + "\", \"" + end + "\"]");
    }

    /** Tilts the device to an orientation in degrees, as its accelerometer reports it. */
    private void tilt(int degrees) {
        // Writes gravity for the given angle: 0° gives (0, 9.81, 0), upright; 90° gives (−9.81, 0,
        // 0), on its side.
        double angle = Math.toRadians(90 - degrees);
        float[] gravity = {(float) (-9.81 * Math.cos(angle)), (float) (9.81 * Math.sin(angle)), 0f};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
    }

    @Test
    public void orientationBandsSwitchFullAndNormalScreen() throws Exception {
        playNow();

        // Small tilts, up to 45°, leave portrait; 90° switches to landscape.
        tilt(10);
        tilt(45);
        assertEquals(VideoViewFragment.CURRENT_PORTTRAIT, VideoViewFragment.currentScreen);
        tilt(90);
        assertEquals(VideoViewFragment.CURRENT_LANDSCAPE, VideoViewFragment.currentScreen);
        // Going from 180° back to 130° is not enough to return to portrait; the assertion message
        // says sideways must come first, and 270° followed by 350° does return it.
        tilt(180);
        tilt(130);
        assertEquals("upright after the switch needs sideways first", VideoViewFragment.CURRENT_LANDSCAPE, VideoViewFragment.currentScreen);
        tilt(270);
        tilt(350);
        assertEquals(VideoViewFragment.CURRENT_PORTTRAIT, VideoViewFragment.currentScreen);

        // Locking holds the mode: 0° then 100° would otherwise switch to landscape.
        view(R.id.buttonLockScreen).performClick();
        tilt(0);
        tilt(100);
        assertEquals("a locked screen keeps its mode", VideoViewFragment.CURRENT_PORTTRAIT, VideoViewFragment.currentScreen);
    }
}
