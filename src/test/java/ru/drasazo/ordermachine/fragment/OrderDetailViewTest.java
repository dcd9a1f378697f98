/*
 * Robolectric tests for what the order detail screen shows: items, sums, bonuses, map markers,
 * cash change, external courier, cancel reason and the back navigation. Each test logs in through
 * TestHost against a fresh server and opens an order, either from a list row or through
 * onOrderSelected. It then waits through detail() until the toolbar shows that order's number and
 * reads the views by id. Expected times come from the server's timestamps converted to the system
 * zone, so the assertions hold in any zone.
 */
package ru.drasazo.ordermachine.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Currency;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import orderapi.OrderApiServer;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.TestHost;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.OrderManager;

/**
 * A 2000 dp tall screen, so every list row and detail section is laid out and findable by id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrderDetailViewTest {

    /**
     * The symbol depends on the default locale, so expected sums are built from it rather than
     * hard-coded.
     */
    private static final String RUB = Currency.getInstance("RUB").getSymbol();

    private OrderApiServer server;
    private OrderActivity activity;

    @Before
    public void setUp() {
        server = TestHost.freshServer();
        OrderListFragment.mRefreshOrdersOnStart = false;
    }

    @After
    public void tearDown() {
        if (activity != null) {
            // every detail on the back stack, so that none is started again to poll into the next test
            activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void login(String login, String password) throws Exception {
        activity = TestHost.launchAndLogin(login, password);
        SwipeRefreshLayout spinner = activity.findViewById(R.id.order_list_refresh);
        TestHost.idleUntil(() -> !OrderManager.get().getCouriers().isEmpty() && !spinner.isRefreshing());
        // After the refresh chain finishes, one more pass of the main looper lets the list bind
        // its rows before a test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentByTag(OrderListFragment.TAG);
    }

    /** Waits until the detail screen shows the order it was opened for. */
    private View detail(String number) {
        // The number check makes sure this is the requested order and not the detail of an earlier
        // one that is still shown.
        TestHost.idleUntil(() -> shown() instanceof OrderDetailFragment && shown().getView() != null
                && text(shown().getView(), R.id.tv_detail_toolbar_order_number).equals("Заказ #" + number));
        return shown().getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedOrderShowsItsDetailItemsAndMapPollsAndGoesBack() throws Exception {
        login("courier@drasazo.test", "courier123");
        RecyclerView list = activity.findViewById(R.id.order_list);
        // Only children that are laid out are searched. The h2000dp screen keeps A-1003 among
        // them.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(R.id.tv_order_number);
            if (number != null && number.getText().toString().equals("#A-1003")) {
                list.getChildAt(i).findViewById(R.id.order_item_content).performClick();
            }
        }
        View screen = detail("A-1003");
        ViewGroup items = screen.findViewById(R.id.layout_order_detail_items_content);
        TestHost.idleUntil(() -> items.getChildCount() == 3); // from the buddies call

        assertEquals("Готовится", text(screen, R.id.tv_detail_toolbar_order_status));
        // The expected time is the server's pick_up_at in the system zone, formatted as H:mm with
        // an unpadded hour. For example, 9 hours and 5 minutes give "9:05".
        ZonedDateTime pickUp = OffsetDateTime.parse(server.order(1003).get("pick_up_at").getAsString())
                .atZoneSameInstant(ZoneId.systemDefault());
        assertEquals(String.format("%d:%02d", pickUp.getHour(), pickUp.getMinute()), text(screen, R.id.tv_order_detail_pick_up_time));
        assertEquals("Drasazo Центр", text(screen, R.id.tv_order_detail_restaurant_name));
        assertEquals("Костя Курьеров", text(screen, R.id.tv_order_detail_courier_name));
        assertEquals("Иван Клиентов", text(screen, R.id.tv_order_detail_client_name));
        assertEquals("Картой онлайн", text(screen, R.id.tv_order_detail_payment_source));
        assertEquals("Не оплачен", text(screen, R.id.tv_order_detail_payment_status));
        // the total 1130 plus the 120 discount, then the 150 delivery on top
        assertEquals("1250.0 " + RUB, text(screen, R.id.tv_order_detail_total_sum));
        assertEquals("1400.00 " + RUB, text(screen, R.id.tv_order_detail_final_sum));
        assertEquals("100.00 " + RUB, text(screen, R.id.tv_order_detail_used_bonuses));
        // This counts child views only, not what the bonus rows say.
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.layout_order_detail_bonuses_content)).getChildCount());
        assertEquals("Рамен", text(items.getChildAt(0), R.id.tv_order_detail_list_item_name));
        assertEquals("Моти", text(items.getChildAt(2), R.id.tv_order_detail_list_item_name));

        SupportMapFragment mapFragment = (SupportMapFragment) shown().getChildFragmentManager()
                .findFragmentById(R.id.order_detail_map_container);
        // This one-element array lets the lambda store the map. Reading map[0] on the next line
        // assumes that getMapAsync runs its callback before it returns; otherwise map[0] is null
        // and getMarkers throws.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(ready -> map[0] = ready);
        List<Marker> markers = map[0].getMarkers();
        // The client's marker is added before the restaurant's.
        assertEquals("Иван Клиентов", markers.get(0).getTitle());
        assertEquals("Drasazo Центр", markers.get(1).getTitle());

        // Someone else moves the order on; the detail polls it every five seconds.
        TestHost.callAs("admin@drasazo.test", "admin123", "PUT", "/api/orders/1003/status?status=prepared");
        // idleUntil keeps the looper running until the next poll brings the new status.
        TestHost.idleUntil(() -> text(screen, R.id.tv_detail_toolbar_order_status).equals("Готов"));

        screen.findViewById(R.id.iv_detail_toolbar_back).performClick();
        // The looper has to run for the back-stack pop to finish before the list fragment is
        // expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof OrderListFragment);
    }

    @Test
    public void detailShowsChangeForCashTheExternalCourierAndTheCancelReason() throws Exception {
        // The admin logs in, so orders 1001, 1010 and 1008 can be opened directly by id.
        login("admin@drasazo.test", "admin123");

        activity.onOrderSelected(1001);
        View cash = detail("A-1001");
        assertEquals("Арбат 10", text(cash, R.id.tv_order_detail_client_address));
        assertEquals("Наличные", text(cash, R.id.tv_order_detail_payment_source));
        assertEquals("5000", text(cash, R.id.tv_order_detail_payment_change));
        // Popping back to the list before opening the next order means detail() then waits for a
        // new fragment.
        activity.getSupportFragmentManager().popBackStackImmediate();

        activity.onOrderSelected(1010);
        View external = detail("A-1010");
        assertEquals("Яндекс Доставка", text(external, R.id.tv_order_detail_external_courier_status_label));
        assertEquals("Курьер назначен", text(external, R.id.tv_order_detail_external_courier_status));
        // The order has an external courier's status but no own courier, so the no-courier label
        // is shown as well.
        assertEquals(View.VISIBLE, external.findViewById(R.id.tv_order_detail_no_courier).getVisibility());
        // The message time is converted from its fixed offset to the system zone, just like the
        // pick-up time above.
        ZonedDateTime said = OffsetDateTime.parse("2026-12-18T10:05:00+03:00").atZoneSameInstant(ZoneId.systemDefault());
        assertEquals(String.format("%d:%02d", said.getHour(), said.getMinute()), text(external, R.id.tv_order_message_date));
        activity.getSupportFragmentManager().popBackStackImmediate();

        activity.onOrderSelected(1008);
        View undone = detail("A-1008");
        assertEquals("Отменен", text(undone, R.id.tv_detail_toolbar_order_status));
        assertEquals("Клиент отказался", text(undone, R.id.tv_cancel_reason));
        assertEquals("Не дозвонились", text(undone, R.id.tv_cancel_comment));
    }
}
