/*
 * Fetches an auth token for the current account off the main thread and hands it, or null, to a
 * subclass's onPostExecute, which builds the real request. With no signed-in account it closes the
 * calling activity and returns null, and a failed token lookup also yields null.
 */
package ru.drasazo.ordermachine.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import ru.drasazo.ordermachine.authentication.DrasazoAuthenticator;
import ru.drasazo.ordermachine.data.UserManager;

import timber.log.Timber;

public class BaseRequestBuilder {

    public static class GetAuthTokenTask extends AsyncTask<Void, Void, String> {
        protected Context mContext;

        protected GetAuthTokenTask(Context context) {
            mContext = context;
        }

        protected String doInBackground(Void... params) {
            Activity activity = null;
            String authToken = null;

            if (mContext instanceof Activity) {
                activity = (Activity) mContext;
            } else {
                Timber.e("getAuthToken: can't cast Context to Activity");
            }

            // Without an account there is nothing to authorize, so when the context is an
            // Activity, finishAffinity closes it and the activities below it in its task, with
            // RESULT_CANCELED.
            if (UserManager.get().getCurrentAccount(mContext) == null) {
                if (activity != null) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finishAffinity();
                }
                return null;
            }

            Account account = UserManager.get().getCurrentAccount(mContext);
            AccountManager am = AccountManager.get(mContext);

            try {
                // getResult blocks until the account manager answers, which is why this runs in
                // doInBackground; passing the activity lets the authenticator start its own prompt
                // from it.
                Bundle accountManagerBundle = am.getAuthToken(account, DrasazoAuthenticator.AUTHTOKEN_TYPE_COURIER_ACCESS, null, activity, null, null).getResult();
                authToken = accountManagerBundle.getString(AccountManager.KEY_AUTHTOKEN);

            } catch (Exception e) {
                e.printStackTrace();
                Timber.d("getAuthToken exception%s", e.getMessage());
            }

            return authToken;
        }
    }
}
