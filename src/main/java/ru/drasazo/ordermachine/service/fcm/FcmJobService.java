/*
 * Handles one push's WorkManager input data, which carries only strings keyed by push field names.
 * startWork parses the type, order id, mute flag and texts, then stores a history entry through
 * PushHistoryFragment. It then posts EventBus events for added or changed orders and builds a
 * type-specific notification with a sound picked from the push source. It shows that notification
 * under the order id. Parse failures are stored as PARSE_ERROR and display failures as
 * NOTIFICATION_ERROR, and every path returns an already-completed success future from done().
 */
package ru.drasazo.ordermachine.service.fcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.events.OrderAdded;
import ru.drasazo.ordermachine.events.OrderChanged;
import ru.drasazo.ordermachine.fragment.PushHistoryFragment;
import ru.drasazo.ordermachine.fragment.SettingsFragment;
import ru.drasazo.ordermachine.util.DateTimeUtils;

import timber.log.Timber;

/**
 * Worker that turns one push's input data into a stored history entry, optional EventBus events
 * and one system notification. Every outcome, including parse and display failures, ends in a
 * completed success.
 */
public class FcmJobService extends ListenableWorker {
    /**
     * Intent extra keys that every builder writes into the OrderActivity intent: the enum constant
     * (an enum is Serializable, so it goes in as a Serializable extra) and the order id as a long.
     */
    public static final String ARG_NOTIFICATION_TYPE = "ru.drasazo.ordermachine.NOTIFICATION_TYPE";
    public static final String ARG_ORDER_ID = "ru.drasazo.ordermachine.ORDER_ID";

    /**
     * Keys read from the input data. Each value arrives as a string, so ids, flags and dates are
     * parsed here rather than read as typed values.
     */
    private final static String NOTIFICATION_ORDER_ID_KEY = "order_id";
    private final static String NOTIFICATION_DELIVERY_AT_KEY = "delivery_at";
    private final static String NOTIFICATION_DELIVERY_AT_CHANGED_KEY = "delivery_at_changed";
    private final static String NOTIFICATION_PICK_UP_AT_KEY = "pick_up_at";
    private final static String NOTIFICATION_PICK_UP_AT_CHANGED_KEY = "pick_up_at_changed";
    private final static String NOTIFICATION_TITLE = "title";
    private final static String NOTIFICATION_MESSAGE = "message";
    private final static String NOTIFICATION_MUTED = "muted";

    /**
     * The push's "type" string is upper-cased and matched against these constant names, so
     * "order_added" and "ORDER_ADDED" both map to ORDER_ADDED. Renaming a constant changes which
     * pushes parse.
     */
    public enum NOTIFICATION_TYPE {
        ORDER_ASSIGNED,
        ORDER_RESCHEDULED,
        ORDER_CANCELLED,
        ORDER_ADDED,
        ORDER_CHANGED,
        ORDER_MESSAGE
    }

    /**
     * WorkManager creates the worker with these arguments, so the constructor must keep this
     * signature.
     */
    public FcmJobService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        Data inputData = getInputData();

        // The fragment instance is used only as the entry point for storing history records. Every
        // outcome after the null check below writes through it, except a missing
        // NotificationManager and the muted returns.
        PushHistoryFragment pushHistoryFragment = new PushHistoryFragment();

        // With no input there is nothing to parse or record, so the work finishes at once, and no
        // PARSE_ERROR entry is written.
        if (inputData == null) {
            return done();
        }

