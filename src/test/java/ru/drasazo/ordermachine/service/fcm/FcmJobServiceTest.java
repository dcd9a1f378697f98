/*
 * Feeds FCM pushes through TestHost.deliverPush and checks how they are handled. Each push is
 * stored as JSON in the "push_list" preferences with an upper-case type, or as PARSE_ERROR when
 * its type or order id cannot be used. Valid pushes are shown as notifications whose id is the
 * order id. push builds a full payload as alternating keys and values, at formats times the way
 * the server writes them, storedTypes reads the stored types back in order, and text reads one
 * field of the notification for an order. The tests cover titles and texts per type, muting, the
 * reschedule text, and the flags set by the loud notification settings.
 */
package ru.drasazo.ordermachine.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.TestHost;

@RunWith(RobolectricTestRunner.class)
public class FcmJobServiceTest {

    /**
     * The loops push TYPES[i] for order 1001 + i, so order_cancelled at index 2 becomes order
     * 1003.
     */
    private static final String[] TYPES =
            {"order_assigned", "order_rescheduled", "order_cancelled", "order_added", "order_changed", "order_message"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        TestHost.freshServer();
    }

    /** 18 December 2026 at this time of day, as the server writes it, in the device's zone. */
    private static String at(int hour, int minute) {
        // GregorianCalendar counts months from zero, so 11 is the last month; the Z pattern
        // appends the device's zone offset, so at(10, 15) ends in T10:15:00 followed by an offset
        // such as +0300.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new GregorianCalendar(2026, 11, 18, hour, minute).getTime());
    }

    /** A push with every field the server sends; pairs given after the id replace the defaults. */
    private static void push(String type, long orderId, String... changed) {
        // Defaults give pick-up at 10:15 and delivery at 11:40, both marked unchanged, with source
        // foodfox and order number "A-" plus the id.
        List<String> data = new ArrayList<>(Arrays.asList("type", type, "order_id", String.valueOf(orderId),
                "title", "Заказ изменен клиентом", "muted", "false", "source", "foodfox", "order_number", "A-" + orderId,
                "pick_up_at", at(10, 15), "pick_up_at_changed", "false", "delivery_at", at(11, 40), "delivery_at_changed", "false"));
        // Extra strings are appended after the defaults as key, value pairs, so they must come in
        // pairs to keep keys and values aligned.
        data.addAll(Arrays.asList(changed));
        TestHost.deliverPush(data.toArray(new String[0]));
    }

    private List<String> storedTypes() {
        List<String> types = new ArrayList<>();
        // The "[]" default gives an empty list when nothing has been stored.
        for (JsonElement push : JsonParser.parseString(app.getSharedPreferences("push_list", 0).getString("LIST", "[]")).getAsJsonArray()) {
            types.add(push.getAsJsonObject().get("type").getAsString());
        }
        return types;
    }

    private String text(long orderId, String key) {
        // The notification id is the order id cast to int, and String.valueOf turns a missing
        // extra into "null" instead of throwing.
        return String.valueOf(shadowOf(notifications).getNotification((int) orderId).extras.getCharSequence(key));
    }

    @Test
    public void everyTypeIsShownWithItsTitleAndStored() {
        for (int i = 0; i < TYPES.length; i++) {
            push(TYPES[i], 1001 + i);
        }

        assertEquals(Arrays.asList("ORDER_ASSIGNED", "ORDER_RESCHEDULED", "ORDER_CANCELLED", "ORDER_ADDED",
                "ORDER_CHANGED", "ORDER_MESSAGE"), storedTypes());
        // Six pushes for six different orders give six notifications.
        assertEquals(6, shadowOf(notifications).size());
        assertEquals("Вам назначен заказ", text(1001, Notification.EXTRA_TITLE));
        assertEquals("Откройте приложение, чтобы посмотреть заказ", text(1001, Notification.EXTRA_TEXT));
        assertEquals("Время заказа изменено", text(1002, Notification.EXTRA_TITLE));
        assertEquals("Заказ отменен", text(1003, Notification.EXTRA_TITLE));
        assertEquals("Заказ был отменен", text(1003, Notification.EXTRA_TEXT));
        assertEquals("Новый заказ", text(1004, Notification.EXTRA_TITLE));
        assertEquals("Поступил новый заказ", text(1004, Notification.EXTRA_TEXT));
        assertEquals("Заказ изменен клиентом", text(1005, Notification.EXTRA_TITLE));
        assertEquals("Заказ изменен", text(1005, Notification.EXTRA_TEXT));
        // An order_message push without a message gets the title "Заказ #" followed by its order
        // number.
        assertEquals("Заказ #A-1006", text(1006, Notification.EXTRA_TITLE));
        push("order_message", 1007, "message", "Курьер у подъезда");
        assertEquals("Курьер у подъезда", text(1007, Notification.EXTRA_TEXT));
        // foodfox and delivery_club pushes ring with the buzzer
        assertEquals(Uri.parse("android.resource://ru.drasazo.ordermachine/" + R.raw.buzzer),
                notifications.getNotificationChannel(app.getPackageName()).getSound());
    }

