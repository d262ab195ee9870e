/*
 * Schedules, cancels and displays local notifications for the Unity player without going through a
 * service. SetLocalNotification arms an AlarmManager broadcast to this receiver keyed by
 * notificationId. CancelNotification looks up that same broadcast by id and withdraws it.
 * onReceive builds and posts the notification when the alarm fires. The static methods use
 * UnityPlayer.currentActivity and log and swallow any exception, so a caller gets no error back.
 */
package pelrofen.twodesperados.com.vojpushpluginlib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LocalNotification extends BroadcastReceiver {

    /**
     * Clears every notification the app is currently showing, but leaves scheduled alarms in
     * place.
     */
    public static void CancelAll() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            Context appContext = activity.getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception e) {
            Log.i("VojPush", "CancelAll ;unity " + e.getMessage());
        }
    }

    public static void CancelNotification(int notificationId) {
        try {
            Activity activity = UnityPlayer.currentActivity;
            final AlarmManager alarmMgr = (AlarmManager) activity
                    .getSystemService(Context.ALARM_SERVICE);

            Intent notIntent = new Intent(activity, LocalNotification.class);
            // Matching ignores extras, so this bare intent finds the PendingIntent made in
            // SetLocalNotification when the request code is the same id. FLAG_NO_CREATE returns
            // null rather than creating one when nothing is scheduled.
            PendingIntent sender = PendingIntent.getBroadcast(activity,
                    notificationId, notIntent,
                    PendingIntent.FLAG_NO_CREATE);
            // Cancelling both the alarm and the PendingIntent stops the broadcast and makes a
            // later FLAG_NO_CREATE lookup for this id return null.
            if (sender != null) {
                alarmMgr.cancel(sender);
                sender.cancel();
            }
        } catch (Exception e) {
            Log.i("VojPush", "CancelNotification ;unity " + e.getMessage());
        }
    }

    /**
     * Unlike GCMBroadcastReceiver.SetLocalNotification, this alarm comes straight back to this
     * receiver. The sound, vibrate and lights extras are booleans, which matches the
     * getBooleanExtra calls in onReceive.
     */
    public static void SetLocalNotification(int notificationId, long delayMillis,
            String notificationTitle, String notificationMessage, String activityName, String bundle) {
        try {

            Activity activity = UnityPlayer.currentActivity;

            final AlarmManager alarmMgr = (AlarmManager) activity
                    .getSystemService(Context.ALARM_SERVICE);

            Intent notIntent = new Intent(activity, LocalNotification.class);
            notIntent.putExtra("title", notificationTitle);
            notIntent.putExtra("message", notificationMessage);
            notIntent.putExtra("id", notificationId);
            notIntent.putExtra("sound", true);
            notIntent.putExtra("vibrate", true);
            notIntent.putExtra("lights", true);

            // Package whose launch intent is opened when the notification is tapped
            notIntent.putExtra("bundle", bundle);
            notIntent.putExtra("activity", activityName);

            // delayMillis is in milliseconds: 5000 fires five seconds from now. The same
            // notificationId replaces an earlier alarm, and FLAG_UPDATE_CURRENT gives it the new
            // extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android 6.0 on, setExact keeps the alarm from being batched, but it can
                // still be deferred while the device is in Doze.
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + delayMillis,
                        PendingIntent.getBroadcast(activity, notificationId,
                                notIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            } else {
                // Before Android 6.0 set is used; from Android 4.4 on, the system may deliver this
                // alarm late by batching it.
                alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                        + delayMillis,
                        PendingIntent.getBroadcast(activity, notificationId,
                                notIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            }
        } catch (Exception e) {
            Log.i("VojPush", "SetLocalNotification ;unity " + e.getMessage());
        }
    }

    /**
     * Reads the extras written by SetLocalNotification. A missing ticker, color, flag or id falls
     * back to null, 0 or false, so the id defaults to 0.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            NotificationManager localNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            String notificationTicker = intent.getStringExtra("ticker");
            String notificationTitle = intent.getStringExtra("title");
            String notificationMessage = intent.getStringExtra("message");
            int notificationColor = intent.getIntExtra("color", 0);
            String launchPackage = intent.getStringExtra("bundle");
            boolean playSound = intent.getBooleanExtra("sound", false);
            boolean vibrate = intent.getBooleanExtra("vibrate", false);
            boolean blinkLights = intent.getBooleanExtra("lights", false);
            int notificationId = intent.getIntExtra("id", 0);
            Resources resources = context.getResources();

            // Tapping the notification opens the launch activity of the package named in the
            // "bundle" extra.
            Intent notIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(launchPackage);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(notIntent);

            // Every notification posted here uses request code 0, so they all point at one
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its intent from the latest launch
            // intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context);

            builder.setContentIntent(pendingIntent).setAutoCancel(true)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationMessage);

            // The accent color is applied only on Android 5.0 and later; without a color extra it
            // is 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(notificationColor);
            }

            if (notificationTicker != null && notificationTicker.length() > 0) {
                builder.setTicker(notificationTicker);
            }

            // getIdentifier returns 0 when the app has no drawable named notify_icon_small.
            int smallIconId = resources.getIdentifier("notify_icon_small",
                    "drawable", context.getPackageName());
            builder.setSmallIcon(smallIconId);

            // If the large icon fails to decode, only that icon is dropped; the notification is
            // still posted.
            try {
                Bitmap bmp = BitmapFactory.decodeResource(resources,
                        resources.getIdentifier("notify_icon_big", "drawable", context.getPackageName()));
                builder.setLargeIcon(bmp);
            } catch (Exception ee) {  }

            if (playSound) {
                builder.setSound(RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            if (vibrate) {
                // The pattern waits 1000 ms and then vibrates for 1000 ms.
                builder.setVibrate(new long[] {
                        1000, 1000
                });
            }

            if (blinkLights) {
                int onMs = 3000;
                int offMs = 3000;
                builder.setLights(Color.GREEN, onMs, offMs);
            }

            Notification n = builder.build();
            // Posting with the same id replaces the notification already shown under it.
            localNotificationManager.notify(notificationId, n);

        } catch (Exception e) {
            Log.i("VojPush", "onRecive ;unity " + e.getMessage());
        }
    }
}