        NOTIFICATION_TYPE notificationType;
        String source;
        long nOrderId;
        boolean nMuted, isLoudNotificationsEnabled;
        String message, title;
        try {
            // A missing "type" gives a null and a NullPointerException, and an unknown name makes
            // valueOf throw IllegalArgumentException. Both land in the catch below and are stored
            // as PARSE_ERROR.
            notificationType = NOTIFICATION_TYPE.valueOf(inputData.getString("type").toUpperCase());
            source = inputData.getString("source");
            // Source only selects the sound. A push without it falls through to the siren.
            if (source == null) {
                source = "default";
            }
            // A missing id makes parseLong throw, and so does any value outside the long range.
            // "0" parses but is rejected on the next line, so every order id used later is
            // non-zero.
            nOrderId = Long.parseLong(inputData.getString(NOTIFICATION_ORDER_ID_KEY));
            if (nOrderId == 0) {
                throw new IllegalArgumentException("can not convert order_id to long");
            }
            // parseBoolean gives true only for "true" in any letter case. A missing or other value
            // means not muted.
            nMuted = Boolean.parseBoolean(inputData.getString(NOTIFICATION_MUTED));
            message = inputData.getString(NOTIFICATION_MESSAGE);
            title = inputData.getString(NOTIFICATION_TITLE);
        } catch (Exception e) {
            JSONObject error = new JSONObject();
            try {
                error.put("error", e.toString());
            } catch (JSONException e1) {}
            pushHistoryFragment.setPushToStorage("PARSE_ERROR", error);
            return done();
        }

        Timber.d("new notification:" + notificationType + " with orderId=" + nOrderId);

        // The history record gets every input key, copied as a string. The two preference flags
        // are added below, so the stored entry shows how the notification was configured.
        JSONObject intentInput = new JSONObject();
        for (String entry: inputData.getKeyValueMap().keySet()){
            try {
                intentInput.put(entry, JSONObject.wrap(inputData.getString(entry)));
            }catch (JSONException ignored) {
            }
        }

        // Both preferences default to false when they were never set in settings.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApp.get().getApplicationContext());
        isLoudNotificationsEnabled = sharedPref.getBoolean(SettingsFragment.PREF_LOUD_NOTIFICATIONS, false);
        boolean isLoudNotificationsRepeatEnabled = sharedPref.getBoolean(SettingsFragment.PREF_LOUD_NOTIFICATIONS_REPEAT, false);

        try {
            intentInput.put("loud_notifications", JSONObject.wrap(isLoudNotificationsEnabled));
            intentInput.put("loud_notifications_repeat", JSONObject.wrap(isLoudNotificationsRepeatEnabled));
        } catch (JSONException ignored) {

        }
        // The record is stored under the enum name before the mute checks. Muted pushes still
        // appear in the history.
        pushHistoryFragment.setPushToStorage(notificationType.toString(), intentInput);

        String soundType = "default";
        // Only the sources "foodfox" and "delivery_club" switch to the buzzer. Every other value,
        // including the "default" fallback, keeps the siren.
        switch (source) {
            case "foodfox":
            case "delivery_club":
                soundType = "buzzer";
                break;
        }

