// Stand-in for the Firebase Cloud Messaging SDK (not served here; needs Google's servers): a plain
// Service whose callbacks are no-ops. The FCM host delivers a push by calling
// onMessageReceived(new RemoteMessage(data)).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
