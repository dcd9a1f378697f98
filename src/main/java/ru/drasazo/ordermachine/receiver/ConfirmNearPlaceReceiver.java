/*
 * Handles a broadcast carrying an order id by removing that order's notification and starting a
 * background request that reports the courier near the restaurant; the result is only logged.
 */
package ru.drasazo.ordermachine.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.drasazo.ordermachine.network.RequestBuilder;

import timber.log.Timber;

public class ConfirmNearPlaceReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE = 332;
    public static final String ORDER_ID = "orderId";

    @Override
    public void onReceive(Context context, Intent intent) {

        // get notification data
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        Long orderId = extras.getLong(ORDER_ID);
        // Bundle.getLong returns 0 for a missing key, so 0 is treated as no order and nothing
        // happens.
        if (orderId == 0L) {
            return;
        }

        // remove notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The notification id is the Long's hashCode, which equals the id for values that fit
            // in an int (42 gives 42), so it must match the id the notification was posted under.
            notificationManager.cancel(orderId.hashCode());
        }

        // perform request to server
        RequestBuilder.buildPostCourierNearRestaurantTask(
                context,
                orderId,
                object -> Timber.d("postCourierLocationRequest is successful"),
                volleyError -> {
                    volleyError.printStackTrace();
                    Timber.d("postCourierLocationRequest error");
                })
                .execute();
    }

}