    @Test
    public void unparsablePushesAreStoredAsParseErrorsAndNotShown() {
        // An unknown type, order id 0, a non-numeric order id and a missing type are all stored,
        // each as PARSE_ERROR.
        push("order_teleported", 1001);
        push("order_added", 0);
        TestHost.deliverPush("type", "order_added", "order_id", "A-1001");
        TestHost.deliverPush("order_id", "1001");

        // None of the four is shown.
        assertEquals(Arrays.asList("PARSE_ERROR", "PARSE_ERROR", "PARSE_ERROR", "PARSE_ERROR"), storedTypes());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void mutedPushesAreStoredButOnlyAssignedRescheduledAndCancelledAreShown() {
        for (int i = 0; i < TYPES.length; i++) {
            // "TRUE" in upper case still counts as muted.
            push(TYPES[i], 1001 + i, "muted", "TRUE");
        }

        assertEquals(6, storedTypes().size());
        // All six are stored, but only the first three types are shown.
        assertEquals(3, shadowOf(notifications).size());
        assertEquals("Вам назначен заказ", text(1001, Notification.EXTRA_TITLE));
        assertEquals("Время заказа изменено", text(1002, Notification.EXTRA_TITLE));
        assertEquals("Заказ отменен", text(1003, Notification.EXTRA_TITLE));
    }

    @Test
    public void rescheduleTextNamesTheChangedTimes() {
        // Both times changed: the short text stays generic and the big text lists both new times
        // by day, month name and HH:mm.
        push("order_rescheduled", 2001, "pick_up_at_changed", "true", "delivery_at_changed", "true");
        push("order_rescheduled", 2002, "delivery_at_changed", "true");
        push("order_rescheduled", 2003, "pick_up_at_changed", "true", "pick_up_at", "скоро");
        push("order_rescheduled", 2004, "pick_up_at_changed", "true", "message", "Время перенесено");

        assertEquals("Изменено время заказа", text(2001, Notification.EXTRA_TEXT));
        assertEquals("Новое время выдачи: 18 декабря, 10:15\nНовое время доставки: 18 декабря, 11:40",
                text(2001, Notification.EXTRA_BIG_TEXT));
        // With only delivery changed, its line alone becomes the text.
        assertEquals("Новое время доставки: 18 декабря, 11:40", text(2002, Notification.EXTRA_TEXT));
        // A pick-up time that cannot be parsed, here "скоро", falls back to the generic text.
        assertEquals("Изменено время заказа", text(2003, Notification.EXTRA_TEXT));
        // A message in the push replaces the time text.
        assertEquals("Время перенесено", text(2004, Notification.EXTRA_TEXT));
    }

    @Test
    public void loudNotificationsAreOngoingAndRepeatIsInsistent() {
        // commit writes synchronously, so each push is handled with these settings already stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_loud_notifications", true)
                .putBoolean("pref_key_loud_notifications_repeat", true).commit();
        push("order_added", 3001);
        push("order_assigned", 3002);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_loud_notifications", false)
                .putBoolean("pref_key_loud_notifications_repeat", false).commit();
        push("order_added", 3003);

        int added = shadowOf(notifications).getNotification(3001).flags;
        int assigned = shadowOf(notifications).getNotification(3002).flags;
        int quiet = shadowOf(notifications).getNotification(3003).flags;
        // Loud with repeat makes order_added ongoing and insistent but order_assigned only
        // insistent; with both off, neither flag is set.
        assertTrue((added & Notification.FLAG_ONGOING_EVENT) != 0 && (added & Notification.FLAG_INSISTENT) != 0);
        assertTrue((assigned & Notification.FLAG_ONGOING_EVENT) == 0 && (assigned & Notification.FLAG_INSISTENT) != 0);
        assertTrue((quiet & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT)) == 0);
    }
}
