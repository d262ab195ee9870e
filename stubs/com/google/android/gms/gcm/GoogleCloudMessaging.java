// Stand-in for the push service's client, which no registry serves: register() makes the
// registration id from the app's package and the sender ids, and refuses a sender id that is not a
// project number, as the service does.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Gives a name-based UUID without contacting any service, unlike the real client, whose id
     * comes from the server.
     */
    public String register(String... senderIds) throws IOException {
        String senders = String.join(",", senderIds);
        if (!senders.matches("\\d+(,\\d+)*")) {
            throw new IOException("INVALID_SENDER");
        }
        String key = context.getPackageName() + "/" + senders;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
