package ru.drasazo.ordermachine.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import orderapi.OrderApiServer;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.TestHost;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.data.UserManager;

/** A tall screen, so that every row of the list is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrderListFragmentTest {

    private OrderApiServer server;
    private OrderActivity activity;

    @Before
    public void setUp() {
        server = TestHost.freshServer();
        OrderListFragment.mRefreshOrdersOnStart = false; // as in a fresh process
    }

    /** Logs in and waits until the refresh chain has run to its end and the spinner stopped. */
    private void login(String login, String password) throws Exception {
        activity = TestHost.launchAndLogin(login, password);
        TestHost.idleUntil(() -> !OrderManager.get().getCouriers().isEmpty() && !spinner().isRefreshing());
    }

    private SwipeRefreshLayout spinner() {
        return activity.findViewById(R.id.order_list_refresh);
    }

    private OrderListFragment list() {
        return (OrderListFragment) activity.getSupportFragmentManager().findFragmentByTag(OrderListFragment.TAG);
    }

    /** What each row shows: an order's number or a header's title. */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.order_list);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_order_number);
            if (text == null) {
                text = (TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            }
            rows.add(text.getText().toString());
        }
        return rows;
    }

    /** Binds the row showing the first order to the second one's position, as a scrolled list reuses rows. */
    private View rebind(String shown, String next) {
        RecyclerView list = activity.findViewById(R.id.order_list);
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(rows().indexOf(shown)));
        assertEquals(View.VISIBLE, payment(row.itemView));
        list.getAdapter().bindViewHolder(row, rows().indexOf(next));
        return row.itemView;
    }

    private static int payment(View row) {
        return row.findViewById(R.id.tv_order_payment).getVisibility();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tv_list_toolbar_title)).getText().toString();
    }

    @Test
    public void courierSeesOwnOrdersInInboxUntilAcceptedThenInAccepted() throws Exception {
        login("courier@drasazo.test", "courier123");

        assertEquals("Текущие заказы", title());
        // 1002 is assigned but not yet accepted; 1006 and 1003 follow by delivery time.
        assertEquals(Arrays.asList("Текущие заказы", "#A-1002", "Принятые заказы", "#A-1006", "#A-1003"), rows());
        // The orders get their restaurants from the restaurants call further down the chain.
        RecyclerView list = activity.findViewById(R.id.order_list);
        assertEquals("Drasazo Центр", ((TextView) list.getChildAt(1).findViewById(R.id.tv_order_restaurant_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_order_list_no_orders).getVisibility());
        // The courier's archive has nothing cancelled, so that section has no header either.
        activity.findViewById(R.id.switch_archive_list_toolbar).performClick();
        assertEquals(Arrays.asList("Доставленные", "#A-1007"), rows());
        TestHost.idleUntil(() -> !spinner().isRefreshing());
    }

    @Test
    public void archiveSwitchShowsDeliveredAndCancelledSectionsAndBack() throws Exception {
        login("manager@drasazo.test", "manager123");
        View archiveSwitch = activity.findViewById(R.id.switch_archive_list_toolbar);

        archiveSwitch.performClick();
        assertEquals("Архив заказов", title());
        List<String> archive = Arrays.asList("Доставленные", "#A-1007", "Отмененные", "#A-1008");
        assertEquals(archive, rows());
        TestHost.idleUntil(() -> !spinner().isRefreshing());
        assertEquals(archive, rows()); // the switch reloaded the lists; the sections are not repeated
        // A row reused for a cash order loses the card order's payment label.
        assertEquals(View.GONE, payment(rebind("#A-1008", "#A-1007")));

        archiveSwitch.performClick();
        assertEquals("Текущие заказы", title());
        List<String> rows = rows();
        // A manager confirms pending orders: both are in the inbox, the other seven accepted.
        assertEquals("Текущие заказы", rows.get(0));
        assertTrue(rows.subList(1, 3).containsAll(Arrays.asList("#A-1001", "#B-1011")));
        assertEquals("Принятые заказы", rows.get(3));
        assertEquals(11, ((RecyclerView) activity.findViewById(R.id.order_list)).getAdapter().getItemCount());
        assertEquals(View.GONE, payment(rebind("#A-1002", "#A-1001")));
        TestHost.idleUntil(() -> !spinner().isRefreshing());
    }

    @Test
    public void withoutInboxNoHeadersAndAnEmptyArchiveShowsTheNoOrdersHint() throws Exception {
        login("courier2@drasazo.test", "courier234");
        View noOrders = activity.findViewById(R.id.layout_order_list_no_orders);
        assertEquals(Arrays.asList("#A-1004"), rows()); // accepted only: no headers
        assertEquals(View.GONE, noOrders.getVisibility());

        activity.findViewById(R.id.switch_archive_list_toolbar).performClick();
        assertEquals(View.VISIBLE, noOrders.getVisibility());
        TestHost.idleUntil(() -> !spinner().isRefreshing());
        assertEquals(View.VISIBLE, noOrders.getVisibility());
    }

    @Test
    public void expiredSessionOnPullToRefreshRestartsAtLogin() throws Exception {
        login("courier@drasazo.test", "courier123");
        TestHost.freshServer(); // the server forgets the session token

        list().onRefresh();
        TestHost.idleUntil(activity::isFinishing);

        assertEquals("Ошибка, недействительный пароль", ShadowToast.getTextOfLatestToast());
        assertNull(UserManager.get().getCurrentAccount(activity));
        assertTrue(OrderManager.get().getCurrentOrders().isEmpty());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), restart.getComponent().getClassName());
        // Started again without an account, the activity asks for one instead of showing the list.
        OrderActivity restarted = TestHost.launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(restarted.getSupportFragmentManager().findFragmentByTag(OrderListFragment.TAG));
    }

    /** The list's screen is closed while the refresh runs: its 401 still ends the session. */
    @Test
    public void expiredSessionAfterTheListIsClosedStillRestartsAtLogin() throws Exception {
        ActivityController<OrderActivity> screen = TestHost.launch();
        activity = screen.get();
        TestHost.submit(TestHost.openLoginScreen(), "courier@drasazo.test", "courier123");
        TestHost.idleUntil(() -> list() != null && !OrderManager.get().getCouriers().isEmpty() && !spinner().isRefreshing());
        TestHost.freshServer();

        list().onRefresh();
        screen.pause().stop().destroy();
        TestHost.idleUntil(activity::isFinishing);

        assertNull(UserManager.get().getCurrentAccount(activity));
        assertEquals(OrderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableServerShowsErrorAndStopsSpinner() throws Exception {
        login("courier@drasazo.test", "courier123");
        server.stop();

        list().onRefresh();
        TestHost.idleUntil(() -> ShadowToast.shownToastCount() > 0 && !spinner().isRefreshing());

        assertEquals("Ошибка при обновлении заказов", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(5, rows().size()); // the list keeps what it had
    }
}
