/*
 * Runs LocationService for a courier and for an admin against the test server, feeding GPS fixes
 * through TestHost.gpsFix. For the courier, each fix is posted as a position, stored in
 * LocationManager and broadcast. Coming near the restaurant of an order shows a notification whose
 * action sends an arrival message and clears only that notification. For the admin the service is
 * started directly, and the fix is kept but neither posted nor notified. setUp clears the location
 * held by LocationManager and turns off the list fragment's refresh on start before granting fine
 * location.
 */
package ru.drasazo.ordermachine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import orderapi.OrderApiServer;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.TestHost;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.LocationManager;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.fragment.OrderListFragment;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private OrderApiServer server;

    @Before
    public void setUp() {
        server = TestHost.freshServer();
        OrderListFragment.mRefreshOrdersOnStart = false;
        LocationManager.get().updateLocation(null); // as in a fresh process
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Logs in and waits for the list to load the orders and restaurants the service reads. */
    private void login(String login, String password) throws Exception {
        OrderActivity activity = TestHost.launchAndLogin(login, password);
        SwipeRefreshLayout spinner = activity.findViewById(R.id.order_list_refresh);
        // Waits until couriers are loaded and the refresh spinner has stopped, so the service
        // reads complete order data.
        TestHost.idleUntil(() -> !OrderManager.get().getCouriers().isEmpty() && !spinner.isRefreshing());
    }

    private Intent startedLocationService() {
        // Returns the first recorded start of LocationService, or null when login did not start
        // it.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(LocationService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void courierPositionsArePostedAndNearARestaurantTheArrivalCanBeConfirmed() throws Exception {
        // Accepting order 1002 happens before login, so the orders loaded at login already include
        // the acceptance.
        TestHost.callAs("courier@drasazo.test", "courier123", "PUT", "/api/orders/1002/confirm"); // accepted
        login("courier@drasazo.test", "courier123");
        Intent start = startedLocationService();
        assertNotNull("startApp starts the location service for a courier", start);
        // Builds the service from the intent login recorded and runs its start command, which puts
        // it in the foreground with the notification checked below.
        LocationService service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Передача местоположения", foreground.extras.getString(Notification.EXTRA_TITLE));

        TestHost.gpsFix(55.7605, 37.6136); // 300 m from Drasazo Центр: outside the 200 m pickup areas
        // Waits until the server has exactly one position, the fix just given.
        TestHost.idleUntil(() -> server.positions().size() == 1);
        JsonObject position = server.positions().get(0);
        assertEquals(31, position.get("courier_id").getAsLong());
        assertEquals(55.7605, position.get("lat").getAsDouble(), 1e-9);
        // At 300 m the courier is outside the pickup area, so no notification for 1002 yet.
        assertNull(shadowOf(notifications).getNotification(1002));

        TestHost.gpsFix(55.7580, 37.6136); // 22 m away
        TestHost.idleUntil(() -> server.positions().size() == 2);
        assertEquals(55.7580, LocationManager.get().getLocation().getLatitude(), 1e-9);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast carries the new fix under BROADCAST_EXTRA_LOCATION.
        Location broadcast = broadcasts.get(broadcasts.size() - 1).getParcelableExtra(LocationService.BROADCAST_EXTRA_LOCATION);
        assertEquals(55.7580, broadcast.getLatitude(), 1e-9);
        // 1002 and 1006, not 1003: it already has the courier's arrival message.
        assertNull(shadowOf(notifications).getNotification(1003));
        Notification near = shadowOf(notifications).getNotification(1002);
        assertEquals("Вы рядом с рестораном", near.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Подтвердить", near.actions[0].title.toString());

        // Each notification confirms its own order and clears only itself.
        shadowOf(notifications).getNotification(1006).actions[0].actionIntent.send();
        // Sending the first action of 1006's notification must produce one server message for
        // 1006, then clear 1006 while 1002's notification stays.
        TestHost.idleUntil(() -> server.messages().size() == 1);
        assertEquals(1006, server.messages().get(0).get("order_id").getAsLong());
        assertNull(shadowOf(notifications).getNotification(1006));
        assertNotNull(shadowOf(notifications).getNotification(1002));
        near.actions[0].actionIntent.send();
        TestHost.idleUntil(() -> server.messages().size() == 2);
        assertEquals(1002, server.messages().get(1).get("order_id").getAsLong());
        assertEquals("courier_restaurant_arriving", server.messages().get(1).get("category").getAsString());
        // The message carries category courier_restaurant_arriving and the api user id of the
        // courier login.
        assertEquals(5, server.messages().get(1).get("api_user_id").getAsLong());
        assertNull(shadowOf(notifications).getNotification(1002));
    }

    @Test
    public void staffLocationIsKeptButNeitherPostedNorNotified() throws Exception {
        login("admin@drasazo.test", "admin123");
        // The service is only started for couriers, so no start is recorded after the admin login.
        assertNull("startApp starts the location service for couriers only", startedLocationService());
        // LocationReceiver starts it for anyone, e.g. after the activity went away.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);

        TestHost.gpsFix(55.7580, 37.6136); // 22 m from the restaurant of 1002, which the admin has accepted
        assertEquals(55.7580, LocationManager.get().getLocation().getLatitude(), 1e-9);
        // Although the admin has accepted 1002 and is 22 m away, no notification is shown.
        assertNull(shadowOf(notifications).getNotification(1002));
        // AsyncTasks run one at a time: once a later one is done, the post has been decided on.
        boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done[0] = true;
            }
        }.execute();
        TestHost.idleUntil(() -> done[0]);
        // With the later task finished, an empty position list shows that the fix was not posted.
        assertTrue(server.positions().isEmpty());
    }
}
