/*
 * Checks the plug-in under Robolectric by acting as the game and as Android, then reading the
 * shadow alarm and notification managers. Before each test a fresh UnityPlayerActivity is opened,
 * so the stub makes it the current activity that the plug-in's static calls use. Alarms and
 * broadcasts reach the plug-in's notification code only after runStartedServices has idled the
 * main looper and run each GCMIntentService that was started, so fireAlarms and deliver both end
 * with it. Pushes and GCMBroadcastReceiver reminders share notification id 1, while
 * LocalNotification posts under the id it is given.
 */
package pelrofen.twodesperados.com.vojpushpluginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VojPushPluginTest {
    /**
     * Action of a push broadcast; push() and UnityHostExample build their intents with it.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void openGame() {
        // A new activity for every test overwrites the static currentActivity that the previous
        // test left behind.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf(
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Sends each pending alarm's broadcast, as Android does when the alarm is due. */
    private void fireAlarms() throws Exception {
        // Every scheduled alarm is sent whatever its trigger time, so no test has to wait; send()
        // can throw CanceledException, hence throws Exception.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarm.operation.send();
        }
        runStartedServices(activity);
    }

    private void deliver(Intent intent) {
        activity.sendBroadcast(intent);
        runStartedServices(activity);
    }

    /** Delivers the pending broadcasts and runs each service that a receiver started. */
    static void runStartedServices(Activity activity) {
        // Idling hands the queued broadcasts to the receiver, which is what starts the services;
        // polling before this would find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // empty, and it also runs services started while earlier ones ran.
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            // Every started intent is handed to GCMIntentService whatever its component, and
            // onHandleIntent runs directly on the test thread, since Robolectric does not start an
            // IntentService worker.
            Robolectric.buildService(GCMIntentService.class, started).create().get()
                    .onHandleIntent(started);
        }
    }

    /**
     * The key chooses which extra carries the text; the tests use "message", and "default" when a
     * push has no title.
     */
    private static Intent push(String key, String message) {
        return new Intent(RECEIVE).putExtra(key, message);
    }

    static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void registerForGcmReturnsTheIdThatThePushServiceGives() throws Exception {
        // The stub derives the id from the package and the sender, so the second register call in
        // the assertion returns the same value.
        String regId = VojPushGCMWrapper.RegisterForGCM("123456789012");

        assertEquals(GoogleCloudMessaging.getInstance(activity).register("123456789012"), regId);
        assertFalse(regId.isEmpty());
    }

    @Test
    public void registerForGcmReturnsEmptyForNoProjectNumberOrARefusal() {
        // A null number and a number that is not all digits both give an empty string; the stub
        // throws INVALID_SENDER for "my-project".
        assertEquals("", VojPushGCMWrapper.RegisterForGCM(null));
        assertEquals("", VojPushGCMWrapper.RegisterForGCM("my-project"));
    }

    @Test
    public void arrivingPushIsShownAndTheWakeLockReleased() {
        deliver(push("message", "Your energy is full").putExtra("title", "Energy"));

        Notification shown = notifications.getNotification(1);
        assertEquals("Energy", title(shown));
        assertEquals("Your energy is full", text(shown));
        assertNotEquals(0, shown.getSmallIcon().getResId());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The latest wake lock must end up released once the push has been handled.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void newerPushReplacesTheOldOneAndFallsBackToDefaultTextAndAppTitle() {
        deliver(push("message", "First").putExtra("title", "Energy"));
        // This push has neither a "message" nor a "title" extra, so the test expects the "default"
        // text with the app title, posted under id 1 so that it replaces the first push.
        deliver(push("default", "Come back to the quest"));

        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(1);
        assertEquals("Come back to the quest", text(shown));
        assertEquals(Utils.getAppTitle(activity), title(shown));

        // The one-argument overload also falls back to the app title.
        Utils.showNotification(activity, "Come back to the quest");
        assertEquals(Utils.getAppTitle(activity), title(notifications.getNotification(1)));
    }

    @Test
    public void wakeLockIsReleasedWhenTheIntentFails() {
        // An explicit intent to the receiver with no action or extras: it must post nothing and
        // still leave the latest wake lock released.
        deliver(new Intent(activity, GCMBroadcastReceiver.class));

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushReceiverAlarmComesBackAsANotification() throws Exception {
        GCMBroadcastReceiver.SetLocalNotification(3, 60000, "Chest", "Your chest is open", 1,
                "Main");

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The 1000 ms delta allows for time passing between scheduling and this check.
        assertEquals(System.currentTimeMillis() + 60000, scheduled.get(0).getTriggerAtMs(), 1000);
        fireAlarms();

        // Read under id 1, not the requested id 3, because this receiver's reminders share the
        // push id.
        Notification shown = notifications.getNotification(1);
        assertEquals("Chest", title(shown));
        assertEquals("Your chest is open", text(shown));
    }

    @Test
    public void exactWhileChoosesTheAlarmType() {
        // Trigger times rise with call order, so index 0 is the exactWhile 2 alarm (exact, allowed
        // while idle), then 1 (exact only), then 0 (heuristic window).
        GCMBroadcastReceiver.SetLocalNotification(2, 1000, "t", "m", 2, "Main");
        GCMBroadcastReceiver.SetLocalNotification(1, 2000, "t", "m", 1, "Main");
        GCMBroadcastReceiver.SetLocalNotification(0, 3000, "t", "m", 0, "Main");

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(3, scheduled.size());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, scheduled.get(0).getWindowLengthMs());
        assertTrue(scheduled.get(0).isAllowWhileIdle());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, scheduled.get(1).getWindowLengthMs());
        assertFalse(scheduled.get(1).isAllowWhileIdle());
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, scheduled.get(2).getWindowLengthMs());
    }

    @Test
    public void localNotificationIsPostedWhenItsAlarmFires() throws Exception {
        // Unlike the receiver's method, LocalNotification takes the bundle name as its last
        // argument and has no alarm-type choice.
        LocalNotification.SetLocalNotification(5, 5000, "Lives", "Your lives are full", "Main",
                activity.getPackageName());

        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(System.currentTimeMillis() + 5000, alarm.getTriggerAtMs(), 1000);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        fireAlarms();

        Notification shown = notifications.getNotification(5);
        assertEquals("Lives", title(shown));
        assertEquals("Your lives are full", text(shown));
        assertNotEquals(0, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        assertNotNull(shown.sound);
        // Green LED and a two-entry vibration pattern are part of the local notification's fixed
        // style.
        assertEquals(Color.GREEN, shown.ledARGB);
        assertEquals(2, shown.vibrate.length);
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void schedulingAnIdAgainShowsTheNewTitleAndMessage() throws Exception {
        LocalNotification.SetLocalNotification(7, 5000, "Old", "Old text", "Main",
                activity.getPackageName());
        LocalNotification.SetLocalNotification(7, 5000, "New", "New text", "Main",
                activity.getPackageName());
        GCMBroadcastReceiver.SetLocalNotification(8, 5000, "Old", "Old text", 2, "Main");
        GCMBroadcastReceiver.SetLocalNotification(8, 5000, "New", "New text", 2, "Main");

        // Scheduling id 7 and id 8 a second time replaces each pending alarm, so only one alarm
        // remains per id.
        assertEquals(2, alarms.getScheduledAlarms().size());
        fireAlarms();
        assertEquals("New", title(notifications.getNotification(7)));
        assertEquals("New text", text(notifications.getNotification(7)));
        // The id 8 reminder is read under id 1.
        assertEquals("New", title(notifications.getNotification(1)));
        assertEquals("New text", text(notifications.getNotification(1)));
    }

    @Test
    public void cancelledLocalNotificationDoesNotFire() throws Exception {
        LocalNotification.SetLocalNotification(5, 5000, "Lives", "Full", "Main",
                activity.getPackageName());
        LocalNotification.SetLocalNotification(6, 6000, "Gold", "Mined", "Main",
                activity.getPackageName());

        LocalNotification.CancelNotification(5);

        assertEquals(1, alarms.getScheduledAlarms().size());
        fireAlarms();
        // Null because the cancelled alarm never fired, while id 6 still did.
        assertNull(notifications.getNotification(5));
        assertEquals("Gold", title(notifications.getNotification(6)));
    }

    @Test
    public void cancelAllAndCancelLocalNotificationsClearTheScreen() {
        Utils.showNotification(activity, "Energy", "Full");
        LocalNotification.CancelAll();
        assertEquals(0, notifications.size());

        Utils.showNotification(activity, "Energy", "Full");
        // Shown notifications are cleared through the receiver's entry point as well.
        GCMBroadcastReceiver.CancelLocalNotifications();
        assertEquals(0, notifications.size());
    }
}
