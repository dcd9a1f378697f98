/*
 * Drives AuthenticatorActivity through TestHost against a fresh OrderApiServer and checks what
 * each login leaves in AccountManager, UserManager and the running OrderActivity. Successful
 * logins share logsIn, which launches the app, opens the login screen, submits the form, waits for
 * the form to finish, checks the result intent, the stored account, token and password and the
 * user's role, and then waits for the order list. Refused logins share
 * assertStaysOpenWithoutAccount, which checks that no account was added and that the form can be
 * used again. The password test also invalidates the token and sends a real app request, so the
 * authenticator must log in again with the stored password.
 */
package ru.drasazo.ordermachine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.TestHost;
import ru.drasazo.ordermachine.authentication.DrasazoAuthenticator;
import ru.drasazo.ordermachine.authentication.DrasazoAuthenticatorTest;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.User;
import ru.drasazo.ordermachine.network.RequestBuilder;

/** J2: logging in on AuthenticatorActivity against the stand-in server, and the form's checks. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

    /**
     * The token type that peekAuthToken and invalidateAuthToken use here, so they reach the token
     * that the login stores and that the app's requests read.
     */
    private static final String TYPE = DrasazoAuthenticator.AUTHTOKEN_TYPE_COURIER_ACCESS;

    /**
     * Taken in setUp and shared by the tests, logsIn and assertStaysOpenWithoutAccount.
     */
    private AccountManager am;

    @Before
    public void setUp() {
        // Each test starts against a new server from TestHost, so server state left by an earlier
        // test is not seen.
        TestHost.freshServer();
        am = AccountManager.get(RuntimeEnvironment.getApplication());
    }

    /** J2: a courier logs in through the form, and OrderActivity starts the app for them. */
    @Test
    public void courierLogsIn() throws Exception {
        logsIn("courier@drasazo.test", "courier123", UserType.courier);
    }

    /** A staff_member's role comes from staff_members. */
    @Test
    public void staffMemberLogsInWithTheRoleOfStaffMembers() throws Exception {
        logsIn("admin@drasazo.test", "admin123", UserType.admin);
    }

    /** A logistics_staff's role comes from logistics_staffs. */
    @Test
    public void logisticsStaffLogsInWithTheRoleOfLogisticsStaffs() throws Exception {
        logsIn("logist@drasazo.test", "logist123", UserType.logist);
    }

    /**
     * The password is sent percent-encoded once: "p&s s+1" logs in through the form, is stored as
     * typed, and the authenticator's re-login with it gets the app's next request a token.
     */
    @Test
    public void passwordWithAmpersandSpaceAndPlusLogsInAndLogsInAgain() throws Exception {
        OrderActivity app = logsIn("manager.logist@drasazo.test", "p&s s+1", UserType.manager_logist);
        Account account = account("manager.logist@drasazo.test");
        // The password must be stored as typed, with &, space and + intact, because the re-login
        // below sends this stored value.
        assertEquals("p&s s+1", am.getPassword(account));

        // Invalidating the cached token makes the next request ask the authenticator for a new
        // one, which it can only get by logging in with the stored password.
        String first = am.peekAuthToken(account, TYPE);
        am.invalidateAuthToken(DrasazoAuthenticator.ACCOUNT_TYPE, first);
        AtomicReference<JSONObject> orders = new AtomicReference<>();
        AtomicReference<Object> failed = new AtomicReference<>();
        // A real app request; the callbacks set orders or failed when it ends.
        RequestBuilder.buildGetCurrentOrdersTask(app, orders::set, failed::set).execute();
        // Waits for either callback, so a failure also ends the wait and is reported by the
        // assertNull below rather than by a timeout.
        TestHost.idleUntil(() -> orders.get() != null || failed.get() != null);

        assertNull(failed.get());
        String second = am.peekAuthToken(account, TYPE);
        assertNotNull(second);
        // A new token that differs from the first shows that a fresh login happened and the old
        // token was not reused.
        assertNotEquals(first, second);
    }

    @Test
    public void aNameThatIsNoEmailIsRefusedOnTheNameField() throws Exception {
        TestHost.launch();
        AuthenticatorActivity form = TestHost.openLoginScreen();

        // The name has no @, so only the name field gets the format error; the password is not
        // empty and gets none.
        TestHost.submit(form, "courier.drasazo.test", "courier123");

        // getError returns a CharSequence, so String.valueOf makes it comparable; a null error
        // would become "null" and fail.
        assertEquals("Неверный формат почты", String.valueOf(this.<TextInputLayout>view(form, R.id.til_name).getError()));
        assertNull(this.<TextInputLayout>view(form, R.id.til_password).getError());
        assertStaysOpenWithoutAccount(form);
    }

    @Test
    public void anEmptyPasswordIsRefusedOnThePasswordField() throws Exception {
        TestHost.launch();
        AuthenticatorActivity form = TestHost.openLoginScreen();

        // The first submit has both fields wrong and the second fixes the name, so the asserts
        // check that a valid email clears the name error and only the password error is left.
        TestHost.submit(form, "courier.drasazo.test", "");
        TestHost.submit(form, "courier@drasazo.test", "");

        assertNull(this.<TextInputLayout>view(form, R.id.til_name).getError());
        assertEquals("Пароль не может быть пустым", String.valueOf(this.<TextInputLayout>view(form, R.id.til_password).getError()));
        assertStaysOpenWithoutAccount(form);
    }

    /** A wrong password shows the login error and leaves the form usable: the right one then logs in. */
    @Test
    public void aWrongPasswordShowsTheLoginErrorAndKeepsTheFormUsable() throws Exception {
        OrderActivity app = TestHost.launch().get();
        AuthenticatorActivity form = TestHost.openLoginScreen();

        TestHost.submit(form, "courier@drasazo.test", "wrong");
        // The toast is the only sign that the server refused the login; waiting for it makes sure
        // the request has ended before the form is checked.
        TestHost.idleUntil(() -> "Ошибка при входе".equals(ShadowToast.getTextOfLatestToast()));

        assertStaysOpenWithoutAccount(form);
        // A second submit on the same form shows that the failure left it in a usable state.
        TestHost.submit(form, "courier@drasazo.test", "courier123");
        TestHost.idleUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        TestHost.idleUntil(() -> app.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment") != null);
    }

    /** A user whose account matches no staff entry has no role: "Нет доступа", and no account. */
    @Test
    public void aUserWithoutARoleGetsNoAccessAndNoAccount() throws Exception {
        OrderActivity app = TestHost.launch().get();
        AuthenticatorActivity form = TestHost.openLoginScreen();

        // The toast expected here differs from the wrong-password one, so this refusal is for the
        // missing role, not for the credentials.
        TestHost.submit(form, "norole@drasazo.test", "norole123");
        TestHost.idleUntil(() -> "Нет доступа".equals(ShadowToast.getTextOfLatestToast()));

        assertStaysOpenWithoutAccount(form);
        // No current account and no list fragment show that the app did not start for this user.
        assertNull(UserManager.get().getCurrentAccount(app));
        assertNull(app.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment"));
    }

    /**
     * Logs in through the form and checks what the login leaves: the account with its token and
     * password, the User with its role in the account's user data, RESULT_OK, and the app started.
     */
    private OrderActivity logsIn(String login, String password, UserType role) throws Exception {
        OrderActivity app = TestHost.launch().get();
        AuthenticatorActivity form = TestHost.openLoginScreen();

        TestHost.submit(form, login, password);
        // isFinishing becomes true once the form has set its result and finished.
        TestHost.idleUntil(form::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        assertEquals(login, result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        Account account = account(login);
        // asList lets contains use Account.equals, which compares name and type.
        assertTrue(java.util.Arrays.asList(am.getAccountsByType(DrasazoAuthenticator.ACCOUNT_TYPE)).contains(account));
        String token = am.peekAuthToken(account, TYPE);
        // The token handed back in the result must be the one cached under TYPE, and status then
        // confirms that the server accepts it.
        assertEquals(result.getStringExtra(AccountManager.KEY_AUTHTOKEN), token);
        assertEquals(200, DrasazoAuthenticatorTest.status(token));
        // Only the presence of user_info is checked here; the role stored in it is checked through
        // UserManager below.
        assertNotNull(am.getUserData(account, "user_info"));
        assertEquals(account, UserManager.get().getCurrentAccount(app));
        User user = UserManager.get().getCurrentUser(app);
        assertEquals(role, user.getAccountType());
        assertEquals(login, user.getLogin());

        // Returns only after the order list appears, so callers work with an app that has started.
        TestHost.idleUntil(() -> app.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment") != null);
        return app;
    }

    /**
     * Shared check for a refused login: the form is still open, no account of the app's type
     * exists, the progress bar is gone and the button and both fields are enabled.
     */
    private void assertStaysOpenWithoutAccount(AuthenticatorActivity form) {
        assertFalse(form.isFinishing());
        assertEquals(0, am.getAccountsByType(DrasazoAuthenticator.ACCOUNT_TYPE).length);
        assertEquals(View.GONE, form.findViewById(R.id.login_progress_bar).getVisibility());
        assertTrue(form.findViewById(R.id.button_login).isEnabled());
        assertTrue(form.findViewById(R.id.et_auth_name).isEnabled());
        assertTrue(form.findViewById(R.id.et_auth_password).isEnabled());
    }

    /**
     * Uses the authenticator's account type, so the result equals the Account stored by the login.
     */
    private static Account account(String login) {
        return new Account(login, DrasazoAuthenticator.ACCOUNT_TYPE);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(Activity activity, int id) {
        // The cast is unchecked; a wrong type parameter fails with ClassCastException where the
        // caller uses the result.
        return (T) activity.findViewById(id);
    }
}
