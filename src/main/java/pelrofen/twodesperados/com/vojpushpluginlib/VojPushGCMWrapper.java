/*
 * Registers the running Unity app with Google Cloud Messaging and returns the registration id to
 * the caller as a string. Helpers read the app version code and title from the package manager.
 */
package pelrofen.twodesperados.com.vojpushpluginlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

public class VojPushGCMWrapper {
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String TAG = "VojPushGCMWrapper";

    /**
     * Returns "" when projectNumber is null or registration throws, and otherwise the id from GCM.
     * register is a blocking call that waits for the registration request to finish, so this
     * belongs off the main thread.
     */
    public static String RegisterForGCM(String projectNumber) {

        String regId = "";

        try {
            if (projectNumber == null)
                return "";

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
            regId = gcm.register(projectNumber);
            Log.e(TAG, "regId" + regId);
        } catch (Exception ex) {
            Log.e("VojPushGCMWrapper","failed to register to the gcm");
            Log.e("VojPushGCMWrapper", "EXC = " + ex.getMessage());
        }
        return regId;
    }

    /**
     * Returns the manifest versionCode, or 0 if the package lookup fails.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Same lookup as Utils.getAppTitle: the label resource when there is one, and otherwise the
     * fixed fallback title.
     */
    private static String getAppTitle(Context context) {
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
}
