/*
 * Drives the plug-in end to end under Robolectric in one test, playing both the game and Android,
 * and prints the results instead of asserting them. Opening the Unity activity comes first,
 * because the plug-in's static methods take no context. The test then registers, schedules three
 * alarms, fires only those already due, delivers one push and cancels. After each firing or
 * broadcast it calls VojPushPluginTest.runStartedServices, because the notifications are posted by
 * the services that the receivers start, and Robolectric only records started services without
 * running them.
 */
package pelrofen.twodesperados.com.vojpushpluginlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the game's part (opens the Unity activity and calls the plug-in's static
 * methods, as the game's scripts do) and Android's and the push service's part (fires the due
 * alarms, delivers a push, runs the services that the receiver starts). It asserts nothing and only
 * prints what comes out. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * All digits, so the stub register() accepts it and returns an id rather than an empty string.
     */
    private static final String PROJECT_NUMBER = "123456789012";
    /**
     * The sleep below waits this long so the two 1000 ms alarms become due, while the LATER_MS
     * alarm, an hour away, stays pending.
     */
    private static final long DUE_MS = 1000;
    private static final long LATER_MS = 3600000;
    private static final String PUSH_TITLE = "Energy";
    private static final String PUSH_MESSAGE = "Your energy is full";

    private Activity activity;
    private ShadowAlarmManager alarms;

    @Test
    public void playTheGamesPart() throws Exception {
        // setup() runs onCreate, which sets UnityPlayer.currentActivity, so the static plug-in
        // calls below have an activity to work with.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        System.out.println("Registration id: " + VojPushGCMWrapper.RegisterForGCM(PROJECT_NUMBER));

        String bundle = activity.getPackageName();
        LocalNotification.SetLocalNotification(5, DUE_MS, "Lives", "Your lives are full", "Main",
                bundle);
        // The fifth argument 2 asks for an exact alarm allowed while idle, as
        // exactWhileChoosesTheAlarmType checks; this receiver's reminders post under notification
        // id 1, not 3.
        GCMBroadcastReceiver.SetLocalNotification(3, DUE_MS, "Chest", "Your chest is open", 2,
                "Main");
        LocalNotification.SetLocalNotification(9, LATER_MS, "Gold", "Your mine is full", "Main",
                bundle);
        printAlarms();

        // Real time is needed because trigger times are compared with System.currentTimeMillis().
        Thread.sleep(DUE_MS);
        // The list is copied so the loop still works if firing an alarm changes the shadow's
        // scheduled list.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            // After the sleep, the id 5 and id 3 alarms pass this check, and id 9, about 3600000
            // ms away, is left pending.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
        VojPushPluginTest.runStartedServices(activity);
        printNotifications("After the due alarms");

        // A push also posts under notification id 1, so it is expected to replace the chest
        // reminder rather than add a third notification.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", PUSH_TITLE).putExtra("message", PUSH_MESSAGE));
        VojPushPluginTest.runStartedServices(activity);
        printNotifications("After a push");
        printAlarms();

        // This drops the one alarm still pending, and CancelAll then clears the shown
        // notifications, as cancelAllAndCancelLocalNotificationsClearTheScreen checks.
        LocalNotification.CancelNotification(9);
        LocalNotification.CancelAll();
        printAlarms();
        printNotifications("After the cancels");
    }

    private void printAlarms() {
        List<String> pending = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The alarm's PendingIntent keeps the intent that was scheduled, and its "id" and
            // "title" extras label the alarm; a missing id prints as 0.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            pending.add("id " + intent.getIntExtra("id", 0) + " '" + intent.getStringExtra("title")
                    + "' in " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) + " ms");
        }
        System.out.println("Pending alarms: " + pending);
    }

    private void printNotifications(String when) {
        List<String> shown = new ArrayList<>();
        for (StatusBarNotification posted : ((NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            // Title and text come from the notification's extras, through the test class's
            // helpers.
            shown.add("id " + posted.getId() + " '"
                    + VojPushPluginTest.title(posted.getNotification()) + "': "
                    + VojPushPluginTest.text(posted.getNotification()));
        }
        System.out.println(when + ", notifications: " + shown);
    }
}
