/*
 * Holds the signed-in user for the app and decides which order action that user may take next. The
 * selected account name lives in a private preferences file, and the matching platform account is
 * looked up by that name. The User object is stored as JSON in that account's user data, and
 * getCurrentUser and updateCurrentUser are the read and write paths that most other methods go
 * through. A fixed role-to-action table, built once in the constructor, feeds nextAction and
 * havePermission. Payment terminal credentials are kept apart from this, in the default shared
 * preferences.
 */
package ru.drasazo.ordermachine.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ru.drasazo.ordermachine.authentication.DrasazoAuthenticator;
import ru.drasazo.ordermachine.enums.Action;
import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.fragment.SettingsFragment;
import ru.drasazo.ordermachine.model.ExternalDelivery;
import ru.drasazo.ordermachine.model.Message;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.User;

public class UserManager {
    private static final String TAG = "UserManager";
    /**
     * Key in the account's user data under which the whole User is stored as one JSON string.
     */
    private static final String USERDATA_USER_INFO_KEY = "user_info";
    private static UserManager mInstance;

    /**
     * For each role, whether each Action is allowed; built once in the constructor and only read
     * afterwards. Rows exist for admin, manager, logist, manager_logist, regional_admin and
     * courier, while courier_restaurant_arriving has no row.
     */
    private EnumMap<UserType, EnumMap<Action, Boolean>> mPermissions;

    /**
     * Creates the single instance on first use; synchronized so two threads calling at the same
     * moment cannot each build one.
     */
    public static synchronized UserManager get() {
        if (mInstance == null)
            mInstance = new UserManager();

        return mInstance;
    }

    private UserManager() {
        initializePermissions();
    }

    /**
     * Each explicit row sets all twelve actions, so a lookup for any action on these roles returns
     * a value rather than null.
     */
    private void initializePermissions() {
        mPermissions = new EnumMap<>(UserType.class);

        EnumMap<Action, Boolean> rolePermissions = new EnumMap<>(Action.class);
        rolePermissions.put(Action.CONFIRM, true);
        rolePermissions.put(Action.ACCEPT_AS_RESTAURANT, true);
        rolePermissions.put(Action.ASSIGN_COURIER, true);
        rolePermissions.put(Action.PLACE_OUTSOURCE, true);
        rolePermissions.put(Action.CANCEL_OUTSOURCE, true);
        rolePermissions.put(Action.ACCEPT_AS_COURIER, false);
        rolePermissions.put(Action.PREPARING, true);
        rolePermissions.put(Action.PREPARED, true);
        rolePermissions.put(Action.DELIVERY, true);
        rolePermissions.put(Action.COMPLETE, true);
        rolePermissions.put(Action.UNDO, true);
        rolePermissions.put(Action.DISPOSE, true);
        mPermissions.put(UserType.admin, rolePermissions);

        rolePermissions = new EnumMap<>(Action.class);
        rolePermissions.put(Action.CONFIRM, false);
        rolePermissions.put(Action.ACCEPT_AS_RESTAURANT, true);
        rolePermissions.put(Action.ASSIGN_COURIER, false);
        rolePermissions.put(Action.PLACE_OUTSOURCE, true);
        rolePermissions.put(Action.CANCEL_OUTSOURCE, true);
        rolePermissions.put(Action.ACCEPT_AS_COURIER, false);
        // This second CONFIRM put replaces the false set above, so managers end up allowed to
        // confirm.
        rolePermissions.put(Action.CONFIRM, true);
        rolePermissions.put(Action.PREPARING, true);
        rolePermissions.put(Action.PREPARED, true);
        rolePermissions.put(Action.DELIVERY, false);
        rolePermissions.put(Action.COMPLETE, false);
        rolePermissions.put(Action.UNDO, true);
        rolePermissions.put(Action.DISPOSE, false);
        mPermissions.put(UserType.manager, rolePermissions);

        rolePermissions = new EnumMap<>(Action.class);
        rolePermissions.put(Action.CONFIRM, true);
        rolePermissions.put(Action.ACCEPT_AS_RESTAURANT, false);
        rolePermissions.put(Action.ASSIGN_COURIER, true);
        rolePermissions.put(Action.PLACE_OUTSOURCE, true);
        rolePermissions.put(Action.CANCEL_OUTSOURCE, true);
        rolePermissions.put(Action.ACCEPT_AS_COURIER, false);
        rolePermissions.put(Action.PREPARING, false);
        rolePermissions.put(Action.PREPARED, false);
        rolePermissions.put(Action.DELIVERY, true);
        rolePermissions.put(Action.COMPLETE, true);
        rolePermissions.put(Action.UNDO, true);
        rolePermissions.put(Action.DISPOSE, true);
        mPermissions.put(UserType.logist, rolePermissions);

        // manager_logist here and regional_admin below each get their own copy of the admin row,
        // so editing one role's map later does not change the other's.
        rolePermissions = new EnumMap<>(Action.class);
        rolePermissions.putAll(mPermissions.get(UserType.admin));
        mPermissions.put(UserType.manager_logist, rolePermissions);

        rolePermissions = new EnumMap<>(Action.class);
        rolePermissions.putAll(mPermissions.get(UserType.admin));
        mPermissions.put(UserType.regional_admin, rolePermissions);

        rolePermissions = new EnumMap<>(Action.class);

        rolePermissions.put(Action.CONFIRM, false);
        rolePermissions.put(Action.ACCEPT_AS_RESTAURANT, false);
        rolePermissions.put(Action.ASSIGN_COURIER, false);
        rolePermissions.put(Action.PLACE_OUTSOURCE, false);
        rolePermissions.put(Action.CANCEL_OUTSOURCE, false);
        rolePermissions.put(Action.ACCEPT_AS_COURIER, true);
        rolePermissions.put(Action.PREPARING, false);
        rolePermissions.put(Action.PREPARED, false);
        rolePermissions.put(Action.DELIVERY, true);
        rolePermissions.put(Action.COMPLETE, true);
        rolePermissions.put(Action.UNDO, false);
        rolePermissions.put(Action.DISPOSE, false);
        mPermissions.put(UserType.courier, rolePermissions);
    }

