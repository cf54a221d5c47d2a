/*
 * Tests the alarm actions with Robolectric. setAlarmProgram schedules an AlarmManager alarm and
 * answers with its id, stopAlarmProgram cancels one alarm by that id, and a fired alarm makes
 * AlarmReceiver post a notification. Each test starts the app afresh through TestApp and reads the
 * scheduled alarms and posted notifications from Robolectric's shadows.
 */
package com.belretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belretra.cp.common.alarm.AlarmReceiver;

import java.util.List;

import lk.belretra.vnrnd.dialogtv.MainActivity;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private MainActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void start() {
        activity = TestApp.start();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void anAlarmGivesTheProgrammesNotificationThatOpensTheApp() throws Exception {
        // The page passes a start time in milliseconds and a programme name, and the id is the
        // message of the last result. Ids from successive calls go up by one, so the second is
        // first + 1.
        int first = Integer.parseInt(TestApp.call("setAlarmProgram", "[1700000000000, \"News\"]").last());
        int second = Integer.parseInt(TestApp.call("setAlarmProgram", "[1700000600000, \"Sport\"]").last());
        assertEquals(first + 1, second);

        // Firing the first scheduled alarm, the News one, and then idling the main looper lets the
        // receiver run and post its notification before it is read.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        TestApp.idle(0);

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("News : Reserved program starts", notification.tickerText.toString());
        assertEquals("News", shadowOf(notification).getContentTitle().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void stopAlarmProgramTakesBackOnlyThatAlarm() throws Exception {
        int first = Integer.parseInt(TestApp.call("setAlarmProgram", "[1700000000000, \"News\"]").last());
        TestApp.call("setAlarmProgram", "[1700000600000, \"Sport\"]");

        // The id from the first call, put back into a JSON array, names the one alarm to cancel.
        TestApp.Callback stop = TestApp.call("stopAlarmProgram", "[" + first + "]");

        assertEquals(PluginResult.Status.OK.ordinal(), stop.results.get(0).getStatus());
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        // The alarm that is left still carries the second programme's name as the name extra of
        // its PendingIntent.
        assertEquals("Sport", shadowOf(left.get(0).operation).getSavedIntent().getStringExtra("name"));
    }

    @Test
    public void theReceiverIgnoresOtherActions() {
        // This intent carries a name extra but not the alarm's action, so the receiver must skip
        // it; the check finds no notification under id 1.
        Intent other = new Intent("com.belretra.Other").putExtra("name", "News");

        new AlarmReceiver().onReceive(activity, other);

        assertNull(shadowOf(notifications).getNotification(1));
    }
}
