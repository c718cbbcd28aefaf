// Stand-in for Google Cloud Messaging's GoogleCloudMessaging: reads the type of a received message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the type of a GCM broadcast from its "message_type" extra.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    /**
     * A broadcast without the extra is a regular message.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
