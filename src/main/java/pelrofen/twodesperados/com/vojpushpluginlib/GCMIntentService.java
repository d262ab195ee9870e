/*
 * Runs on the IntentService worker thread for intents forwarded by GCMBroadcastReceiver. It turns
 * GCM pushes and scheduled local alerts into a notification through Utils.showNotification. Other
 * actions are ignored, and the finally block releases the wake lock the receiver took, whether or
 * not handling succeeds.
 */
package pelrofen.twodesperados.com.vojpushpluginlib;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class GCMIntentService extends IntentService {

    public static final String TAG = "GCMIntentService; unity";
    private static final String DEFAULT = "default";
    private static final String MESSAGE = "message";
    private static final String TITLE = "title";

    public GCMIntentService() {
        super("GcmIntentService");
    }

    private void HandleMessage(Intent intent, String message, String title) {
        Utils.showNotification(this, title, message);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            // A null action throws here; the exception is logged and the finally block still runs.
            if (action.equalsIgnoreCase("com.google.android.c2dm.intent.RECEIVE") ||
                    action.equalsIgnoreCase("localNotification")) {
                Bundle extras = intent.getExtras();
                String message = "";
                String title = "";

                for (String key : extras.keySet()) {
                    Log.i("VojPush", "IntentService onHandleIntent ;unity key " + key + " - get.key "
                            + extras.get(key));
                }

                // The message comes from "message", or else from "default"; if both are empty or
                // missing it stays "". A missing title also stays "", so Utils falls back to the
                // app title.
                if (!TextUtils.isEmpty(extras.getString(MESSAGE))) {
                    message = extras.getString(MESSAGE);
                } else if (!TextUtils.isEmpty(extras.getString(DEFAULT))) {
                    message = extras.getString(DEFAULT);
                }

                if (!TextUtils.isEmpty(extras.getString(TITLE))) {
                    title = extras.getString(TITLE);
                }

                HandleMessage(intent, message, title);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Log.e(TAG, e.getStackTrace().toString());
        } finally {
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
