/*
 * Signs a user in through an email and password form and hands the result to the Android account
 * framework. onCreate wires the views and reads the account name, token type and account type from
 * the launching intent. submit checks the input, locks the form and sends a login request. Its
 * success callback parses the response into a User and turns away a null user or one with no
 * account type. Otherwise it takes the token from meta.token and calls finishLogin, which stores
 * the account through AccountManager, records the user with UserManager and returns the result to
 * the caller.
 */
package ru.drasazo.ordermachine.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.authentication.DrasazoAuthenticator;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.model.User;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;

import timber.log.Timber;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FirebaseInAppMessaging.getInstance().setAutomaticDataCollectionEnabled(true);
    setContentView(R.layout.activity_authenticatior);

    tvAccountName = findViewById(R.id.et_auth_name);
    tvAccountPassword = findViewById(R.id.et_auth_password);
    progressBar = findViewById(R.id.login_progress_bar);
    layoutContent = findViewById(R.id.login_content);
    tilName = findViewById(R.id.til_name);
    tilPassword = findViewById(R.id.til_password);

    // Rejects a whole inserted chunk if any character in it is a space: returning "" replaces the
    // insertion with nothing, while null keeps it. Typing "abc" passes, but pasting "ab c" inserts
    // nothing at all.
    InputFilter inputFilterWhitespace = (source, start, end, dest, dstart, dend) -> {
        for (int index = start; index < end; index++) {
            if (Character.isSpaceChar(source.charAt(index)))
                return "";
        }
        return null;
    };

    // setFilters replaces the view's filter array, so this whitespace filter is the only one on
    // the name field.
    tvAccountName.setFilters(new InputFilter[]{inputFilterWhitespace});

    mAccountManager = AccountManager.get(getBaseContext());

    String accountName = getIntent().getStringExtra(ARG_ACCOUNT_NAME);
    mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);
    // Falls back to the courier access token type when the intent gives none; finishLogin uses
    // this type when it caches the token.
    if (mAuthTokenType == null) {
      mAuthTokenType = DrasazoAuthenticator.AUTHTOKEN_TYPE_COURIER_ACCESS;
    }

    if (accountName != null) {
      tvAccountName.setText(accountName);
    }
    mAccountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);

    btnLogin = findViewById(R.id.button_login);

    btnLogin.setOnClickListener(v -> submit());
  }

  /**
   * Email is checked before password, and an email error returns early, so at most one field shows
   * an error at a time. Each error is cleared once its field passes, which removes messages left
   * from earlier attempts.
   */
  public void submit() {
    String name = tvAccountName.getText().toString();
    String password = tvAccountPassword.getText().toString();
    String emailErrorReason = isNameValid(name);
    String passwordErrorReason = isPasswordValid(password);

    if (emailErrorReason != null) {
      tilName.setError(emailErrorReason);
      return;
    }

    tilName.setError(null);

    if (passwordErrorReason != null) {
      tilPassword.setError(passwordErrorReason);
      return;
    }

    tilPassword.setError(null);

    // The login request percent-encodes both values itself, so they are handed on as typed.
    loadingStart();
    // Every failure path calls loadingStop to unlock the form. Success leaves it locked because
    // finishLogin closes the activity.
    RequestBuilder.buildLoginTask(this, name, password, response -> {
      Timber.d("Login request is successful");
      JsonElement jsonElement = new JsonParser().parse(response.toString());
      User user = ApiDeserializer.userFromJson(jsonElement);
      if (user == null) {
        Timber.d("User is null");
        Toast.makeText(getApplicationContext(), "Ошибка авторизации", Toast.LENGTH_SHORT).show();
        loadingStop();
      } else {
        // A user that parses but has no account type is handled as a lack of access, not as a
        // parse failure.
        if (user.getAccountType() == null) {
          Timber.d("Permission denied");
          Toast.makeText(getApplicationContext(), "Нет доступа", Toast.LENGTH_SHORT).show();
          loadingStop();
        } else {
          // The token comes from the raw response's meta object, not from the User. A response
          // without meta or token would throw here.
          String token = jsonElement.getAsJsonObject().getAsJsonObject("meta").getAsJsonPrimitive("token").getAsString();
          Intent res = new Intent();
          res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, mAccountType);
          res.putExtra(AccountManager.KEY_ACCOUNT_NAME, user.getLogin());
          res.putExtra(AccountManager.KEY_AUTHTOKEN, token);
          // The password travels in the result intent so that finishLogin can pass it to
          // AccountManager.
          res.putExtra(PARAM_PASSWORD, password);
          finishLogin(res, user);
        }
      }
    }, error -> {
      loadingStop();
      error.printStackTrace();
      Toast.makeText(getApplicationContext(), "Ошибка при входе", Toast.LENGTH_SHORT).show();
      Timber.d("Login request error");
    }).execute();
  }

  private void finishLogin(Intent intent, User currentUser) {
    String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    String accountPassword = intent.getStringExtra(PARAM_PASSWORD);
    String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
    final Account account = new Account(accountName, mAccountType);
    // Only when the caller marks a new account is it created and its token cached. For an existing
    // account, only the stored password is replaced, and the new token reaches the caller only
    // through the result extras.
    if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {
      mAccountManager.addAccountExplicitly(account, accountPassword, null);
      mAccountManager.setAuthToken(account, mAuthTokenType, authtoken);
    } else {
      mAccountManager.setPassword(account, accountPassword);
    }
    UserManager.get().setCurrentUser(this, account.name, currentUser);
    // Sends the extras to the AccountManager request that launched this activity. setResult also
    // serves callers that used startActivityForResult.
    setAccountAuthenticatorResult(intent.getExtras());
    setResult(RESULT_OK, intent);
    finish();
  }

  private String isNameValid(String target) {
      String regExpn = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$";
      Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(target);
      boolean matchResult = matcher.find();
      return matchResult ? null : "Неверный формат почты";
  }

  /**
   * Only an empty password is rejected; a password of spaces passes.
   */
  private String isPasswordValid(String password) {
      if (password.isEmpty()) return "Пароль не может быть пустым";
      return null;
  }

  /**
   * Disables every descendant and fades the form to 5% opacity, so no second login can be sent
   * while one is pending.
   */
  private void loadingStart() {
    disableEnableView(false, layoutContent);
    layoutContent.animate().alpha(0.05f);
    progressBar.setVisibility(View.VISIBLE);
  }

  private void loadingStop() {
    disableEnableView(true, layoutContent);
    layoutContent.animate().alpha(1.0f);
    progressBar.setVisibility(View.GONE);
  }

  /**
   * Recurses into nested groups because setEnabled on a parent does not change its children.
   */
  private static void disableEnableView(boolean enable, ViewGroup parentView) {
    for (int i = 0; i < parentView.getChildCount(); i++) {
      View child = parentView.getChildAt(i);
      child.setEnabled(enable);
      if (child instanceof ViewGroup) disableEnableView(enable, (ViewGroup) child);
    }
  }

  private AccountManager mAccountManager;
  private String mAuthTokenType;
  private String mAccountType;

  private static final String TAG = "AuthenticatorActivity";

  private TextView tvAccountName;
  private TextView tvAccountPassword;
  private RelativeLayout layoutContent;
  private ProgressBar progressBar;
  private Button btnLogin;
  private TextInputLayout tilName;
  private TextInputLayout tilPassword;

  /**
   * Keys for the extras that a launching intent may carry; onCreate and finishLogin read them.
   */
  public static final String ARG_AUTH_TYPE = "ru.drasazo.ordermachine.ARG_AUTH_TYPE";
  public static final String ARG_ACCOUNT_NAME = "ru.drasazo.ordermachine.ACCOUNT_NAME";
  public static final String ARG_ACCOUNT_TYPE = "ru.drasazo.ordermachine.ARG_ACCOUNT_TYPE";
  public static final String ARG_IS_ADDING_NEW_ACCOUNT = "ru.drasazo.ordermachine.ARG_IS_ADDING_NEW_ACCOUNT";

  public static final String PARAM_USER_NAME = "ru.drasazo.ordermachine.PARAM_USER_NAME";
  /**
   * This key also holds the password in the result intent built by submit.
   */
  public static final String PARAM_PASSWORD = "ru.drasazo.ordermachine.PARAM_PASSWORD";
  public static final String PARAM_AVATAR_URL = "ru.drasazo.ordermachine.PARAM_AVATAR_URL";
  public static final String PARAM_COURIER_ID = "ru.drasazo.ordermachine.PARAM_COURIER_ID";
}
