/*
 * Builds and posts the notification for pushed and alarm-driven messages that pass through
 * GCMIntentService, and finds a title when none is given. Every call posts under the same fixed
 * id, so a new message replaces the one on screen instead of stacking.
 */
package pelrofen.twodesperados.com.vojpushpluginlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class Utils {

    private static final int NOTIFICATION_ID = 1;
    /**
     * Request code of the tap PendingIntent; with FLAG_UPDATE_CURRENT, each call reuses and
     * refreshes that one PendingIntent.
     */
    private static final int REQUEST_CODE = 1001;

    /**
     * Returns the app label when it is a string resource. labelRes is 0 when the manifest gives no
     * resource label, and then the fixed fallback title is kept. A NameNotFoundException from the
     * getPackageInfo call also keeps the fallback.
     */
    public static String getAppTitle(Context context) {
        String appTitle = "Viola's Quest";
        final String packageName = context.getPackageName();
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            int labelRes = context.getApplicationInfo().labelRes;
            appTitle = labelRes == 0 ? appTitle : context.getString(labelRes);
        } catch (final PackageManager.NameNotFoundException e) {
        }

        return appTitle;
    }

    public static void showNotification(Context context, String notificationMessage) {
        // The empty title makes the three-argument overload use the app title.
        showNotification(context, "", notificationMessage);
    }

    public static void showNotification(Context context, String notificationTitle,
            String notificationMessage) {
        try {
            // Tapping the notification brings up UnityPlayerActivity.
            Intent intent = new Intent(context, UnityPlayerActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());

            builder.setContentIntent(pendingIntent);
            builder.setContentText(notificationMessage);
            // Only an exact empty string selects the app title; a null title is passed through
            // unchanged.
            builder.setContentTitle("".equals(notificationTitle) ? getAppTitle(context) : notificationTitle);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            Resources resources = context.getResources();
            int smallIconId = resources.getIdentifier("notify_icon_small", "drawable",
                    context.getPackageName());
            builder.setSmallIcon(smallIconId);

            try {
                Bitmap bmp = BitmapFactory.decodeResource(resources,
                        resources.getIdentifier("notify_icon_big", "drawable", context.getPackageName()));
                builder.setLargeIcon(bmp);
            } catch (Exception ee) {
            }

            // Uses the system default sound, vibration and light instead of explicit values.
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                    | Notification.DEFAULT_LIGHTS);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            Log.i("VojPush", "CancelAll ;unity " + e.getMessage());
        }

    }
}
