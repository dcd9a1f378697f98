package ru.drasazo.ordermachine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import orderapi.OrderApiServer;
import ru.drasazo.ordermachine.activity.AuthenticatorActivity;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.authentication.DrasazoAuthenticator;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.service.DrasazoAuthenticatorService;

/**
 * The host's part for runs and tests: the stand-in API server with the app's settings pointed at
 * it, a looper pump, and what Android's AccountManager does between OrderActivity, the
 * authenticator service and the login screen.
 */
public final class TestHost {

    private static int port;
    private static OrderApiServer server;

    private TestHost() {
    }

    /**
     * A freshly seeded server for each call, always on this sandbox's port, so that URL (formatted
     * once when it loads) keeps pointing at it. Call it before the app runs.
     */
    public static synchronized OrderApiServer freshServer() {
        if (server != null) {
            server.stop();
        }
        server = OrderApiServer.start(port, Paths.get("stubs/orderapi/seed.json"));
        port = server.getPort();
        System.setProperty("ordermachine.host", "http://127.0.0.1");
        System.setProperty("ordermachine.port", String.valueOf(port));
        System.setProperty("ordermachine.health_check_host", "127.0.0.1");
        OrderManager.get().clear();
        return server;
    }

    /** Runs the main looper until done, failing after ten seconds. */
    public static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches OrderActivity from the launcher intent, as the home screen does. */
    public static ActivityController<OrderActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The platform reads the authenticator from the manifest's service and grants its own
        // AccountManager the right to call it.
        shadowOf(AccountManager.get(app)).addAuthenticator(DrasazoAuthenticator.ACCOUNT_TYPE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(OrderActivity.class, launcher).setup();
    }

    /**
     * AccountManager's part of addAccount: asks the authenticator service for its intent and opens
     * the login screen it names. The login screen's result completes the pending addAccount.
     */
    public static AuthenticatorActivity openLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(DrasazoAuthenticatorService.class).create().get().onBind(bind));
        Bundle[] reply = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                if (result.getBundle(AccountManager.KEY_INTENT) == null && result.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                    // The shadow completes the pending addAccount when an account is added.
                    shadowOf(AccountManager.get(app)).addAccount(new Account(
                            result.getString(AccountManager.KEY_ACCOUNT_NAME), DrasazoAuthenticator.ACCOUNT_TYPE));
                }
                reply[0] = result;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, DrasazoAuthenticator.ACCOUNT_TYPE, DrasazoAuthenticator.AUTHTOKEN_TYPE_COURIER_ACCESS, null, new Bundle());
        Intent intent = reply[0].getParcelable(AccountManager.KEY_INTENT);
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    /** Types into the login form and taps the button, as a user would. */
    public static void submit(Activity login, String name, String password) {
        ((TextView) login.findViewById(R.id.et_auth_name)).setText(name);
        ((TextView) login.findViewById(R.id.et_auth_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }

    /** Launches the app and logs in through the login screen; returns the activity showing the list. */
    public static OrderActivity launchAndLogin(String name, String password) throws Exception {
        OrderActivity activity = launch().get();
        AuthenticatorActivity login = openLoginScreen();
        submit(login, name, password);
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment") != null);
        return activity;
    }
}
