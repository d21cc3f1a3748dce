// Stand-in for Firebase Messaging's RemoteMessage (firebase-messaging is not served here): a push
// message with an optional notification (title, body) and a data map, built with RemoteMessage.Builder.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Notification notification;
    private final Map<String, String> data;

    private RemoteMessage(Notification notification, Map<String, String> data) {
        this.notification = notification;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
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

    /** Builds a message for delivery through FirebaseMessagingService.deliverMessage. */
    public static class Builder {
        private Notification notification;
        private final Map<String, String> data = new HashMap<>();

        public Builder() {
        }

        /** Gives the message a notification part with this title and body. */
        public Builder setNotification(String title, String body) {
            notification = new Notification(title, body);
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            if (data != null) {
                this.data.putAll(data);
            }
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(notification, data);
        }
    }
}
