package ru.drasazo.ordermachine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import orderapi.OrderApiServer;
import ru.drasazo.ordermachine.TestHost;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.fragment.OrderListFragment;

/** J16: logging out from the settings screen, against the stand-in server and without it. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityLogoutTest {

    private OrderApiServer server;

    @Before
    public void setUp() {
        server = TestHost.freshServer();
    }

    /** J16: settings → log out ends the session with the gcm token and brings back the login screen. */
    @Test
    public void logOutFromSettings() throws Exception {
        OrderActivity activity = loggedInWithOrdersAndIboxPro("courier@drasazo.test", "courier123");
        String gcmToken = UserManager.get().getGcmToken(activity);
        assertNotNull(gcmToken);

        tapLogout(activity);
        TestHost.idleUntil(activity::isFinishing);

        assertEquals(gcmToken, server.lastLogoutGcmToken());
        assertNull(server.gcmToken("courier@drasazo.test"));
        assertBackAtTheStart(assertLoggedOut(activity));
    }

    /** A network error logs out all the same, with its toast. */
    @Test
    public void aNetworkErrorLogsOutAllTheSameWithItsToast() throws Exception {
        OrderActivity activity = loggedInWithOrdersAndIboxPro("admin@drasazo.test", "admin123");
        server.stop();

        tapLogout(activity);
        TestHost.idleUntil(activity::isFinishing);

        assertEquals("Ошибка подключения к интернету", ShadowToast.getTextOfLatestToast());
        Intent next = assertLoggedOut(activity);
        TestHost.freshServer(); // for logging in again
        assertBackAtTheStart(next);
    }

    private OrderActivity loggedInWithOrdersAndIboxPro(String login, String password) throws Exception {
        OrderActivity activity = TestHost.launchAndLogin(login, password);
        // startApp registers the FCM token; a pull to refresh loads the orders (the list loads them
        // by itself only on its first start in the process).
        TestHost.idleUntil(() -> server.gcmToken(login) != null && UserManager.get().getGcmToken(activity) != null);
        ((OrderListFragment) activity.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment")).onRefresh();
        TestHost.idleUntil(() -> !OrderManager.get().getCurrentOrders().isEmpty());
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("pref_key_ibox_pro_login", "ibox@drasazo.test")
                .putString("pref_key_ibox_pro_password", "secret")
                .putString("pref_key_ibox_pro_tax_percent", "20")
                .commit();
        return activity;
    }

    /** Opens settings with the list toolbar's icon and taps the logout row, as a user does. */
    private static void tapLogout(OrderActivity activity) {
        TestHost.clickPreference(TestHost.openSettings(activity), "pref_key_logout");
    }

    /**
     * No current account, ibox pro and orders cleared, and the app's launch intent started again;
     * returns that intent.
     */
    private static Intent assertLoggedOut(OrderActivity activity) {
        assertNull(UserManager.get().getCurrentAccount(activity));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertNull(prefs.getString("pref_key_ibox_pro_login", null));
        assertNull(prefs.getString("pref_key_ibox_pro_password", null));
        assertNull(prefs.getString("pref_key_ibox_pro_tax_percent", null));
        assertTrue(OrderManager.get().getCurrentOrders().isEmpty());

        // The last activity started (Robolectric hands out the newest first).
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The launch shows the login screen's path: no list, and a login there starts the app. */
    private static void assertBackAtTheStart(Intent next) throws Exception {
        OrderActivity again = Robolectric.buildActivity(OrderActivity.class, next).setup().get();
        assertFalse(again.isFinishing());
        assertNull(again.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment"));
        TestHost.submit(TestHost.openLoginScreen(), "courier2@drasazo.test", "courier234");
        TestHost.idleUntil(() -> again.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment") != null);
        assertEquals("courier2@drasazo.test", UserManager.get().getCurrentUser(again).getLogin());
    }
}
