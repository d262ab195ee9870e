/*
 * Schedules alarm-driven local notifications for the Unity player and passes every broadcast this
 * receiver gets on to GCMIntentService. The static methods run against
 * UnityPlayer.currentActivity, so they work only while a Unity activity is set, and they log and
 * swallow any exception. SetLocalNotification arms an AlarmManager broadcast back to this same
 * receiver with the action "localNotification". When it fires, onReceive hands that intent to the
 * service under a wake lock, the same way it hands over a GCM message. The service must call
 * completeWakefulIntent to release that lock.
 */
package pelrofen.twodesperados.com.vojpushpluginlib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Removes every notification the app is showing, whichever class posted it; scheduled alarms
     * are left alone, so pending ones still fire later.
     */
    public static void CancelLocalNotifications() {

        try {
            Activity activity = UnityPlayer.currentActivity;
            Context appContext = activity.getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception e) {
            Log.i("VojPush", "CancelLocalNotifications ;unity " + e.getMessage());
        }
    }

    /**
     * On Android 6.0 (M) and later, exactWhile picks the alarm kind: 2 uses
     * setExactAndAllowWhileIdle, 1 uses setExact and any other value uses the inexact set; older
     * releases always use set. The sound, vibrate and lights extras are ints here, and the service
     * reads only title and message.
     */
    public static void SetLocalNotification(int notificationId, long delayMillis,
            String notificationTitle, String notificationMessage, int exactWhile,
            String activityName) {
        try {
            Activity activity = UnityPlayer.currentActivity;

            final AlarmManager alarmMgr = (AlarmManager) activity
                    .getSystemService(Context.ALARM_SERVICE);

            // The explicit component brings the alarm back to this receiver, and the action makes
            // GCMIntentService handle it the same way as a pushed message.
            Intent notIntent = new Intent(activity, GCMBroadcastReceiver.class);
            notIntent.setAction("localNotification");
            notIntent.putExtra("title", notificationTitle);
            notIntent.putExtra("message", notificationMessage);
            notIntent.putExtra("id", notificationId);
            notIntent.putExtra("sound", 1);
            notIntent.putExtra("vibrate", 1);
            notIntent.putExtra("lights", 1);
            notIntent.putExtra("activity", activityName);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (exactWhile == 2) {
                    // delayMillis is in milliseconds, so 60000 fires one minute from now. The
                    // PendingIntent is keyed by notificationId, so scheduling the same id again
                    // replaces the pending alarm. FLAG_UPDATE_CURRENT gives it the new extras.
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + delayMillis,
                            PendingIntent.getBroadcast(activity, notificationId, notIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    if (exactWhile == 1) {
                        alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis() + delayMillis,
                                PendingIntent.getBroadcast(activity, notificationId, notIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT));
                    } else {
                        alarmMgr.set(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis() + delayMillis,
                                PendingIntent.getBroadcast(activity, notificationId, notIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT));

                    }
                }
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis,
                        PendingIntent.getBroadcast(activity, notificationId, notIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } catch (Exception e) {
            Log.i("VojPush", "SetLocalNotification ;unity " + e.getMessage());
        }
    }

    /**
     * Every intent is redirected to GCMIntentService, whatever its action; setComponent changes
     * the received intent in place before it is passed on.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Explicitly specify that GCMIntentService will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GCMIntentService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, intent.setComponent(comp));
            // Marks the broadcast as handled for senders that read the result of an ordered
            // broadcast.
            setResultCode(Activity.RESULT_OK);
        } catch (Exception e) {
            Log.e("'VojPushGCMWrapper", "failed onReceive");
            Log.e("VojPushGCMWrapper", "EXC = " + e.getMessage());
        }
    }
}
