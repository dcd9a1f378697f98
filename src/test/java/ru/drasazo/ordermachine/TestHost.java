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
        // Each test's MyApp plants a LogTree into the one Timber of the sandbox: keep only its own.
        java.util.List<timber.log.Timber.Tree> trees = timber.log.Timber.forest();
        timber.log.Timber.uprootAll();
        if (!trees.isEmpty()) {
            timber.log.Timber.plant(trees.get(trees.size() - 1));
        }
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().clear();
        // ButterKnife's click debounce is one static flag that a main-looper post turns back on; a
        // test ending before that post ran (the looper is reset between tests) would leave every
        // later @OnClick ignored, which a device's ever-running looper never does.
        try {
            java.lang.reflect.Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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

    /**
     * The GPS's part: a fix from the platform LocationManager's GPS provider (enabled here), eleven
     * seconds after the last (LocationService asks for one every ten), delivered on the main looper.
     */
    public static void gpsFix(double latitude, double longitude) {
        android.location.LocationManager gps = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Another user's call to the server, outside the app (e.g. staff moving an order on): logs in
     * as login over HTTP and sends method path (with its query); fails unless the server says 2xx.
     */
    public static void callAs(String login, String password, String method, String path) throws Exception {
        com.google.gson.JsonObject credentials = new com.google.gson.JsonObject();
        credentials.addProperty("login", login);
        credentials.addProperty("password", password);
        java.net.HttpURLConnection session = (java.net.HttpURLConnection)
                new java.net.URL(server.baseUrl() + "/api/session").openConnection();
        session.setRequestMethod("POST");
        session.setDoOutput(true);
        session.getOutputStream().write(credentials.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String token = com.google.gson.JsonParser.parseString(new String(session.getInputStream().readAllBytes(),
                java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("meta").get("token").getAsString();
        java.net.HttpURLConnection call = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
        call.setRequestMethod(method);
        call.setRequestProperty("Authorization", "Token token=\"" + token + "\"");
        if (call.getResponseCode() / 100 != 2) {
            throw new AssertionError(method + " " + path + " answered " + call.getResponseCode());
        }
    }

    /**
     * The FCM host's part: delivers a data push (key, value, key, value...) to FcmMessagingService
     * and pumps the main looper until WorkManager has finished the work it enqueued.
     */
    public static void deliverPush(String... keyValues) {
        java.util.Map<String, String> data = new java.util.HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(ru.drasazo.ordermachine.service.fcm.FcmMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication());
        idleUntil(() -> {
            try {
                return workManager.getWorkInfosForUniqueWork("notification-push").get().stream()
                        .allMatch(info -> info.getState().isFinished());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Taps the settings icon of the order list and returns the settings screen it opens. */
    public static ru.drasazo.ordermachine.fragment.SettingsFragment openSettings(OrderActivity activity) {
        activity.findViewById(R.id.iv_settings_list_toolbar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ru.drasazo.ordermachine.fragment.SettingsFragment) {
                return (ru.drasazo.ordermachine.fragment.SettingsFragment) fragment;
            }
        }
        throw new AssertionError("the settings screen did not open");
    }

    /** Scrolls the settings list to the row of this preference and taps it. */
    public static void clickPreference(androidx.preference.PreferenceFragmentCompat screen, String key) {
        androidx.recyclerview.widget.RecyclerView list = screen.getListView();
        int position = ((androidx.preference.PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