    /**
     * Starts the platform add-account flow for this app's account type and asks for the courier
     * access token type. The context is cast to Activity, so it must be one, and the callback
     * receives the result Bundle.
     */
    public AccountManagerFuture<Bundle> addDrasazoAccount(Context context, AccountManagerCallback<Bundle> callback) {
        return AccountManager.get(context).addAccount(
                DrasazoAuthenticator.ACCOUNT_TYPE,
                DrasazoAuthenticator.AUTHTOKEN_TYPE_COURIER_ACCESS,
                null,
                null,
                (Activity)context,
                callback,
                null
        );
    }

    /**
     * The selected account name is kept in "application_preferences". "NO_ACCOUNT" is the
     * placeholder for no selection, and findDrasazoAccount treats it as such.
     */
    public Account getCurrentAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SettingsFragment.PREFERENCES, Context.MODE_PRIVATE);
        String drasazoAccountName = prefs.getString(SettingsFragment.PREF_ACCOUNT_NAME, SettingsFragment.ACCOUNT_NAME_NO_ACCOUNT);

        // Returns null when nothing is selected or when the stored name no longer matches any
        // account of this type.
        return findDrasazoAccount(context, drasazoAccountName);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getCurrentAccount already sees the new name.
     */
    public void setCurrentAccountByName(Context context, String accountName) {
        SharedPreferences prefs = context.getSharedPreferences(SettingsFragment.PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString(SettingsFragment.PREF_ACCOUNT_NAME, accountName).apply();
    }

    /**
     * The name is stored first because updateCurrentUser resolves the current account from it. If
     * no account with that name exists yet, the name is still saved but the user data is not
     * written.
     */
    public synchronized void setCurrentUser(Context context, String userEmail, User user) {
        setCurrentAccountByName(context, userEmail);
        updateCurrentUser(context, user);
    }

    /**
     * Linear scan of this app's accounts in which the first exact, case-sensitive name match wins.
     */
    private Account findDrasazoAccount(Context context, String accountName) {
        //if have logged account
        if (!accountName.equals(SettingsFragment.ACCOUNT_NAME_NO_ACCOUNT)) {
            AccountManager am = AccountManager.get(context);

            for (Account account : am.getAccountsByType(DrasazoAuthenticator.ACCOUNT_TYPE))
                if (account.name.equals(accountName))
                    return account;
        }

        return null;
    }

    public String getGcmToken(Context context) {
        User user = getCurrentUser(context);
        if (user == null)
            return null;

        return user.getGcmToken();
    }

    /**
     * Read-modify-write of the whole stored User: the token is set on the deserialized copy and
     * the full JSON is written back. Nothing happens when no user is stored.
     */
    public void setGcmToken(Context context, String token) {
        User user = getCurrentUser(context);
        if (user == null)
            return;

        user.setGcmToken(token);
        updateCurrentUser(context, user);
    }

    /**
     * These credentials live in the default shared preferences, not in the application preferences
     * file that holds the account name; the result is null when the key was never set.
     */
    public String getIboxProfLogin(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getString("pref_key_ibox_pro_login", null);
    }

    public String getIboxProfPassword(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getString("pref_key_ibox_pro_password", null);
    }

    /**
     * Putting null for a key removes it in SharedPreferences, so all three entries, including the
     * tax percent, are cleared. A null context is ignored.
     */
    public void clearIboxProAccount(Context context) {
        if (context == null) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        prefs.edit().putString("pref_key_ibox_pro_login", null).apply();
        prefs.edit().putString("pref_key_ibox_pro_password", null).apply();
        prefs.edit().putString("pref_key_ibox_pro_tax_percent", null).apply();
    }

    /**
     * Replaces the entire stored JSON with the given user; does nothing when no account is
     * current.
     */
    public void updateCurrentUser(Context context, User user) {
        Account account = getCurrentAccount(context);
        if (account == null)
            return;

        AccountManager.get(context).setUserData(account, USERDATA_USER_INFO_KEY, mGson.toJson(user));
    }

    public User getCurrentUser(Context context) {
        Account account = getCurrentAccount(context);
        if (account == null)
            return null;

        // Gson returns null for null input, so an account without stored user data yields a null
        // user.
        String userData = AccountManager.get(context).getUserData(account, USERDATA_USER_INFO_KEY);

        return mGson.fromJson(userData, User.class);
    }

    /**
     * Returns the one action to offer for this order, or null. The checks run in a fixed priority:
     * confirm, restaurant acceptance, courier assignment, courier acceptance, and then the kitchen
     * or delivery step chosen by status. The first allowed check wins, so reordering them changes
     * what users are offered.
     */
    public Action nextAction(Context context, Order order) {
        User user = getCurrentUser(context);
        if (user == null)
            return null;

        // Uses the role of the stored user, which must have a row in the table.
        Map<Action, Boolean> permission = mPermissions.get(user.getAccountType());

        OrderStatus status = order.getStatus();

        // Complete and undone orders never offer an action.
        if (status == OrderStatus.undo || status == OrderStatus.complete)
            return null;

        //confirm
        if ((status == OrderStatus.draft || status == OrderStatus.pending) && permission.get(Action.CONFIRM))
            return Action.CONFIRM;

        //restaurant confirmation
        if (order.getRestaurantConfirmedAt() == null && permission.get(Action.ACCEPT_AS_RESTAURANT))
            return Action.ACCEPT_AS_RESTAURANT;


        // Takeaway orders skip both courier steps below.
        boolean isTakeaway = order.getTakeaway();
        ExternalDelivery externalDelivery = order.getExternalDelivery();
        // A missing external delivery counts as inactive. An active one takes the place of
        // assigning a courier.
        boolean externalDeliveryActive = externalDelivery != null ?
                externalDelivery.getActive()
                : false;

        //courier assign, unless an external delivery is active
        if (!isTakeaway && order.getCourierId() == null && !externalDeliveryActive && permission.get(Action.ASSIGN_COURIER))
            return Action.ASSIGN_COURIER;

        // Only the courier row allows this step. For a courier on a prepared order with a courier
        // id set and no courier confirmation, the confirm, restaurant and assign checks all fail
        // on permission, so this returns ACCEPT_AS_COURIER.
        if (!isTakeaway && order.getCourierConfirmedAt() == null && permission.get(Action.ACCEPT_AS_COURIER))
            return Action.ACCEPT_AS_COURIER;

        // Reached only when no earlier check returned, and each status maps to its following step.
        // For a manager on a confirm-status order that the restaurant already accepted,
        // ASSIGN_COURIER and ACCEPT_AS_COURIER are both denied, so the result is PREPARING.
        switch (status) {
            case confirm:
                if (permission.get(Action.PREPARING))
                    return Action.PREPARING;

                // Without PREPARING permission, control leaves the switch and the final return
                // gives null, the same outcome as the other cases.
                break;

            case preparing:
                if (permission.get(Action.PREPARED))
                    return Action.PREPARED;

                return null;

            case prepared:
                if (permission.get(Action.DELIVERY))
                    return Action.DELIVERY;

                return null;

            case delivery:
                if (permission.get(Action.COMPLETE))
                    return Action.COMPLETE;

                return null;

            // Draft and pending orders end here when the user may not confirm.
            default:
                return null;
        }

        return null;
    }

    /**
     * Reads the action from the current user's role row, so it needs a stored user whose role has
     * a row.
     */
    public boolean havePermission(Context context, Action action) {
        User user = getCurrentUser(context);
        return mPermissions.get(user.getAccountType()).get(action);
    }

    /**
     * Only couriers may send the arriving notice.
     */
    public boolean canSendArrivingNotification(Context context) {
        User user = getCurrentUser(context);
        if (user == null)
            return false;

        return user.getAccountType() == UserType.courier;
    }

    /**
     * True once any message from the current user has the courier_restaurant_arriving category.
     * Messages without a sender id are skipped.
     */
    public boolean isArrivingSent(Context context, List<Message> messages) {
        User user = getCurrentUser(context);
        if (user == null)
            return false;

        for (Message message : messages)
            if (message.getApiUserId() != null &&
                    message.getApiUserId().equals(user.getId()) &&
                    message.getCategory() == UserType.courier_restaurant_arriving)
                return true;

        return false;
    }

    private boolean havePermission(UserType userType, Action action) {
        return mPermissions.get(userType).get(action);
    }

    /**
     * Maps camelCase Java fields to snake_case JSON keys, so a gcmToken field would be written as
     * gcm_token. It is set when the instance is created, before any method can use it.
     */
    private Gson mGson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();
}