        int resId;
        // The default label shares the siren branch, so an unknown sound type can never leave
        // resId unset.
        switch (soundType) {
            case "default":
            default:
                resId = R.raw.siren;
                break;
            case "buzzer":
                resId = R.raw.buzzer;
                break;
        }

        Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + MyApp.get().getPackageName() + "/" + resId);


        NotificationCompat.Builder builder;
        // Only ORDER_ADDED, ORDER_CHANGED and ORDER_MESSAGE honour the mute flag. Assigned,
        // cancelled and rescheduled pushes always notify.
        switch (notificationType) {
            case ORDER_ASSIGNED:
                builder = createOrderAssignedBuilder(nOrderId, soundUri, message);
                break;
            case ORDER_CANCELLED:
                builder = createOrderCancelledBuilder(nOrderId, soundUri, message);
                break;
            case ORDER_ADDED:
                // The event is posted before the mute check, so open screens refresh the order
                // even when the push is muted.
                EventBus.getDefault().post(new OrderAdded(nOrderId));
                if (nMuted) return done();
                builder = createOrderAddedBuilder(nOrderId, soundUri, message, isLoudNotificationsEnabled);
                break;

            case ORDER_CHANGED:
                // As with ORDER_ADDED, listeners learn of the change whether or not a notification
                // follows.
                EventBus.getDefault().post(new OrderChanged(nOrderId));
                if (nMuted) return done();
                builder = createOrderChangedBuilder(nOrderId, soundUri, title, message);

                break;

            case ORDER_RESCHEDULED:
                builder = createOrderRescheduledBuilder(nOrderId, inputData, soundUri, message);
                break;

            case ORDER_MESSAGE:
                // A muted chat message returns without posting any event, unlike added and changed
                // orders.
                if (nMuted) return done();
                // The order number is read straight from the input data and may be null. It is
                // only used to format the title.
                builder = createOrderMessageBuilder(nOrderId, soundUri, message, inputData.getString("order_number"));
                break;

            // All six enum constants have cases above, so this branch returns without a
            // notification only if a constant is added without a case.
            default:
                return done();
        }

        NotificationManager notificationManager = (NotificationManager) MyApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the push ends here, with its history entry already stored
        // and no error recorded.
        if(notificationManager == null) return done();

        try {
            // use orderId as notification id so we won't see duplicates of notification for one order
            Notification notification = builder.build();
            if(isLoudNotificationsEnabled && isLoudNotificationsRepeatEnabled) {
                switch (notificationType) {
                    case ORDER_ADDED:
                    case ORDER_ASSIGNED:
                    case ORDER_CANCELLED:
                    case ORDER_CHANGED:
                    case ORDER_RESCHEDULED:
                    case ORDER_MESSAGE:
                        break;
                }
            }

            // From Android O on, a notification must belong to a channel. Its id is the package
            // name, the same id every builder passes as its channel id. Once a channel exists, the
            // platform keeps its sound and importance, so re-creating it on later pushes does not
            // switch between siren and buzzer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // These attributes mark the sound as media playback. They are identical to the
                // ones createNotificationChannel already sets.
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();

                // On O and above, the channel's sound and vibration apply instead of the
                // per-notification setSound and setVibrate calls in the builders. Those calls only
                // take effect on older versions.
                NotificationChannel notificationChannel = createNotificationChannel(soundUri);
                notificationChannel.setSound(soundUri, attributes);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            // repeat notification sound until it's handled
            if (isLoudNotificationsRepeatEnabled) {
                notification.flags |= Notification.FLAG_INSISTENT;
            }
            // The long id is cast to int, which keeps only its low 32 bits. A later push for the
            // same order replaces the shown notification instead of adding another.
            notificationManager.notify((int) nOrderId, notification);
        } catch (Exception exc) {
            JSONObject errorObj = new JSONObject();
            try {
                errorObj.put("error", exc.toString());
            } catch (JSONException ignored) {}
            pushHistoryFragment.setPushToStorage("NOTIFICATION_ERROR", errorObj);
        }
        return done();
    }

    /**
     * The push is handled by the time startWork returns, including one stored as PARSE_ERROR, so
     * the future handed to WorkManager is already complete. A null future fails the work.
     */
    private static ListenableFuture<Result> done() {
        SettableFuture<Result> future = SettableFuture.create();
        future.set(Result.success());
        return future;
    }

    /**
     * Builds the notification for an order assigned to this device's user. The push message
     * overrides the default text, and the full-screen intent opens OrderActivity with the order
     * id.
     */
    private NotificationCompat.Builder createOrderAssignedBuilder(long nOrderId, Uri soundUri, @Nullable String message) {
        // A null message falls back to the localized default text. An empty string is kept as it
        // is.
        String contentText = message == null ? MyApp.get().getString(R.string.notification_assigned_text) : message;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                MyApp.get().getApplicationContext(),
                MyApp.get().getPackageName())
                .setSmallIcon(R.drawable.ic_add_white_24dp)
                .setContentTitle(MyApp.get().getString(R.string.notification_assigned_title))
                .setContentText(contentText)
                .setSound(soundUri)
                .setVibrate(new long[]{350, 850, 300, 850, 300, 850})
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(MyApp.get().getResources(),
                        R.drawable.drasazo_courier))
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        // OrderActivity receives the notification type and order id as extras.
        Intent intent = new Intent(MyApp.get().getApplicationContext(), OrderActivity.class);
        intent.putExtra(ARG_NOTIFICATION_TYPE, NOTIFICATION_TYPE.ORDER_ASSIGNED);
        intent.putExtra(ARG_ORDER_ID, nOrderId);

        PendingIntent pIntent;
        // Putting the intent in a task stack gives it a fresh task when opened from the
        // notification.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApp.get().getApplicationContext());
        stackBuilder.addNextIntent(intent);
        // The request code is the order id, as the notification id is, so each order's notification
        // keeps its own PendingIntent. FLAG_UPDATE_CURRENT rewrites only that order's extras.
        pIntent = stackBuilder.getPendingIntent((int) nOrderId, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pIntent);
        // The same PendingIntent serves the tap and the full-screen launch. The false argument
        // does not request the high-priority full-screen treatment.
        notificationBuilder.setFullScreenIntent(pIntent, false);
        return notificationBuilder;
    }

    /**
     * Builds the reschedule text from the pick-up and delivery change flags. Each time line is
     * counted only if its flag is exactly "true", case-sensitive unlike the mute flag, and its
     * date parses.
     */
    private NotificationCompat.Builder createOrderRescheduledBuilder(long nOrderId, Data inputData, Uri soundUri, @Nullable String message) {
        StringBuilder textBuilder = new StringBuilder();
        int rescheduleCount = 0;

        String pickUpChanged = inputData.getString(NOTIFICATION_PICK_UP_AT_CHANGED_KEY);
        String deliveryChanged = inputData.getString(NOTIFICATION_DELIVERY_AT_CHANGED_KEY);

        // Example: pick_up_at_changed="true" with a valid pick_up_at gives one line and a count of
        // 1. With delivery also changed and valid, there are two lines and a count of 2.
        if (pickUpChanged != null && pickUpChanged.equals("true")) {
            // parseDateField returns null for a missing or malformed date. That line is then
            // skipped and not counted, even though its flag said it changed.
            String pickUpAt = parseDateField(inputData, NOTIFICATION_PICK_UP_AT_KEY);
            if (pickUpAt != null) {
                textBuilder.append(String.format("%s: %s", MyApp.get().getString(R.string.notification_rescheduled_pick_up_at_text), pickUpAt));
                ++rescheduleCount;
            }
        }
        if (deliveryChanged != null && deliveryChanged.equals("true")) {
            String deliveryAt = parseDateField(inputData, NOTIFICATION_DELIVERY_AT_KEY);
            if (deliveryAt != null) {
                // The newline is added only when a pick-up line came before, so a delivery-only
                // text has no leading break.
                if (textBuilder.length() != 0) {
                    textBuilder.append('\n');
                }
                textBuilder.append(String.format("%s: %s", MyApp.get().getString(R.string.notification_rescheduled_delivery_at_text), deliveryAt));
                ++rescheduleCount;
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                MyApp.get().getApplicationContext(),
                MyApp.get().getPackageName())
                .setSmallIcon(R.drawable.ic_mode_edit_white_24dp)
                .setContentTitle(MyApp.get().getString(R.string.notification_rescheduled_title))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 800, 300, 800, 300, 800})
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(MyApp.get().getResources(),
                        R.drawable.drasazo_courier));

        // depending on count of changed times display one line text or several in BigTextStyle
        if (rescheduleCount == 0 && message == null) {
            // With no usable time and no message, the generic reschedule text becomes the whole
            // content text.
            textBuilder.append(MyApp.get().getString(R.string.notification_rescheduled_text));
        }
        // Two lines do not fit the collapsed view. The generic text shows collapsed, and
        // BigTextStyle shows both times when expanded. A count of 0 or 1 uses the built text
        // directly.
        if (rescheduleCount > 1 && message == null) {
            NotificationCompat.Style notificationStyle = new NotificationCompat.BigTextStyle().bigText(textBuilder.toString());

            notificationBuilder.setContentText(MyApp.get().getString(R.string.notification_rescheduled_text))
                    .setStyle(notificationStyle);
        } else if(message == null) {
            notificationBuilder.setContentText(textBuilder.toString());
        }

        // A push message overrides all the time text built above, including the expanded style's
        // absence. Parsed times are then ignored.
        if (message != null) {
            notificationBuilder.setContentText(message);
        }

        Intent intent = new Intent(MyApp.get().getApplicationContext(), OrderActivity.class);
        intent.putExtra(ARG_NOTIFICATION_TYPE, NOTIFICATION_TYPE.ORDER_RESCHEDULED);
        intent.putExtra(ARG_ORDER_ID, nOrderId);

        PendingIntent pIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApp.get().getApplicationContext());
        stackBuilder.addNextIntent(intent);
        // Request code and flag follow the same rule as in createOrderAssignedBuilder: one
        // PendingIntent per order id.
        pIntent = stackBuilder.getPendingIntent((int) nOrderId, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pIntent);
        notificationBuilder.setFullScreenIntent(pIntent, false);
        return notificationBuilder;
    }

    /**
     * Same pattern as the assigned builder, with the cancel icon, the cancel texts and a vibration
     * that starts without delay.
     */
    private NotificationCompat.Builder createOrderCancelledBuilder(long nOrderId, Uri soundUri, @Nullable String message) {
        String contentText = message == null ? MyApp.get().getString(R.string.notification_cancelled_text) : message;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                MyApp.get().getApplicationContext(),
                MyApp.get().getPackageName())
                .setSmallIcon(R.drawable.ic_cancel_white_24dp)
                .setContentTitle(MyApp.get().getString(R.string.notification_cancelled_title))
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 800, 300, 800, 300, 800})
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(MyApp.get().getResources(),
                        R.drawable.drasazo_courier));

        Intent intent = new Intent(MyApp.get().getApplicationContext(), OrderActivity.class);
        intent.putExtra(ARG_NOTIFICATION_TYPE, NOTIFICATION_TYPE.ORDER_CANCELLED);
        intent.putExtra(ARG_ORDER_ID, nOrderId);

        PendingIntent pIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApp.get().getApplicationContext());
        stackBuilder.addNextIntent(intent);
        pIntent = stackBuilder.getPendingIntent((int) nOrderId, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pIntent);
        notificationBuilder.setFullScreenIntent(pIntent, false);
        return notificationBuilder;
    }

    /**
     * The loud preference makes this notification ongoing, so it cannot be swiped away.
     * Auto-cancel still removes it once it is tapped.
     */
    private NotificationCompat.Builder createOrderAddedBuilder(long nOrderId, Uri soundUri, @Nullable String message, boolean isLoudNotificationsEnabled) {
        String contentText = message == null ? MyApp.get().getString(R.string.notification_order_created) : message;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                MyApp.get().getApplicationContext(),
                MyApp.get().getPackageName())
                .setSmallIcon(R.drawable.ic_add_white_24dp)
                .setContentTitle(MyApp.get().getString(R.string.notification_order_created_title))
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 800, 300, 800, 300, 800})
                .setAutoCancel(true)
                .setOngoing(isLoudNotificationsEnabled)
                .setLargeIcon(BitmapFactory.decodeResource(MyApp.get().getResources(),
                        R.drawable.drasazo_courier));

        Intent intent = new Intent(MyApp.get().getApplicationContext(), OrderActivity.class);
        intent.putExtra(ARG_NOTIFICATION_TYPE, NOTIFICATION_TYPE.ORDER_ADDED);
        intent.putExtra(ARG_ORDER_ID, nOrderId);

        PendingIntent pIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApp.get().getApplicationContext());
        stackBuilder.addNextIntent(intent);
        pIntent = stackBuilder.getPendingIntent((int) nOrderId, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pIntent);
        notificationBuilder.setFullScreenIntent(pIntent, false);
        return notificationBuilder;
    }

    /**
     * The title comes straight from the push and may be null, in which case the notification has
     * no title line. Only the content text has a localized fallback.
     */
    private NotificationCompat.Builder createOrderChangedBuilder(long nOrderId, Uri soundUri, String title, @Nullable String message) {
        String contentText = message == null ? MyApp.get().getString(R.string.notification_order_changed) : message;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                MyApp.get().getApplicationContext(),
                MyApp.get().getPackageName())
                .setSmallIcon(R.drawable.ic_mode_edit_white_24dp)
                .setContentTitle(title)
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 800, 300, 800, 300, 800})
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(MyApp.get().getResources(),
                        R.drawable.drasazo_courier));

        Intent intent = new Intent(MyApp.get().getApplicationContext(), OrderActivity.class);
        intent.putExtra(ARG_NOTIFICATION_TYPE, NOTIFICATION_TYPE.ORDER_CHANGED);
        intent.putExtra(ARG_ORDER_ID, nOrderId);

        PendingIntent pIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApp.get().getApplicationContext());
        stackBuilder.addNextIntent(intent);
        pIntent = stackBuilder.getPendingIntent((int) nOrderId, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pIntent);
        notificationBuilder.setFullScreenIntent(pIntent, false);
        return notificationBuilder;
    }

    /**
     * A chat message has no default text: a null message shows as empty. The title is the
     * localized order title formatted with the order number from the push.
     */
    private NotificationCompat.Builder createOrderMessageBuilder(long nOrderId, Uri soundUri, @Nullable String message, String orderNumber) {
        String contentText = message == null ? "" : message;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                MyApp.get().getApplicationContext(),
                MyApp.get().getPackageName())
                .setSmallIcon(R.drawable.ic_place_black_24dp)
                .setContentTitle(MyApp.get().getString(R.string.order_detail_title_number, orderNumber))
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 800, 300, 800, 300, 800})
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(MyApp.get().getResources(),
                        R.drawable.drasazo_courier));

        Intent intent = new Intent(MyApp.get().getApplicationContext(), OrderActivity.class);
        intent.putExtra(ARG_NOTIFICATION_TYPE, NOTIFICATION_TYPE.ORDER_MESSAGE);
        intent.putExtra(ARG_ORDER_ID, nOrderId);

        PendingIntent pIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApp.get().getApplicationContext());
        stackBuilder.addNextIntent(intent);
        pIntent = stackBuilder.getPendingIntent((int) nOrderId, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pIntent);
        notificationBuilder.setFullScreenIntent(pIntent, false);
        return notificationBuilder;
    }

    /**
     * Converts an ISO 8601 value from the input data into the app's display format. Any exception,
     * including a missing key, is printed and turned into null, which callers treat as "no time to
     * show".
     */
    @Nullable
    private static String parseDateField(Data dataMap, String key) {
        try {
            String dateString = dataMap.getString(key);
            Date date = DateTimeUtils.ISO8601_TIME_FORMAT.parse(dateString);
            return DateTimeUtils.dateToString(date);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Called only inside the SDK_INT check in startWork, as NotificationChannel exists only from O
     * on. It uses high importance so notifications can pop up, a red light, public lock-screen
     * visibility, and the same vibration pattern as the assigned builder.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createNotificationChannel(Uri soundUri){
        NotificationChannel notificationChannel = new NotificationChannel(
                MyApp.get().getPackageName(),
                MyApp.get().getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableLights(true);
        notificationChannel.setVibrationPattern(new long[]{ 350, 850, 300, 850, 300, 850 });
        notificationChannel.setSound(soundUri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build());
        return notificationChannel;
    }
}
