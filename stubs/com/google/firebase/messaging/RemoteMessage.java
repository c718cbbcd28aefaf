// Stand-in for Firebase Cloud Messaging's RemoteMessage: a received push message.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A message's data and, when it has one, its notification part.
 */
public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /**
     * notification is null for a data-only message.
     */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    @Override
    public String toString() {
        return "RemoteMessage{data=" + data + (notification == null ? "" : ", notification=" + notification.getTitle()) + "}";
    }

    /**
     * The part that the system shows as a notification.
     */
    public static class Notification {

        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
