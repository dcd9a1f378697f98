// Stand-in for the Firebase Cloud Messaging SDK (not served here; needs Google's servers): a plain
// Service whose callbacks are no-ops. A host delivers a push by starting the service with action
// com.google.firebase.MESSAGING_EVENT (String extras become the data payload; extras
// "gcm.notification.title"/"gcm.notification.body" form a notification payload), or a new token
// with action com.google.firebase.messaging.NEW_TOKEN and extra "token". Tests may also call
// onMessageReceived(new RemoteMessage(data)) directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_MESSAGE_ID = "google.message_id";
    public static final String EXTRA_NOTIFICATION_TITLE = "gcm.notification.title";
    public static final String EXTRA_NOTIFICATION_BODY = "gcm.notification.body";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                String token = intent.getStringExtra(EXTRA_TOKEN);
                if (token != null) {
                    onNewToken(token);
                }
            } else if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                onMessageReceived(messageFromIntent(intent));
            }
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @SuppressWarnings("deprecation") // Bundle.get: the extras may hold values of any type
    private static RemoteMessage messageFromIntent(Intent intent) {
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !isReservedKey(key)) {
                    data.put(key, (String) value);
                }
            }
        }
        String title = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
        String body = intent.getStringExtra(EXTRA_NOTIFICATION_BODY);
        RemoteMessage.Notification notification = (title != null || body != null)
                ? new RemoteMessage.Notification(title, body)
                : null;
        return new RemoteMessage(data, notification, intent.getStringExtra(EXTRA_FROM),
                intent.getStringExtra(EXTRA_MESSAGE_ID));
    }

    private static boolean isReservedKey(String key) {
        return key.equals(EXTRA_FROM) || key.startsWith("google.") || key.startsWith("gcm.");
    }
}
