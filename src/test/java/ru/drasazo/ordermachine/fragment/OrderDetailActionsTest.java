/*
 * Drives the order detail screen against a local test server under Robolectric, checking each
 * button's effect both on screen and in the server's stored order. Every test logs in, which waits
 * for couriers and organizations, then opens an order with show, which waits for the matching
 * detail fragment to finish its first load. tap clicks and waits for the label the re-read order
 * should give, so server-side checks follow only after the round trip. Payment tests register an
 * activity for the payment action and answer it with receiveResult; tearDown pops every detail.
 */
package ru.drasazo.ordermachine.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import orderapi.OrderApiServer;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.TestHost;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.data.OrganizationManager;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.view.DrawableView;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailActionsTest {

    /**
     * The detail's next-action button; its label names the action it takes next, which tap and the
     * tests read as the order's state.
     */
    private static final int NEXT = R.id.btnNextAction;
    private OrderApiServer server;
    private OrderActivity activity;
    private View screen;

    @Before
    public void setUp() {
        server = TestHost.freshServer();
        // Static, so it is set again before the activity is launched in each test.
        OrderListFragment.mRefreshOrdersOnStart = false;
    }

    @After
    public void tearDown() {
        if (activity != null) {
            // Runs pending main-looper tasks first, so work posted by the last action completes
            // before the back stack is emptied.
            idle();
            // every detail on the back stack, so that none is started again to poll into the next test
            activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** Logs in and lets the list load the couriers and organizations the detail reads. */
    private void login(String login, String password) throws Exception {
        activity = TestHost.launchAndLogin(login, password);
        TestHost.idleUntil(() -> !OrderManager.get().getCouriers().isEmpty()
                && OrganizationManager.get().getOrganization(1) != null);
        // Forgets activities started during login, so getNextStartedActivity later returns only
        // what the test's own taps started.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Opens the order as the list does and waits for its first load. */
    private void show(long orderId) {
        activity.onOrderSelected(orderId);
        TestHost.idleUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            // screen is reset on every poll and kept only for a detail fragment whose argument is
            // this id, so a detail left from an earlier show is not taken for the new one.
            screen = f instanceof OrderDetailFragment
                    && f.getArguments().getLong(OrderActivity.EXTRA_ORDER_ID) == orderId ? f.getView() : null;
            // The refresh spinner going off marks the end of the first load.
            return screen != null && !((SwipeRefreshLayout) screen.findViewById(R.id.order_detail_refresh)).isRefreshing();
        });
    }

    private <T extends View> T view(int id) {
        // Assumes show has set screen. The generic return is an unchecked cast, so asking for the
        // wrong type fails where the result is used.
        return screen.findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private JsonObject order(long id) {
        return server.order(id);
    }

    private String status(long id) {
        return order(id).get("status").getAsString();
    }

    /** Taps the button and waits until the re-read order shows the next action. */
    private void tap(int button, int nextLabel) {
        view(button).performClick();
        // Waiting for the label rather than only clicking means the server already holds the new
        // state; for example, tap(NEXT, R.string.action_prepared) returns only once the label
        // reads prepared.
        TestHost.idleUntil(() -> shown(NEXT) && text(NEXT).equals(activity.getString(nextLabel)));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nextStatusButtonMovesTheOrderThroughItsStatuses() throws Exception {
        login("admin@drasazo.test", "admin123");
        show(1002);
        // Each tap moves 1002 one status on: the label says prepared while the server holds
        // preparing, delivery while it holds prepared, and complete while it holds delivery.
        tap(NEXT, R.string.action_prepared);
        assertEquals("preparing", status(1002));
        tap(NEXT, R.string.action_delivery);
        assertEquals("prepared", status(1002));
        tap(NEXT, R.string.action_complete);
        assertEquals("delivery", status(1002));

        // Organization 1 needs a client signature and none is stored.
        view(NEXT).performClick();
        // The toast is read right after the click without idling, and both the button and the
        // status stay as they were.
        assertEquals(activity.getString(R.string.client_sign_required), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(NEXT));
        assertEquals("delivery", status(1002));
    }

    @Test
    public void confirmSetsTheStatusAndAcceptAsRestaurantUsesTheConfirmCall() throws Exception {
        login("admin@drasazo.test", "admin123");
        show(1001);
        tap(NEXT, R.string.action_accept_as_restaurant);
        // The first tap confirms the order without setting restaurant_confirmed_at. Only the
        // second, accepting as restaurant, fills that time and brings up courier assignment.
        assertEquals("confirm", status(1001));
        assertTrue(order(1001).get("restaurant_confirmed_at").isJsonNull());
        tap(NEXT, R.string.action_assign_courier);
        assertTrue(order(1001).get("restaurant_confirmed_at").isJsonPrimitive());
    }

    @Test
    public void courierAcceptsTheOrderThroughTheConfirmCall() throws Exception {
        login("courier@drasazo.test", "courier123");
        show(1002);
        assertEquals(activity.getString(R.string.action_accept_as_courier), text(NEXT));
        view(NEXT).performClick();
        // A courier's acceptance fills courier_confirmed_at, leaves the courier no further action
        // here and keeps the status at confirm. The progress bar must also be gone before the call
        // counts as finished.
        TestHost.idleUntil(() -> !order(1002).get("courier_confirmed_at").isJsonNull()
                && !shown(NEXT) && !shown(R.id.progress_bar_order_detail_btn));
        assertEquals("confirm", status(1002));
    }

    @Test
    public void assignCourierOffersTheRestaurantsCouriersAndSendsTheChoice() throws Exception {
        login("admin@drasazo.test", "admin123");
        show(1009);
        // Before a courier is assigned, 1009 can still be outsourced.
        assertTrue(shown(R.id.btnPlaceOutsource));
        view(NEXT).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Courier 31 works at restaurant 1, courier 33 has no restaurants, courier 32 works elsewhere.
        assertEquals(2, dialog.getListView().getCount());
        assertEquals("Вера Свободная", dialog.getListView().getItemAtPosition(1));
        // Position 1 is courier 33, as the server check below confirms; checking it and pressing
        // the positive button sends that id.
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> text(R.id.tv_order_detail_courier_name).equals("Вера Свободная"));
        assertEquals(33, order(1009).get("courier_id").getAsLong());
        // With a courier set, the next step becomes preparing.
        assertEquals(activity.getString(R.string.action_preparing), text(NEXT));
        // An order with its own courier is not offered for outsourcing.
        assertEquals(View.GONE, view(R.id.btnPlaceOutsource).getVisibility());
    }

    @Test
    public void undoCancelsAtOnceOrAsksForTheOrganizationsReason() throws Exception {
        login("admin@drasazo.test", "admin123");
        show(1011);
        view(R.id.btnUndo).performClick();
        // Order 1011 is cancelled at once, with no reason dialog and no reason stored.
        TestHost.idleUntil(() -> "undo".equals(status(1011)));
        assertTrue(order(1011).get("cancel_reason").isJsonNull());

        show(1001);
        view(R.id.btnUndo).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Submitting with nothing chosen shows an error toast and leaves the dialog up for the
        // next try.
        dialog.findViewById(R.id.button_submit).performClick();
        assertEquals(activity.getString(R.string.error_no_reason_selected), ShadowToast.getTextOfLatestToast());
        ((RadioGroup) dialog.findViewById(R.id.radio_group)).check(2);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.input_layout).getVisibility());
        ((TextView) dialog.findViewById(R.id.edit_text)).setText("Заказал дважды");
        dialog.findViewById(R.id.button_submit).performClick();
        TestHost.idleUntil(() -> shown(R.id.tv_cancel_reason));
        assertEquals("Дубль заказа", text(R.id.tv_cancel_reason));
        assertEquals("Заказал дважды", text(R.id.tv_cancel_comment));
        assertEquals("undo", status(1001));
        assertEquals("Заказал дважды", order(1001).get("cancel_reason_comment").getAsString());
    }

    @Test
    public void disposeIsOfferedAndSentOnlyForAPreparedOrderPastItsShelfLife() throws Exception {
        login("admin@drasazo.test", "admin123");
        show(1005);
        // Order 1005 is not offered disposal.
        assertEquals(View.GONE, view(R.id.btnDispose).getVisibility());
        show(1004);
        view(R.id.btnDispose).performClick();
        // Disposing records one disposal and its time on the server, keeps the order's next action
        // and leaves the dispose button available.
        TestHost.idleUntil(() -> order(1004).get("disposal_count").getAsInt() == 1 && shown(NEXT) && shown(R.id.btnDispose));
        assertTrue(order(1004).get("disposal_at").isJsonPrimitive());
        tap(NEXT, R.string.action_complete);
        // Once the order has moved on so the label reads complete, disposal is no longer offered.
        assertEquals(View.GONE, view(R.id.btnDispose).getVisibility());
    }

    @Test
    public void outsourceIsCancelledAndPlacedOnlyInConfirmStatus() throws Exception {
        login("admin@drasazo.test", "admin123");
        show(1010);
        // 1010 already has an outsourced delivery, so only cancelling is offered. Cancelling marks
        // the external delivery canceled and brings back placing.
        assertEquals(View.GONE, view(R.id.btnPlaceOutsource).getVisibility());
        view(R.id.btnCancelOutsource).performClick();
        TestHost.idleUntil(() -> shown(R.id.btnPlaceOutsource) && !shown(R.id.btnCancelOutsource));
        assertEquals("canceled", order(1010).getAsJsonObject("external_delivery").get("status").getAsString());

        show(1009);
        view(R.id.btnPlaceOutsource).performClick();
        // Placing makes the external delivery active and swaps the two buttons back.
        TestHost.idleUntil(() -> shown(R.id.btnCancelOutsource) && !shown(R.id.btnPlaceOutsource));
        assertTrue(order(1009).getAsJsonObject("external_delivery").get("active").getAsBoolean());
        tap(NEXT, R.string.action_prepared);
        // After 1009 advances past confirm, neither outsourcing button is shown.
        assertEquals(View.GONE, view(R.id.btnCancelOutsource).getVisibility());
        assertEquals(View.GONE, view(R.id.btnPlaceOutsource).getVisibility());
    }

    @Test
    public void clientSignatureIsDrawnUploadedShownAndLetsTheOrderComplete() throws Exception {
        login("admin@drasazo.test", "admin123");
        show(1006);
        assertEquals(activity.getString(R.string.user_sign), text(R.id.btnClientSign));
        view(R.id.btnClientSign).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty canvas is refused with a toast, and the dialog stays open.
        assertEquals("Подпись отсутствует", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        View canvas = find(dialog.getWindow().getDecorView(), v -> v instanceof DrawableView);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // ACTION_DOWN, ACTION_UP and ACTION_MOVE are 0, 1 and 2, so the stroke goes down at x
            // 10, moves to x 90 and lifts at x 50, all at y 20.
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + 40 * action, 20, 0));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> text(R.id.btnClientSign).equals(activity.getString(R.string.show_user_sign)));
        // The first four bytes of the upload, read as ISO-8859-1, are the PNG signature, and the
        // order's client_sign ends with a path named after the order id.
        assertEquals("\u0089PNG", new String(server.lastClientSign(), 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1));
        assertTrue(order(1006).get("client_sign").getAsString().endsWith("/client_signs/1006.png"));

        view(R.id.btnClientSign).performClick();
        // A second tap opens a new dialog, not the drawing one, holding an image view with a
        // drawable loaded.
        TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));

        view(NEXT).performClick();
        // With the signature stored, completing is no longer refused and no further action
        // remains.
        TestHost.idleUntil(() -> "complete".equals(status(1006)) && !shown(NEXT));
    }

    @Test
    public void acceptPaymentHandsTheOrderToIboxProAndMarksItPaid() throws Exception {
        // Switches payment on and sets a 20 percent tax, a login and a password, which reappear in
        // the payment intent below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_ibox_pro_switch", true).putString("pref_key_ibox_pro_tax_percent", "20")
                .putString("pref_key_ibox_pro_login", "box@drasazo.test").putString("pref_key_ibox_pro_password", "secret").commit();
        installIboxPro();
        login("admin@drasazo.test", "admin123");
        show(1006);

        Intent payment = tapAcceptPayment();
        assertEquals("box@drasazo.test", payment.getStringExtra("Email"));
        assertEquals("secret", payment.getStringExtra("Password"));
        assertEquals("Drasazo Order Number: A-1006", payment.getStringExtra("Description"));
        // The amount is the sum of both purchases: 990 + 150 = 1140.
        assertEquals(1140.0, payment.getDoubleExtra("Amount", 0), 0.001);
        JsonArray purchases = purchases(payment);
        assertEquals(2, purchases.size());
        // The 20 percent setting appears as tax code VAT20 on each purchase, and the delivery
        // charge is a purchase of its own.
        assertEquals("{\"Title\":\"Пицца Пепперони\",\"Price\":\"990.0\",\"Quantity\":\"1\",\"TaxCode\":[\"VAT20\"],"
                + "\"1212\":\"1\",\"1214\":\"4\"}", purchases.get(0).toString());
        assertEquals("{\"Title\":\"Доставка\",\"Price\":\"150.0\",\"Quantity\":\"1\",\"TaxCode\":[\"VAT20\"],"
                + "\"1212\":\"4\",\"1214\":\"4\"}", purchases.get(1).toString());

        // receiveResult plays the payment app's reply. A cancel with ErrorMessage shows that
        // message and keeps the button; a cancel without it shows a fixed text.
        shadowOf(activity).receiveResult(payment, Activity.RESULT_CANCELED, new Intent().putExtra("ErrorMessage", "Отказ банка"));
        assertEquals("Отказ банка", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.btnAcceptPayment));
        shadowOf(activity).receiveResult(tapAcceptPayment(), Activity.RESULT_CANCELED, new Intent());
        assertEquals("Платеж не был проведен", ShadowToast.getTextOfLatestToast());

        // A successful result hides the button and marks the cached order as paid in OrderManager.
        shadowOf(activity).receiveResult(tapAcceptPayment(), Activity.RESULT_OK, null);
        assertEquals("Платеж выполнен успешно!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.btnAcceptPayment).getVisibility());
        assertTrue(OrderManager.get().getOrderById(1006).isPaid());
    }

    @Test
    public void acceptPaymentStopsAtAMissingSettingAndLeavesOutFreeDelivery() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_ibox_pro_switch", true).commit();
        login("admin@drasazo.test", "admin123");
        show(1005);
        // 1005 is first moved on until the label reads complete, and only then is payment tried.
        tap(NEXT, R.string.action_complete);
        view(R.id.btnAcceptPayment).performClick();
        // Checks run in order: the payment app is required first, then the tax setting, which is
        // still unset here.
        assertEquals("Не установлено приложение iboxPro", ShadowToast.getTextOfLatestToast());
        installIboxPro();
        idle();
        view(R.id.btnAcceptPayment).performClick();
        assertEquals(activity.getString(R.string.settings_pref_ibox_pro_no_vat), ShadowToast.getTextOfLatestToast());
        // A 10 percent tax is enough to let the payment start.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_key_ibox_pro_tax_percent", "10").commit();

        // Takeaway 1005 has no delivery price, so its salad is the only purchase.
        JsonArray purchases = purchases(tapAcceptPayment());
        assertEquals(1, purchases.size());
        assertEquals("Салат Цезарь", purchases.get(0).getAsJsonObject().get("Title").getAsString());
    }

    @Test
    public void addressOpensTheMapAndPhoneOpensTheDialer() throws Exception {
        login("admin@drasazo.test", "admin123");
        show(1001);
        view(R.id.tv_order_detail_client_address).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // An order with coordinates opens a geo URI carrying its latitude and longitude, with the
        // URL-encoded address as the query.
        assertEquals("geo:55.7522,37.5927?q=%D1%83%D0%BB.+%D0%90%D1%80%D0%B1%D0%B0%D1%82%2C+10%2C+%D0%BA%D0%B2.+5",
                map.getData().toString());
        view(R.id.tv_order_detail_client_phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone opens the dialer with a tel URI rather than placing a call.
        assertEquals("tel:+79161234567", dial.getData().toString());

        show(1005);
        view(R.id.tv_order_detail_client_address).performClick();
        // Tapping the address of takeaway 1005 starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Without coordinates the map app is asked for the address alone.
        show(1011);
        view(R.id.tv_order_detail_client_address).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("geo:0.0,0.0?q=%D1%83%D0%BB."));
    }

    @Test
    public void serverErrorShowsTheServersTextAndBringsTheButtonBack() throws Exception {
        login("admin@drasazo.test", "admin123");
        show(1002);
        // Replacing the stored "Courier access" token with expired makes the server refuse the
        // next call. The server's own message is shown, the button returns, the progress bar is
        // hidden and the status is unchanged.
        AccountManager.get(activity).setAuthToken(UserManager.get().getCurrentAccount(activity), "Courier access", "expired");
        view(NEXT).performClick();
        TestHost.idleUntil(() -> ShadowToast.showedToast("Требуется авторизация"));
        assertTrue(shown(NEXT));
        assertEquals(View.GONE, view(R.id.progress_bar_order_detail_btn).getVisibility());
        assertEquals("confirm", status(1002));

        // Without a reply from the server the action's own message is shown.
        server.stop();
        // Resetting toasts keeps showedToast from matching a message from the earlier failure.
        ShadowToast.reset();
        idle();
        view(NEXT).performClick();
        TestHost.idleUntil(() -> ShadowToast.showedToast("Ошибка при изменении статуса заказа"));
        assertTrue(shown(NEXT));
    }

    private void installIboxPro() {
        ComponentName ibox = new ComponentName("ru.ibox.pro", "ru.ibox.pro.PaymentActivity");
        // Adds the activity and an intent filter for its payment action, so the package manager
        // resolves the intent the detail sends.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(ibox);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(ibox, new IntentFilter("ru.ibox.pro.acceptpayment"));
    }

    private Intent tapAcceptPayment() {
        idle();
        view(R.id.btnAcceptPayment).performClick();
        // Takes the activity started for a result, the one receiveResult answers, and checks that
        // it is the payment action.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("ru.ibox.pro.acceptpayment", intent.getAction());
        return intent;
    }

    private static JsonArray purchases(Intent payment) {
        // The Purchases extra is a JSON string whose object holds the array under the same key.
        return JsonParser.parseString(payment.getStringExtra("Purchases")).getAsJsonObject().getAsJsonArray("Purchases");
    }

    private static View find(View root, Predicate<View> wanted) {
        // Depth-first and pre-order: the root is tested before its children and the first match is
        // returned, or null if none matches. A view that is not a ViewGroup ends the loop at once.
        if (wanted.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
