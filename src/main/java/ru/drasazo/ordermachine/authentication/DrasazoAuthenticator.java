/*
 * Registers the app with Android's AccountManager as the authenticator for its account type and
 * supplies auth tokens for those accounts. When a user must sign in, addAccount and getAuthToken
 * return an Intent for AuthenticatorActivity so that AccountManager starts the login screen
 * itself. getAuthToken first uses the cached token, then tries a blocking login with the stored
 * password. That login, getAuthTokenRequest, runs a Volley POST synchronously through a
 * RequestFuture and checks the returned user with ApiDeserializer. It returns the session token
 * only when that user has an account type. The other callbacks return null.
 */
package ru.drasazo.ordermachine.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

import ru.drasazo.ordermachine.activity.AuthenticatorActivity;
import ru.drasazo.ordermachine.model.User;
import ru.drasazo.ordermachine.network.RequestQueueSingleton;
import ru.drasazo.ordermachine.network.URL;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;

import timber.log.Timber;

public class DrasazoAuthenticator extends AbstractAccountAuthenticator {

    private static final String TAG = "DrasazoAuthenticator";

    /**
     * Account type under which AccountManager stores these accounts and looks up this
     * authenticator.
     */
    public static final String ACCOUNT_TYPE = "ru.drasazo.ordermachine";

    public static final String AUTHTOKEN_TYPE_COURIER_ACCESS = "Courier access";

    private final Context mContext;

    public DrasazoAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType,
                             String authTokenType,
                             String[] requiredFeatures,
                             Bundle options) throws NetworkErrorException {
        // Returning KEY_INTENT rather than a result lets AccountManager launch the login screen;
        // the response travels with it so the activity can report the new account back.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);

        intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(AuthenticatorActivity.ARG_AUTH_TYPE, authTokenType);
        // Only this path sets the new-account flag; the re-login Intent built in getAuthToken
        // leaves it out.
        intent.putExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account,
                               String authTokenType,
                               Bundle options) throws NetworkErrorException {

        final AccountManager am = AccountManager.get(mContext);

        // peekAuthToken reads only the cached token and makes no network call; it yields nothing
        // once the token has been invalidated.
        String authToken = am.peekAuthToken(account, authTokenType);

        // TextUtils.isEmpty treats both null and "" as missing, so an empty cached token also
        // triggers a fresh login.
        if (TextUtils.isEmpty(authToken)) {
            final String password = am.getPassword(account);
            // With no stored password there is nothing to log in with, so the code skips the
            // network and falls through to the login screen.
            if (password != null) {
                // Blocks until the server answers or the retries run out, because the token is
                // needed before this method can return.
                authToken = getAuthTokenRequest(account.name, password);
            }
        }

        // A token from the cache or from the login is returned directly as a result bundle, with
        // no user interaction.
        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        // This is reached when there is no cached token and either no password or a failed login,
        // so AccountManager is told to show the login screen.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE, account.type);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(AuthenticatorActivity.ARG_AUTH_TYPE, authTokenType);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        return null;
    }

    /**
     * Logs in with the given credentials and returns the session token, or null on a network
     * failure, an unparsable user or a user without an account type; it blocks the calling thread
     * and must not run on the main thread.
     */
    private String getAuthTokenRequest(String email, String password) {

        // Both values are URI-encoded so characters such as & or = cannot split the form fields.
        // They travel in the body, as the login form sends them, not in the URL.
        String body = String.format("login=%s&password=%s", Uri.encode(email), Uri.encode(password));

        // The future serves as both the success and the error listener, so get() below either
        // returns the JSON or throws.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                URL.URL_POST_SESSION,
                null,
                future,
                future) {
            @Override
            public String getBodyContentType() {
                // This declares the same charset that getBody uses to turn the form string into
                // bytes.
                return "application/x-www-form-urlencoded; charset=" + PROTOCOL_CHARSET;
            }

            @Override
            public byte[] getBody() {
                try {
                    return body.getBytes(PROTOCOL_CHARSET);
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        };
        // The timeout starts at 3000 ms, with 2 retries and a backoff of 1, so each retry doubles
        // the timeout: 3000, 6000 and 12000 ms, about 21 s at worst across 3 attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 1f));
        RequestQueueSingleton.get(mContext).addToRequest(request);

        JSONObject response;
        try {

            // get() has no timeout of its own; it waits for Volley's retry policy to finish, and
            // HTTP or timeout errors arrive as ExecutionException.
            response = future.get();
            Timber.d("GetAuthToken request is successful");

            // The org.json reply is re-serialized into a Gson tree because ApiDeserializer reads
            // Gson elements.
            JsonElement jsonResponse = new JsonParser().parse(response.toString());

            User user = ApiDeserializer.userFromJson(jsonResponse);

            if (user == null) {
                Timber.d("User is null");
                toast("Ошибка авторизации");
                return null;
            }

            // A user who logs in but has no account type is refused a token, so the caller sees
            // the same null as for a failed login.
            if (user.getAccountType() == null) {
                Timber.d("Permission denied");
                toast("Нет доступа");
                return null;
            }

            // The token is read from the top-level "meta" object as its string field "token".
            return jsonResponse.getAsJsonObject()
                    .getAsJsonObject("meta")
                    .getAsJsonPrimitive("token")
                    .getAsString();

        } catch (InterruptedException | ExecutionException e) {
            // Errors are only logged; null sends getAuthToken to the login-screen path.
            e.printStackTrace();
            Timber.d("getAuthTokenRequest failed");
        }

        return null;
    }

    /**
     * AccountManager calls getAuthToken on a binder thread, which has no looper to show a toast
     * from, so the toast is shown from the main thread.
     */
    private void toast(String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show());
    }
}
