// Stand-in for the Firebase Cloud Messaging SDK (not served here; needs Google's servers): a push
// message as built by whoever delivers it (the FCM host: the start or a test).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;
    private final Notification mNotification;

    /** A data message with the given payload. */
    public RemoteMessage(Map<String, String> data) {
        this(data, null);
    }

    /** A message with a data payload and, if not null, a notification payload. */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        mData = data == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
        mNotification = notification;
    }

    /** The data payload; empty, never null, when the message carries none. */
    public Map<String, String> getData() {
        return mData;
    }

    /** The notification payload, or null for a data-only message. */
    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {

        private final String mTitle;
        private final String mBody;

        public Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
