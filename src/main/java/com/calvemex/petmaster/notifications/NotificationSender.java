/*
 * Turns game requests into one-shot AlarmManager alarms whose broadcasts come back to onReceive,
 * which posts the notification with a tap intent into GameActivity. Both schedule overloads end in
 * scheduleAt, which reads the pending count persisted in PersistentData, uses it as the request
 * code and then increments it. cancelNotifications walks the same range of request codes and
 * resets the count to zero, so that count is the state that scheduling and cancelling share.
 * Scheduling and cancelling need the context constructor; onReceive uses only the context the
 * system passes in.
 */
package com.calvemex.petmaster.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.calvemex.petmaster.android.GameActivity;
import com.calvemex.petmaster.tools.PersistentData;
import com.dallario.resources.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Schedules local notifications with AlarmManager, and, registered in the manifest, receives the
 * alarms and posts them. Each alarm takes the pending notification count as its request code, so
 * cancelNotifications can find every alarm scheduled since the last cancel.
 */
public class NotificationSender extends BroadcastReceiver {

    /**
     * Parsed in the device's default time zone with 24-hour hours, so "2030-01-02 03:04:05" means
     * 03:04:05 local time.
     */
    public static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Read only on Android O and later, where a notification must name a channel.
     */
    private static final String CHANNEL_ID = "com.dallario.apps.petmaster.local.notifications";
    /**
     * These two extras keys, together with GameActivity's key, carry the data from scheduleAt to
     * onReceive inside the alarm's intent.
     */
    private static final String KEY_MESSAGE = "com.dallario.apps.petmaster.key.notification.message";
    private static final String KEY_NOTIFICATION_ID = "com.dallario.apps.petmaster.key.notification.id";

    /**
     * Set only by the one-argument constructor; onReceive never reads it.
     */
    private Context mContext;

    /**
     * Used by the system to deliver the alarms.
     */
    public NotificationSender() {
    }

    public NotificationSender(Context context) {
        mContext = context;
    }

    /**
     * Schedules the notification at the wall-clock time given as yyyy-MM-dd HH:mm:ss in the device's
     * time zone. A time that does not parse schedules nothing.
     */
    public void schedule(String timeFormatted, int notificationId) {
        try {
            // Locale.US keeps the digit and separator parsing the same whatever the device locale
            // is.
            long time = new SimpleDateFormat(TIME_PATTERN, Locale.US).parse(timeFormatted).getTime();
            // This overload carries no message, so the posted notification has no content text,
            // and its push data is the empty string.
            scheduleAt(time, null, notificationId, "");
        } catch (ParseException e) {
            Log.e("Unity", "Notification not scheduled, bad time: " + timeFormatted, e);
        }
    }

    public void schedule(String message, int notificationId, String pushData, int delay) {
        // The delay is in seconds, and the 1000L multiplies in long so a large delay cannot
        // overflow int; for example, a delay of 60 fires at now + 60000 ms.
        scheduleAt(System.currentTimeMillis() + delay * 1000L, message, notificationId, pushData);
    }

    public void cancelNotifications() {
        PersistentData data = PersistentData.from(mContext);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        int count = data.getPendingNotifications();
        // Request codes run from 0 to count - 1, the same values that scheduleAt handed out since
        // the last reset.
        for (int requestCode = 0; requestCode < count; requestCode++) {
            // Intent matching ignores extras, so a bare intent for this receiver with the same
            // request code finds the alarm; FLAG_NO_CREATE returns null instead of creating a new
            // PendingIntent when none exists.
            PendingIntent alarm = PendingIntent.getBroadcast(mContext, requestCode,
                    new Intent(mContext, NotificationSender.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (alarm != null) {
                alarmManager.cancel(alarm);
                // Also cancels the PendingIntent itself, so a later FLAG_NO_CREATE lookup no
                // longer finds it.
                alarm.cancel();
            }
        }
        // Restarts request codes at 0 for the next scheduleAt.
        data.setPendingNotificationCount(0);
    }

    private void scheduleAt(long time, String message, int notificationId, String pushData) {
        PersistentData data = PersistentData.from(mContext);
        // A fresh request code per alarm keeps the PendingIntents distinct; reusing a code with
        // FLAG_UPDATE_CURRENT would replace the earlier alarm's extras and its alarm.
        int requestCode = data.getPendingNotifications();

        Intent intent = new Intent(mContext, NotificationSender.class);
        intent.putExtra(KEY_MESSAGE, message);
        intent.putExtra(KEY_NOTIFICATION_ID, notificationId);
        intent.putExtra(GameActivity.KEY_STARTED_FROM_LOCAL_NOTIFICATION, pushData);
        PendingIntent alarm = PendingIntent.getBroadcast(mContext, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; a time already in the
        // past fires at once.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarm);
        // Increments only after the alarm is set, so the count covers exactly the alarms that
        // cancelNotifications must look up.
        data.setPendingNotificationCount(requestCode + 1);
    }

    /**
     * The alarm fired: posts the notification. Tapping it opens GameActivity as started from a
     * local notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id falls back to 0.
        int notificationId = intent.getIntExtra(KEY_NOTIFICATION_ID, 0);

        Intent gameIntent = new Intent(context, GameActivity.class);
        // The receiver's context is not an activity, so starting GameActivity from it needs a new
        // task.
        gameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        gameIntent.putExtra(GameActivity.KEY_STARTED_FROM_LOCAL_NOTIFICATION,
                intent.getStringExtra(GameActivity.KEY_STARTED_FROM_LOCAL_NOTIFICATION));
        // Using notificationId as the request code gives each notification id its own tap intent;
        // a repeat id refreshes that intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, gameIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a second one, so calling this on
            // every alarm is harmless.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.lollipop_app_icon)
                .setContentText(intent.getStringExtra(KEY_MESSAGE))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Posting again with an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, builder.build());
    }
}
