/*
 * Turns an alarm broadcast into a notification for a reserved program. The program name and start
 * time come from intent extras, and tapping the notification opens MainActivity and then dismisses
 * the notification.
 */
package com.belretra.cp.common.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belretra.BelretraPlugin;

import lk.belretra.vnrnd.dialogtv.MainActivity;
import lk.belretra.vnrnd.dialogtv.R;

/*
 * アラーム登録した時間に呼び出されるBroadcastReceiverを継承したクラス
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Static, so it carries over between receiver instances in the same process; it serves as both
     * the PendingIntent request code and the notification number.
     */
    private static int count = 0;
    private int NOTIFY_ME_ID = 1;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the com.belretra.Alarm action is handled; other broadcasts are ignored.
        if (BelretraPlugin.ALARM_INTENT_ACTION.equals(intent.getAction())) {
            final String name = intent.getStringExtra("name");
            // A missing start extra defaults to 0, which becomes the notification's timestamp.
            final long start = intent.getLongExtra("start", 0);
            final String msg = "Reserved program starts";

            Intent notifyIntent = new Intent(context, MainActivity.class);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Using count as the request code makes each PendingIntent differ from the previous
            // one; FLAG_ONE_SHOT lets it fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, count, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.mipmap.icon);
            builder.setWhen(start);
            builder.setTicker(name + " : " + msg);
            builder.setContentTitle(name);
            builder.setContentText(msg);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true); // タップで通知を消す設定
            // Android reads this as wait 200 ms, vibrate 200, pause 500, vibrate 300.
            long[] vibrate = {200, 200, 500, 300};
            builder.setVibrate(vibrate);
            // Post-increment: the first notification shows number 0 and the next shows 1.
            builder.setNumber(count++);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // NOTIFY_ME_ID is always 1, so each alarm replaces the previous notification instead
            // of adding another.
            nm.notify(NOTIFY_ME_ID, builder.build());
        }
    }
}
