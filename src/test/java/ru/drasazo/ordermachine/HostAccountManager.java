package ru.drasazo.ordermachine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The platform's part of AccountManager.getAuthToken, for the start and every test (named in
 * robolectric.properties). Robolectric's own shadow answers from its token map and never asks the
 * authenticator; this one does what AccountManagerService does: binds the service that the
 * manifest declares for android.accounts.AccountAuthenticator, asks its authenticator on the
 * caller's thread (getResult blocks, as on a device; the authenticator may itself wait for Volley,
 * which delivers on the main looper, so the main looper must be pumped meanwhile), keeps a token
 * it returns, and, when it returns the login screen's intent to a caller that passed an activity,
 * starts that screen. Unlike the platform it does not wait for the login screen's result: that
 * call's result is the authenticator's bundle with the intent and no token.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    private static volatile IAccountAuthenticator authenticator;
    /** The application the authenticator was bound in: each test has its own. */
    private static volatile Application boundIn;

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        TokenFuture future = new TokenFuture(account, authTokenType, options, activity);
        if (callback != null) {
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            new Thread(() -> {
                future.run();
                target.post(() -> callback.run(future));
            }, "HostAccountManager.getAuthToken").start();
        }
        return future;
    }

    /** The authenticator behind the manifest's authenticator service, bound on the main thread. */
    private static IAccountAuthenticator authenticator() throws AuthenticatorException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindOnce();
        } else if (authenticator == null || boundIn != RuntimeEnvironment.getApplication()) {
            CountDownLatch done = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(() -> {
                bindOnce();
                done.countDown();
            });
            try {
                if (!done.await(10, TimeUnit.SECONDS)) {
                    throw new AuthenticatorException("the main looper did not bind the authenticator service");
                }
            } catch (InterruptedException e) {
                throw new AuthenticatorException(e);
            }
        }
        return authenticator;
    }

    /** Main thread only. */
    private static void bindOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // A request left over from an earlier test may come before this test's application exists.
        if (app != null && (authenticator == null || boundIn != app)) {
            authenticator = bind();
            boundIn = app;
        }
    }

    private static IAccountAuthenticator bind() {
        Application app = RuntimeEnvironment.getApplication();
        // The platform calls the authenticator with its own right to do so.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        try {
            Class<? extends Service> serviceClass = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            IBinder binder = Robolectric.buildService(serviceClass, intent).create().get().onBind(intent);
            return IAccountAuthenticator.Stub.asInterface(binder);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private final class TokenFuture implements AccountManagerFuture<Bundle> {
        private final Account account;
        private final String authTokenType;
        private final Bundle options;
        private final Activity activity;
        private Bundle result;
        private Exception error;
        private boolean done;

        TokenFuture(Account account, String authTokenType, Bundle options, Activity activity) {
            this.account = account;
            this.authTokenType = authTokenType;
            this.options = options == null ? new Bundle() : options;
            this.activity = activity;
        }

        synchronized void run() {
            if (done) {
                return;
            }
            done = true;
            try {
                Bundle[] reply = new Bundle[1];
                String[] failure = new String[1];
                authenticator().getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle value) {
                        reply[0] = value;
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        failure[0] = errorCode + ": " + errorMessage;
                    }
                }, account, authTokenType, options);
                if (reply[0] == null) {
                    throw new AuthenticatorException(failure[0] != null ? failure[0] : "the authenticator gave no result");
                }
                result = reply[0];
                String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                if (token != null) {
                    setAuthToken(account, authTokenType, token);
                }
                Intent login = result.getParcelable(AccountManager.KEY_INTENT);
                if (login != null && activity != null) {
                    new Handler(Looper.getMainLooper()).post(() -> activity.startActivity(login));
                }
            } catch (Exception e) {
                error = e;
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public synchronized boolean isDone() {
            return done;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            run();
            if (error instanceof AuthenticatorException) {
                throw (AuthenticatorException) error;
            }
            if (error != null) {
                throw new AuthenticatorException(error);
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            return getResult();
        }
    }
}
