/*
 * Robolectric tests for how the courier's order detail screen reacts to location fixes: the
 * arrived-at-restaurant button and the delivery-completion button with its reason line. Each test
 * logs in, starts LocationService, opens an order and then feeds fixes through TestHost.gpsFix,
 * checking the screen after each fix. The server, the static list flag and the LocationManager
 * singleton outlive a single test, so setUp resets all three. tearDown empties the back stack so
 * that no detail keeps polling.
 */
package ru.drasazo.ordermachine.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Currency;

import org.junit.After;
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
import ru.drasazo.ordermachine.service.LocationService;

/** The courier's detail screen follows the positions LocationService broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailLocationTest {

    private OrderApiServer server;
    private OrderActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test starts every order from the same seeded state.
        server = TestHost.freshServer();
        // A static flag that outlives the test, so it is set here before each test.
        OrderListFragment.mRefreshOrdersOnStart = false;
        // LocationManager is a singleton, so a fix from an earlier test would still be known
        // without this reset.
        LocationManager.get().updateLocation(null); // as in a fresh process
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The courier accepts 1002 through the API before logging in, so the list already loads it
        // as accepted.
        TestHost.callAs("courier@drasazo.test", "courier123", "PUT", "/api/orders/1002/confirm"); // accepted
    }

    @After
    public void tearDown() {
        // activity stays null if a test fails before logging in.
        if (activity != null) {
            // every detail on the back stack, so that none is started again to poll into the next test
            activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** The courier logs in, the location service runs, and the detail of 1002 is open. */
    private View openAsCourier() throws Exception {
        loginAsCourier("courier@drasazo.test", "courier123");
        return open(1002);
    }

    private void loginAsCourier(String login, String password) throws Exception {
        activity = TestHost.launchAndLogin(login, password);
        SwipeRefreshLayout spinner = activity.findViewById(R.id.order_list_refresh);
        // The list's refresh has finished once the couriers are loaded and the spinner has
        // stopped, so opening an order cannot race that chain.
        TestHost.idleUntil(() -> !OrderManager.get().getCouriers().isEmpty() && !spinner.isRefreshing());
        // The service is created and started by hand with flags 0 and start id 1, because no
        // component of the test starts it.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
    }

    private View open(long orderId) {
        activity.onOrderSelected(orderId);
        // The detail is looked up under the list's tag. A non-empty status text marks the point
        // where the order has been bound, not just where the view was inflated.
        TestHost.idleUntil(() -> shown() instanceof OrderDetailFragment && shown().getView() != null
                && ((TextView) shown().getView().findViewById(R.id.tv_detail_toolbar_order_status)).length() > 0);
        return shown().getView();
    }

    /**
     * Returns whichever fragment currently holds OrderListFragment.TAG: the list, or the detail
     * that replaced it.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentByTag(OrderListFragment.TAG);
    }

    @Test
    public void insideThePickupAreaTheArrivedButtonShowsUntilTheArrivalIsSent() throws Exception {
        View screen = openAsCourier();
        View arrived = screen.findViewById(R.id.btnAcceptNearRestaurant);
        // With no fix yet, the distance is unknown and the button stays hidden.
        assertEquals(View.GONE, arrived.getVisibility()); // no position yet

        TestHost.gpsFix(55.7605, 37.6136); // 300 m from Drasazo Центр: outside the 200 m area
        assertEquals(View.GONE, arrived.getVisibility());
        TestHost.gpsFix(55.7580, 37.6136); // 22 m away
        assertEquals(View.VISIBLE, arrived.getVisibility());

        arrived.performClick();
        // This waits for both sides: the server has stored the one message, and the local order
        // has picked it up.
        TestHost.idleUntil(() -> server.messages().size() == 1
                && OrderManager.get().getOrderById(1002).getMessages().size() == 1);
        assertEquals("courier_restaurant_arriving", server.messages().get(0).get("category").getAsString());
        // The same fix again makes the screen re-evaluate the button now that the arrival message
        // exists.
        TestHost.gpsFix(55.7580, 37.6136);
        assertEquals(View.GONE, arrived.getVisibility());
    }

    /**
     * Opened with a position known, as from a push in a new process, before the restaurants are
     * loaded; its restaurant has no coordinates either. The order and its map are still shown in
     * full.
     */
    @Test
    public void withoutItsRestaurantsPlaceTheOrderIsStillShownInFull() throws Exception {
        loginAsCourier("courier2@drasazo.test", "courier234");
        // The fix comes before the clear, so a position is known while the order data is not.
        TestHost.gpsFix(55.7580, 37.6136);
        OrderManager.get().clear();
        View screen = open(1004);
        // This waits for the map child fragment, so the map is created even without restaurant
        // coordinates.
        TestHost.idleUntil(() -> shown().getChildFragmentManager().findFragmentById(R.id.order_detail_map_container) != null);

        TextView next = screen.findViewById(R.id.btnNextAction);
        assertEquals(activity.getString(R.string.action_delivery), next.getText().toString());
        // The sum has two decimals and the RUB symbol from java.util.Currency in the default
        // locale, the same way the screen is expected to format it.
        assertEquals("1060.00 " + Currency.getInstance("RUB").getSymbol(),
                ((TextView) screen.findViewById(R.id.tv_order_detail_final_sum)).getText().toString());
    }

    @Test
    public void inDeliveryCompletionIsEnabledOnlyInsideTheDeliveryArea() throws Exception {
        // The admin moves 1002 to delivery before the courier opens it, so the detail starts with
        // the completion button.
        TestHost.callAs("admin@drasazo.test", "admin123", "PUT", "/api/orders/1002/status?status=delivery");
        View screen = openAsCourier();
        TextView complete = screen.findViewById(R.id.btnNextAction);
        TextView reason = screen.findViewById(R.id.tv_cant_set_as_delivered);
        assertEquals("Заказ доставлен", complete.getText().toString());
        assertFalse(complete.isEnabled());
        assertEquals("Нельзя отметить заказ доставленным: местоположение не определено. Нужно находиться ближе 300 м к клиенту",
                reason.getText().toString());

        TestHost.gpsFix(55.7578, 37.6136); // at the restaurant, about 1.7 km from the client
        assertFalse(complete.isEnabled());
        assertEquals(View.VISIBLE, reason.getVisibility());
        // Only the prefix up to the first digit is checked, so the wording and rounding of the 1.7
        // km distance can change without breaking the test.
        assertTrue(reason.getText().toString().startsWith("Нельзя отметить заказ доставленным: нужно находиться ближе 300 м к клиенту, сейчас до него 1"));

        TestHost.gpsFix(55.7530, 37.5884); // 33 m from the client
        assertTrue(complete.isEnabled());
        assertEquals(View.GONE, reason.getVisibility());
    }
}
