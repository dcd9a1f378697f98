/*
 * Runs push handling end to end with OrderActivity launched and logged in as the courier. A push
 * handed straight to FcmMessagingService and one delivered through TestHost are both processed by
 * the "notification-push" unique work, stored and shown. Tapping a notification opens a new
 * OrderActivity on the order's detail or on the list. Pushes also refresh the open list and detail
 * after an admin changes an order on the server, and start registers the device token. Every
 * activity launched goes into started, and tearDown pauses, stops and destroys each of them.
 */
package ru.drasazo.ordermachine.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import orderapi.OrderApiServer;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.TestHost;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.fragment.OrderDetailFragment;
import ru.drasazo.ordermachine.fragment.OrderListFragment;

/** A tall screen, so that every row of the order list is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FcmMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every activity controller launched, the first from setUp and the rest from tap, so
     * tearDown can shut all of them down.
     */
    private final List<ActivityController<OrderActivity>> started = new ArrayList<>();
    private OrderApiServer server;
    private OrderActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestHost.freshServer();
        OrderListFragment.mRefreshOrdersOnStart = false; // as in a fresh process
        started.add(TestHost.launch());
        activity = started.get(0).get();
        TestHost.submit(TestHost.openLoginScreen(), "courier@drasazo.test", "courier123");
        // setUp waits until row #A-1003 is shown and the refresh has finished, so each test starts
        // from a loaded list.
        TestHost.idleUntil(() -> rows(activity).containsKey("#A-1003")
                && !((SwipeRefreshLayout) activity.findViewById(R.id.order_list_refresh)).isRefreshing());
    }

    /** Stops the screens, so that no order detail keeps polling into the next test. */
    @After
    public void tearDown() {
        // Each controller is shut down in lifecycle order: pause, then stop, then destroy.
        started.forEach(controller -> controller.pause().stop().destroy());
    }

    /** Taps the notification shown for this order and opens what it starts. */
    private OrderActivity tap(long orderId) throws Exception {
        // Drains activity starts already recorded, so the one read after send is the one the
        // notification opened.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start itself opened
        }
        // The notification id is the order id cast to int.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification((int) orderId).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // A recorded start is not launched by itself, so the activity is built from the intent,
        // set up and kept for tearDown.
        started.add(Robolectric.buildActivity(OrderActivity.class, opened).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return started.get(started.size() - 1).get();
    }

    /** The order rows of the open list by the number they show. */
    private static Map<String, View> rows(OrderActivity activity) {
        RecyclerView list = activity.findViewById(R.id.order_list);
        // Idling first lets pending list updates lay out; a missing list yields an empty map and
        // rows without a number view are skipped.
        shadowOf(Looper.getMainLooper()).idle();
        // LinkedHashMap keeps the rows in screen order, which the inbox order assertion relies on.
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(R.id.tv_order_number);
            if (number != null) {
                rows.put(number.getText().toString(), list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String status(View row) {
        // A null row gives a null status, so wait conditions can run before the row exists.
        return row == null ? null : ((TextView) row.findViewById(R.id.tv_order_status)).getText().toString();
    }

    private String detailStatus() {
        TextView status = activity.findViewById(R.id.tv_detail_toolbar_order_status);
        return status == null ? null : status.getText().toString();
    }

    /** Staff moves the order on the server. */
    private static void setStatusOnServer(long orderId, String status) throws Exception {
        TestHost.callAs("admin@drasazo.test", "admin123", "PUT", "/api/orders/" + orderId + "/status?status=" + status);
    }

    @Test
    public void pushesAreStoredShownAndEachOpensItsOwnOrder() throws Exception {
        // 1003's push comes while 1009's is still queued: both are handled, and the work succeeds.
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(Map.of(
                "type", "order_assigned", "order_id", "1009", "order_number", "A-1009",
                "title", "Заказ A-1009", "message", "Заберите заказ A-1009", "muted", "false")));
        TestHost.deliverPush("type", "order_cancelled", "order_id", "1003", "muted", "false");
        // Every work under the unique name must have succeeded; an empty result passes the loop
        // without checks.
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("notification-push").get()) {
            assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
        }

        String history = app.getSharedPreferences("push_list", 0).getString("LIST", "");
        assertTrue(history, history.contains("\"type\":\"ORDER_ASSIGNED\"") && history.contains("\"order_id\":\"1009\""));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getNotification(1009);
        assertEquals("Вам назначен заказ", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Заберите заказ A-1009", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // These pushes carry no source field, and the channel's sound is the siren rather than the
        // buzzer.
        assertEquals(Uri.parse("android.resource://ru.drasazo.ordermachine/" + R.raw.siren),
                notifications.getNotificationChannel(app.getPackageName()).getSound());

        // The notification for 1009 opens OrderDetailFragment under the tag "MyOrderListFragment",
        // with the order id in its arguments.
        Fragment top = tap(1009).getSupportFragmentManager().findFragmentByTag("MyOrderListFragment");
        assertTrue(top instanceof OrderDetailFragment);
        assertEquals(1009, top.getArguments().getLong(OrderActivity.EXTRA_ORDER_ID));
        // a cancelled order opens the list
        top = tap(1003).getSupportFragmentManager().findFragmentByTag("MyOrderListFragment");
        // The cancelled order 1003 opens OrderListFragment under the same tag.
        assertTrue(top instanceof OrderListFragment);
    }

    @Test
    public void pushesUpdateTheOpenListAndDetail() throws Exception {
        // The status changes on the server first; the muted pushes that follow must still refresh
        // the list.
        setStatusOnServer(1003, "prepared");
        TestHost.deliverPush("type", "order_changed", "order_id", "1003", "muted", "true");
        TestHost.deliverPush("type", "order_added", "order_id", "1009", "muted", "true");
        // "Готов" is the status the row must show once 1003 is prepared.
        TestHost.idleUntil(() -> rows(activity).containsKey("#A-1009") && "Готов".equals(status(rows(activity).get("#A-1003"))));
        // changed in place, added at the end of the inbox
        assertEquals(Arrays.asList("#A-1002", "#A-1009", "#A-1006", "#A-1003"), new ArrayList<>(rows(activity).keySet()));

        // Clicking the row's content opens the detail for order 1006.
        rows(activity).get("#A-1006").findViewById(R.id.order_item_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OrderDetailFragment detail = (OrderDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment");
        TestHost.idleUntil(() -> "В доставке".equals(detailStatus())
                && detail.getChildFragmentManager().findFragmentById(R.id.order_detail_map_container) != null);
        // Keeps the current map fragment, so the check below can tell that it was replaced.
        Fragment map = detail.getChildFragmentManager().findFragmentById(R.id.order_detail_map_container);
        setStatusOnServer(1006, "complete");
        TestHost.deliverPush("type", "order_changed", "order_id", "1006", "muted", "true");
        // Only the push's refresh rebuilds the map; the detail's own polling does not.
        TestHost.idleUntil(() -> "Доставлен".equals(detailStatus())
                && detail.getChildFragmentManager().findFragmentById(R.id.order_detail_map_container) != map);
    }

    @Test
    public void startRegistersTheDeviceToken() {
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // Waits until the server holds the token for the courier, then checks that UserManager
        // kept the same one.
        TestHost.idleUntil(() -> token.equals(server.gcmToken("courier@drasazo.test")));
        assertEquals(token, UserManager.get().getGcmToken(activity));
    }
}
