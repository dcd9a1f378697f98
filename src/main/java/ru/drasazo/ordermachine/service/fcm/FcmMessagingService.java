package ru.drasazo.ordermachine.service.fcm;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * The FcmMessagingService is instantiated when a client receives a message through FCM.
 * <p/>
 * It enqueues a work request ({@link FcmJobService}) to handle the data contained in a message
 * via WorkManager.
 */
@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class FcmMessagingService extends FirebaseMessagingService {

    /**
     * The token is only logged. Nothing here sends it anywhere.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Timber.d("FCM token: %s", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Data data = extrasFromRemoteMessage(remoteMessage);

        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(FcmJobService.class)
                        .setInputData(data)
                        .build();

        // A push that arrives while earlier "notification-push" work is still queued or running
        // is queued after it, so pushes are handled one at a time and in order.
        WorkManager
                .getInstance(this)
                .enqueueUniqueWork("notification-push",
                        ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest);
    }

    /**
     * Collects title, message and data payload of the push into work input data.
     */
    private Data extrasFromRemoteMessage(RemoteMessage remoteMessage) {
        // it can be NOTIFICATION message
        Bundle pushExtras = new Bundle();

        // Title and body of a notification payload map to "title" and "message", the keys the
        // worker reads.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            String title = notification.getTitle();
            if (title != null) {
                pushExtras.putString("title", title);
            }

            String body = notification.getBody();
            if (body != null) {
                pushExtras.putString("message", body);
            }
        }

        // or DATA message
        if(notification == null && remoteMessage.getData() != null) {
            // For data messages the keys are stored even when absent, as null strings.
            Map<String, String> data = remoteMessage.getData();
            String title = data.get("title");
            String message = data.get("message");

            pushExtras.putString("title", title);
            pushExtras.putString("message", message);
        }

        // regardless of NOTIFICATION or DATA message we have to process extra message parameters
        Map<String, String> data = remoteMessage.getData();
        // This loop runs after the title and body are set, so data-payload "title" or "message"
        // keys overwrite the notification's title and body.
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key != null && value != null) {
                    pushExtras.putString(key, value);
                }
            }
        }

        // Work input data has a fixed size limit. An oversized payload makes build() throw, and no
        // work is enqueued.
        final Data.Builder builder = new Data.Builder();
        Set<String> keys = pushExtras.keySet();
        for (String key: keys){
            builder.putString(key, pushExtras.getString(key));
        }
        return builder.build();
    }


    private static String uniqueJobId() {
        return String.valueOf((int) System.currentTimeMillis() / 1000);
    }

}
