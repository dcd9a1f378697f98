/*
 * Reaches DrasazoAuthenticator the way AccountManager does: it binds DrasazoAuthenticatorService,
 * calls getAuthToken or addAccount on the IAccountAuthenticator binder and checks the returned
 * Bundle. A cached token comes back without the server. Otherwise the stored password logs in
 * again. With no password, a refused one or a user without a role, the answer holds an
 * AuthenticatorActivity intent instead of a token. One test goes through a real app request after
 * invalidating the cached token. askForToken calls the binder on its own thread while the test
 * thread idles until the response stub records a result or an error. status is public so other
 * tests can check a token against the server.
 */
package ru.drasazo.ordermachine.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import orderapi.OrderApiServer;
import ru.drasazo.ordermachine.TestHost;
import ru.drasazo.ordermachine.activity.AuthenticatorActivity;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.service.DrasazoAuthenticatorService;

/**
 * J3: every request's token comes through DrasazoAuthenticator, which the host reaches as the
 * platform does, through DrasazoAuthenticatorService's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class DrasazoAuthenticatorTest {

    /**
     * The token type passed in every getAuthToken call and used to peek at and set cached tokens.
     */
    private static final String TYPE = DrasazoAuthenticator.AUTHTOKEN_TYPE_COURIER_ACCESS;

    /**
     * Kept so a test can stop the server and check that nothing depends on it.
     */
    private OrderApiServer server;
    private Application app;
    private AccountManager am;

    @Before
    public void setUp() {
        server = TestHost.freshServer();
        app = RuntimeEnvironment.getApplication();
        am = AccountManager.get(app);
    }

    /** J3: a request of the app whose cached token is gone gets a fresh one from the authenticator. */
    @Test
    public void requestGetsItsTokenThroughTheAuthenticator() throws Exception {
        // Logs in through the form, so the account, password and token are stored as in normal
        // use.
        OrderActivity activity = TestHost.launchAndLogin("courier@drasazo.test", "courier123");
        Account account = new Account("courier@drasazo.test", DrasazoAuthenticator.ACCOUNT_TYPE);
        String first = am.peekAuthToken(account, TYPE);
        // Invalidating removes the cached token, as the null peek confirms, so the request cannot
        // reuse it.
        am.invalidateAuthToken(DrasazoAuthenticator.ACCOUNT_TYPE, first);
        assertNull(am.peekAuthToken(account, TYPE));

        AtomicReference<JSONObject> orders = new AtomicReference<>();
        AtomicReference<Object> failed = new AtomicReference<>();
        RequestBuilder.buildGetCurrentOrdersTask(activity, orders::set, failed::set).execute();
        // Waits for either callback, so a failed request ends the wait and is reported by the
        // assertNull below.
        TestHost.idleUntil(() -> orders.get() != null || failed.get() != null);
        assertNull(failed.get());

        // The authenticator logged in again with the stored password; the platform keeps the token.
        String second = am.peekAuthToken(account, TYPE);
        assertNotNull(second);
        assertNotEquals(first, second);
        // A 200 shows the new token is accepted, and the orders key shows the request itself
        // succeeded with it.
        assertEquals(200, status(second));
        assertTrue(orders.get().has("orders"));
    }

    @Test
    public void cachedTokenIsReturnedWithoutLoggingIn() throws Exception {
        Account account = new Account("courier@drasazo.test", DrasazoAuthenticator.ACCOUNT_TYPE);
        // The account is added directly with a password and a made-up token, so only the cache can
        // supply this token.
        am.addAccountExplicitly(account, "courier123", null);
        am.setAuthToken(account, TYPE, "cached-token");
        // With the server stopped, any login attempt would fail, so getting the token back shows
        // the cache answered.
        server.stop(); // nothing is asked of the server

        Bundle result = askForToken(account);

        assertEquals("cached-token", result.getString(AccountManager.KEY_AUTHTOKEN));
        // The result also names the account the token belongs to.
        assertEquals(account.name, result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(account.type, result.getString(AccountManager.KEY_ACCOUNT_TYPE));
    }

    /**
     * Without a token the stored password logs in again, sent percent-encoded once: & + and space
     * survive.
     */
    @Test
    public void withoutATokenTheStoredPasswordLogsInAgain() throws Exception {
        Account account = new Account("manager.logist@drasazo.test", DrasazoAuthenticator.ACCOUNT_TYPE);
        // A password with &, space and +, characters that change meaning in a form-encoded body
        // unless encoded exactly once.
        am.addAccountExplicitly(account, "p&s s+1", null);

        Bundle result = askForToken(account);

        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(token);
        // A successful re-login returns the token without a login screen intent.
        assertNull(result.getParcelable(AccountManager.KEY_INTENT));
        assertEquals(200, status(token));
    }

    @Test
    public void withNeitherTheResultCarriesTheLoginScreen() throws Exception {
        Account account = new Account("courier@drasazo.test", DrasazoAuthenticator.ACCOUNT_TYPE);
        // A null password leaves the authenticator nothing to log in with.
        am.addAccountExplicitly(account, null, null);

        Bundle result = askForToken(account);

        assertNull(result.getString(AccountManager.KEY_AUTHTOKEN));
        assertLoginIntent(result, account);
    }

    @Test
    public void aStoredPasswordTheServerRefusesGivesTheLoginScreen() throws Exception {
        Account account = new Account("courier@drasazo.test", DrasazoAuthenticator.ACCOUNT_TYPE);
        // A password the server does not accept for this user.
        am.addAccountExplicitly(account, "changed-since", null);

        Bundle result = askForToken(account);

        assertNull(result.getString(AccountManager.KEY_AUTHTOKEN));
        assertLoginIntent(result, account);
    }

    @Test
    public void aStoredUserWhoseRoleIsGoneGetsNoAccessAndTheLoginScreen() throws Exception {
        Account account = new Account("norole@drasazo.test", DrasazoAuthenticator.ACCOUNT_TYPE);
        // The password is accepted, but the user has no role, so the result must be the login
        // screen together with the no-access toast.
        am.addAccountExplicitly(account, "norole123", null);

        Bundle result = askForToken(account);

        assertNull(result.getString(AccountManager.KEY_AUTHTOKEN));
        assertLoginIntent(result, account);
        // The toast is posted on the main looper, so the wait idles until its text appears.
        TestHost.idleUntil(() -> "Нет доступа".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void addAccountAsksForTheLoginScreenOfANewAccount() throws Exception {
        // The binder's methods check that the caller holds ACCOUNT_MANAGER, so the app is granted
        // it first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        AtomicReference<Bundle> reply = new AtomicReference<>();
        // reply is read right after the call, so this test expects addAccount to answer before
        // returning, without the server.
        binder().addAccount(response(reply, new AtomicReference<>()), DrasazoAuthenticator.ACCOUNT_TYPE, TYPE, null, new Bundle());

        Intent intent = reply.get().getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, false));
        assertEquals(DrasazoAuthenticator.ACCOUNT_TYPE, intent.getStringExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE));
        assertEquals(TYPE, intent.getStringExtra(AuthenticatorActivity.ARG_AUTH_TYPE));
        assertNotNull(intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }

    /**
     * Expects the login screen for an existing account: not adding a new one, with the account's
     * type, TYPE and the authenticator response attached.
     */
    private static void assertLoginIntent(Bundle result, Account account) {
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        assertNotNull("the login screen's intent", intent);
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(account.type, intent.getStringExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE));
        assertEquals(TYPE, intent.getStringExtra(AuthenticatorActivity.ARG_AUTH_TYPE));
        assertFalse(intent.getBooleanExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, false));
        assertNotNull(intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }

    private IAccountAuthenticator binder() {
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        // Creates the service with the authenticator intent and wraps the binder from onBind in
        // the AIDL interface.
        return IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(DrasazoAuthenticatorService.class, bind).create().get().onBind(bind));
    }

    /**
     * Asks the authenticator for a token as AccountManager does: on another thread (the
     * authenticator waits for Volley), while this thread pumps the main looper Volley delivers on.
     */
    private Bundle askForToken(Account account) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = binder();
        AtomicReference<Bundle> reply = new AtomicReference<>();
        AtomicReference<String> failure = new AtomicReference<>();
        // A separate thread, because the authenticator waits for the login request's callback,
        // which arrives on the main looper this thread idles; calling on the test thread would
        // block that looper.
        Thread caller = new Thread(() -> {
            try {
                authenticator.getAuthToken(response(reply, failure), account, TYPE, new Bundle());
            } catch (Exception e) {
                // Binder call failures are recorded, so the wait ends and assertNull reports them.
                failure.set(e.toString());
            }
        });
        caller.start();
        TestHost.idleUntil(() -> reply.get() != null || failure.get() != null);
        assertNull(failure.get());
        return reply.get();
    }

    /**
     * onResult goes into reply and onError into failure as "code: message"; onRequestContinued
     * needs no action.
     */
    private static IAccountAuthenticatorResponse response(AtomicReference<Bundle> reply, AtomicReference<String> failure) {
        return new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                reply.set(result);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                failure.set(errorCode + ": " + errorMessage);
            }
        };
    }

    /** The status the stand-in server gives an authorised GET /api/orders with this token. */
    public static int status(String token) throws Exception {
        // The port comes from the ordermachine.port system property.
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + System.getProperty("ordermachine.port") + "/api/orders").openConnection();
        // The Authorization header in the form Token token="...".
        connection.setRequestProperty("Authorization", "Token token=\"" + token + "\"");
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
