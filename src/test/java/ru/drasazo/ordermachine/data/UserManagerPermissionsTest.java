/*
 * Checks the permission table of UserManager. For each role, it makes a user of that role current
 * and records, for every Action, whether havePermission allows it. The result is a string of ones
 * and zeros, compared against one fixed row per role.
 */
package ru.drasazo.ordermachine.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drasazo.ordermachine.enums.Action;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.User;

@RunWith(RobolectricTestRunner.class)
public class UserManagerPermissionsTest {

    /**
     * One character per action, in Action's order: CONFIRM, ACCEPT_AS_RESTAURANT, ASSIGN_COURIER,
     * PLACE_OUTSOURCE, CANCEL_OUTSOURCE, ACCEPT_AS_COURIER, PREPARING, PREPARED, DELIVERY, COMPLETE,
     * UNDO, DISPOSE.
     */
    @Test
    public void eachRoleMayTakeOnlyItsActions() {
        assertEquals("111110111111", allowed(UserType.admin));
        assertEquals("111110111111", allowed(UserType.regional_admin));
        assertEquals("111110111111", allowed(UserType.manager_logist));
        assertEquals("110110110010", allowed(UserType.manager));
        assertEquals("101110001111", allowed(UserType.logist));
        assertEquals("000001001100", allowed(UserType.courier));
    }

    /**
     * Registers an account named after the role with the shadow AccountManager, then passes that
     * same name and a user of the role to setCurrentUser before querying. Action.values() keeps
     * declaration order, so character positions line up with the list above; for a courier,
     * "000001001100" allows only ACCEPT_AS_COURIER, DELIVERY and COMPLETE.
     */
    private static String allowed(UserType role) {
        Application app = RuntimeEnvironment.getApplication();
        String name = role + "@drasazo.test";
        shadowOf(AccountManager.get(app)).addAccount(new Account(name, "ru.drasazo.ordermachine"));
        User user = new User();
        user.setAccountType(role);
        UserManager.get().setCurrentUser(app, name, user);
        StringBuilder row = new StringBuilder();
        for (Action action : Action.values()) {
            row.append(UserManager.get().havePermission(app, action) ? '1' : '0');
        }
        return row.toString();
    }
}
