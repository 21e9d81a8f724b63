/*
 * Robolectric tests that run the local notification path end to end through GameActivity's bridge
 * methods. Each test schedules through the activity, fires the alarm from the shadow AlarmManager,
 * reads the posted notification from the shadow NotificationManager, and taps it, feeding the
 * started intent back into the same activity controller. Cancelling, clearing and the system
 * notification setting are checked against the same shadows, and shared singletons are reset after
 * each test.
 */
package com.calvemex.petmaster.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calvemex.petmaster.android.GameActivity;
import com.calvemex.petmaster.tools.PersistentData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationSenderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the alarm service: it records scheduled alarms without firing them on its own.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @Before
    public void startGame() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
        game = GameActivity.instance;
    }

    @After
    public void resetSingletons() {
        PersistentData.from(app).close();
        GameActivity.instance = null;
    }

    /**
     * Allows 1000 ms of slack because delayed alarms are computed from the current time once at
     * scheduling and again here; sending the alarm's PendingIntent queues the broadcast, and
     * idling the main looper lets onReceive post the notification.
     */
    private Notification fireNextAlarm(long expectedTime) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(expectedTime, alarm.triggerAtTime, 1000);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shown.getAllNotifications().get(0);
    }

    /**
     * Checks that the tap targets GameActivity, then delivers the intent to the running activity
     * as onNewIntent would.
     */
    private void tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
        controller.newIntent(opened);
    }

    @Test
    public void showsTheNotificationAtTheGivenTime() throws Exception {
        game.scheduleNotification("2030-01-02 03:04:05", 5);
        // GregorianCalendar months start at 0, so 0 is January; it uses the default time zone, as
        // the scheduling parser does.
        Notification notification = fireNextAlarm(new GregorianCalendar(2030, 0, 2, 3, 4, 5).getTimeInMillis());
        assertSame(notification, shown.getNotification(5));
        tap(notification);
        assertTrue(game.IsStartedFromLocalNotification());
    }

    @Test
    public void showsTheMessageAfterTheDelayAndOpensTheGameWithItsData() throws Exception {
        game.scheduleNotification("Your pet is hungry", 7, "feed", 60);
        // A delay of 60 seconds gives 60000 ms after now.
        Notification notification = fireNextAlarm(System.currentTimeMillis() + 60000);
        assertSame(notification, shown.getNotification(7));
        // The scheduled message becomes the notification's content text.
        assertEquals("Your pet is hungry", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(com.dallario.resources.R.drawable.lollipop_app_icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        tap(notification);
        assertTrue(game.IsStartedFromLocalNotification());
        assertEquals("feed", game.GetLocalNotificationMessage());
    }

    @Test
    public void aTimeThatDoesNotParseSchedulesNothing() {
        // The text does not fit the yyyy-MM-dd HH:mm:ss pattern, so no alarm is set.
        game.scheduleNotification("tomorrow at noon", 5);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelsEveryScheduledAlarm() {
        game.scheduleNotification("first", 1, "a", 60);
        // The two calls take request codes 0 and 1, so cancelling must walk both.
        game.scheduleNotification("2030-01-02 03:04:05", 2);
        assertEquals(2, alarms.getScheduledAlarms().size());
        game.cancelLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void clearsShownNotifications() throws Exception {
        // A delay of 0 makes the alarm due at once.
        game.scheduleNotification("first", 1, "a", 0);
        fireNextAlarm(System.currentTimeMillis());
        game.clearAllOurNotifications();
        assertEquals(0, shown.size());
    }

    @Test
    public void followsTheSystemNotificationSetting() {
        // The shadow's switch stands for the user's system-level setting for the app.
        shown.setNotificationsEnabled(false);
        assertFalse(game.areNotificationsEnabled());
        shown.setNotificationsEnabled(true);
        assertTrue(game.areNotificationsEnabled());
    }
}
