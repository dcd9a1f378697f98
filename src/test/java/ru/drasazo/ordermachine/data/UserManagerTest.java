/*
 * Tests UserManager.nextAction and the order lists of OrderManager, using orders built from JSON
 * through ApiDeserializer. setUp builds twelve orders covering each step from pending to undo.
 * nextActions makes a user of one role current and collects the action offered for every order, so
 * one assertion per role compares a whole row. The sorting test calls nextActions only to make an
 * admin current, then loads current and archived orders into OrderManager and checks where orders
 * without a time land.
 */
package ru.drasazo.ordermachine.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drasazo.ordermachine.enums.Action.ACCEPT_AS_COURIER;
import static ru.drasazo.ordermachine.enums.Action.ACCEPT_AS_RESTAURANT;
import static ru.drasazo.ordermachine.enums.Action.ASSIGN_COURIER;
import static ru.drasazo.ordermachine.enums.Action.COMPLETE;
import static ru.drasazo.ordermachine.enums.Action.CONFIRM;
import static ru.drasazo.ordermachine.enums.Action.DELIVERY;
import static ru.drasazo.ordermachine.enums.Action.PREPARED;
import static ru.drasazo.ordermachine.enums.Action.PREPARING;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drasazo.ordermachine.enums.Action;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.User;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    private static final String AT = "\"2026-01-01T10:00:00+03:00\"";
    /**
     * READY marks the restaurant as having confirmed; ACCEPTED adds courier 31 and the courier's
     * own confirmation on top of it.
     */
    private static final String READY = "\"restaurant_confirmed_at\": " + AT;
    private static final String ACCEPTED = READY + ", \"courier_id\": 31, \"courier_confirmed_at\": " + AT;

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Order> orders;

    @Before
    public void setUp() {
        // Order ids follow the position in this list, from 1 to 12, and match the column labels in
        // nextActionFollowsEachRolesRights.
        orders = orders(
                "\"status\": \"pending\"",
                "\"status\": \"confirm\"",
                "\"status\": \"confirm\", " + READY,
                "\"status\": \"confirm\", " + READY + ", \"external_delivery\": {\"active\": true}",
                "\"status\": \"confirm\", " + READY + ", \"takeaway\": true",
                "\"status\": \"confirm\", " + READY + ", \"courier_id\": 31",
                "\"status\": \"confirm\", " + ACCEPTED,
                "\"status\": \"preparing\", " + ACCEPTED,
                "\"status\": \"prepared\", " + ACCEPTED,
                "\"status\": \"delivery\", " + ACCEPTED,
                "\"status\": \"complete\", " + ACCEPTED,
                "\"status\": \"undo\"");
    }

    /** Orders numbered from 1, each with the given fields. */
    private static List<Order> orders(String... fields) {
        StringBuilder json = new StringBuilder("{\"orders\": [");
        for (int i = 0; i < fields.length; i++) {
            // With fields "a" and "b" the document becomes {"orders": [{"id": 1, a},{"id": 2,
            // b}]}; the comma is added before every entry but the first.
            json.append(i == 0 ? "" : ",").append("{\"id\": ").append(i + 1).append(", ").append(fields[i]).append("}");
        }
        return ApiDeserializer.ordersFromJson(JsonParser.parseString(json.append("]}").toString()));
    }

    /** What nextAction gives for each order to a user with this role. */
    private List<Action> nextActions(UserType role) {
        // The same account name is registered for every role; only the User passed to
        // setCurrentUser changes between calls.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@drasazo.test", "ru.drasazo.ordermachine"));
        User user = new User();
        user.setAccountType(role);
        UserManager.get().setCurrentUser(app, "user@drasazo.test", user);
        List<Action> actions = new ArrayList<>();
        for (Order order : orders) {
            actions.add(UserManager.get().nextAction(app, order));
        }
        return actions;
    }

    @Test
    public void nextActionFollowsEachRolesRights() {
        // pending, restaurant to confirm, no courier, outsourced, takeaway, courier assigned,
        // courier accepted, preparing, prepared, delivery, complete, undo
        List<Action> admin = Arrays.asList(CONFIRM, ACCEPT_AS_RESTAURANT, ASSIGN_COURIER, PREPARING, PREPARING,
                PREPARING, PREPARING, PREPARED, DELIVERY, COMPLETE, null, null);
        // Admin, regional admin and manager-logist share one row, matching their identical
        // permission rows.
        assertEquals(admin, nextActions(UserType.admin));
        assertEquals(admin, nextActions(UserType.regional_admin));
        assertEquals(admin, nextActions(UserType.manager_logist));
        assertEquals(Arrays.asList(CONFIRM, ACCEPT_AS_RESTAURANT, PREPARING, PREPARING, PREPARING,
                PREPARING, PREPARING, PREPARED, null, null, null, null), nextActions(UserType.manager));
        assertEquals(Arrays.asList(CONFIRM, ASSIGN_COURIER, ASSIGN_COURIER, null, null,
                null, null, null, DELIVERY, COMPLETE, null, null), nextActions(UserType.logist));
        assertEquals(Arrays.asList(ACCEPT_AS_COURIER, ACCEPT_AS_COURIER, ACCEPT_AS_COURIER, ACCEPT_AS_COURIER, null,
                ACCEPT_AS_COURIER, null, null, DELIVERY, COMPLETE, null, null), nextActions(UserType.courier));

        // With the current account cleared by passing null, nextAction gives null even for the
        // pending order that other roles could confirm.
        UserManager.get().setCurrentAccountByName(app, null);
        assertNull(UserManager.get().nextAction(app, orders.get(0)));
    }

    /**
     * The inbox and the delivered list put orders without a time first. With 34 orders, every
     * other one without a time, the sort merges runs and checks that the comparison is consistent.
     */
    @Test
    public void listsPutOrdersWithoutATimeFirstAndSortTheRest() {
        String[] pending = new String[34];
        String[] complete = new String[34];
        for (int i = 0; i < pending.length; i++) {
            // Minutes come from i * 16 % 34, which for odd i runs 16, 14, 12, … 2, 0, 32, 30, …,
            // so the 17 timed orders all differ and arrive out of order; even i get no time at
            // all.
            String at = String.format("\"2026-12-18T10:%02d:00+03:00\"", i * 16 % 34);
            pending[i] = "\"status\": \"pending\"" + (i % 2 == 0 ? "" : ", \"pick_up_at\": " + at);
            complete[i] = "\"status\": \"complete\"" + (i % 2 == 0 ? "" : ", \"delivery_at\": " + at);
        }
        nextActions(UserType.admin); // an admin, who confirms pending orders
        OrderManager.get().setCurrentOrders(orders(pending));
        OrderManager.get().setArchiveOrders(orders(complete));

        List<Order> inbox = OrderManager.get().getInboxOrders();
        List<Order> delivered = OrderManager.get().getCompletedOrders();
        for (int i = 0; i < 34; i++) {
            // The first 17 entries of each list are exactly the untimed orders; the other 17 all
            // carry a time.
            assertEquals(i < 17, inbox.get(i).getPickUpAt() == null);
            assertEquals(i < 17, delivered.get(i).getDeliveryAt() == null);
        }
        // Starting at 18 compares each timed neighbour pair from index 17 on. The inbox ascends by
        // pick-up time and the delivered list descends by delivery time, strictly, since no two
        // minutes repeat.
        for (int i = 18; i < 34; i++) {
            assertTrue(inbox.get(i - 1).getPickUpAt().before(inbox.get(i).getPickUpAt()));
            assertTrue(delivered.get(i - 1).getDeliveryAt().after(delivered.get(i).getDeliveryAt()));
        }
    }
}
