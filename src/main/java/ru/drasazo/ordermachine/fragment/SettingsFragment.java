/*
 * Builds the settings screen from a preferences XML resource and wires its entries when the view
 * is created. Logout is forwarded to the host through SettingsFragmentCallbacks, the two history
 * entries push a new fragment onto the back stack, and the FCM token entry copies its summary to
 * the clipboard. The iBox Pro switch drives updatePreferences, which enables or disables the
 * login, password and tax percent entries and refreshes the account entry. A loud notification
 * switch controls whether its repeat option can be used.
 */
package ru.drasazo.ordermachine.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.User;

public class SettingsFragment extends PreferenceFragmentCompat {

    public static final String PREF_LOUD_NOTIFICATIONS = "pref_key_loud_notifications";
    public static final String PREF_LOUD_NOTIFICATIONS_REPEAT = "pref_key_loud_notifications_repeat";
    public static final String PREF_IS_WORKING = "is_working";
    public static final String PREF_ACCOUNT_NAME = "account_name";
    public static final String ACCOUNT_NAME_NO_ACCOUNT = "NO_ACCOUNT";
    public static final String PREFERENCES = "application_preferences";

    private OrderActivity mActivity;
    private SettingsFragmentCallbacks mCallbacks;

    private Preference mIboxProLogin;
    private Preference mIboxProPassword;
    private Preference mIboxProTaxPercent;
    private Preference mIboxProSwitch;
    private Preference mSystemInfoFcmToken;
    private Preference mLoudNotifications;
    private Preference mLoudNotificationsRepeat;

    private SharedPreferences mSharedPreferences;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only hosts implementing SettingsFragmentCallbacks are accepted, so mCallbacks can serve
        // onLogout. The host must also be an OrderActivity, or the cast below throws a
        // ClassCastException.
        if (!(activity instanceof SettingsFragmentCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mActivity = (OrderActivity) getContext();
        mCallbacks = (SettingsFragmentCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The null check only guards the background call; the listener wiring below runs either
        // way.
        if (view != null) {
            view.setBackgroundColor(getResources().getColor(R.color.settings_background));
        }

        // Every key looked up with findPreference in this method must exist in R.xml.preferences,
        // because each result is used without a null check. Returning true from a click listener
        // marks the click as handled.
        getPreferenceManager().findPreference("pref_key_logout")
                .setOnPreferenceClickListener(preference -> {
                    mCallbacks.onLogout();
                    return true;
                });

        getPreferenceManager().findPreference("pref_key_push_history")
                .setOnPreferenceClickListener(preference -> {
                    openPushHistory();
                    return true;
                });

        getPreferenceManager().findPreference("pref_key_network_history")
                .setOnPreferenceClickListener(preference -> {
                    openNetworkHistory();
                    return true;
                });

        /* Preferences */
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        mIboxProLogin = getPreferenceManager().findPreference("pref_key_ibox_pro_login");
        mIboxProPassword = getPreferenceManager().findPreference("pref_key_ibox_pro_password");
        mIboxProTaxPercent = getPreferenceManager().findPreference("pref_key_ibox_pro_tax_percent");
        mIboxProSwitch = getPreferenceManager().findPreference("pref_key_ibox_pro_switch");
        mSystemInfoFcmToken = getPreferenceManager().findPreference("pref_key_fcm_token");
        mLoudNotifications = getPreferenceManager().findPreference(PREF_LOUD_NOTIFICATIONS);
        mLoudNotificationsRepeat = getPreferenceManager().findPreference(PREF_LOUD_NOTIFICATIONS_REPEAT);

        // Returning true lets the new login be saved. The summary is taken from newValue because
        // the stored value is not yet updated when this listener runs.
        mIboxProLogin.setOnPreferenceChangeListener((preference, newValue) -> {
            preference.setSummary((String) newValue);
            return true;
        });

        mIboxProSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            // Passes newValue rather than reading storage, since the switch's new state is saved
            // only after this listener returns true.
            updatePreferences((boolean) newValue);
            return true;
        });

        mLoudNotifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning loud notifications off also unchecks repeat, which writes false to its
                // stored value, and then locks it. Turning loud on only unlocks repeat and leaves
                // its value as it is.
                if ((boolean) newValue) {
                    mLoudNotificationsRepeat.setEnabled(true);
                } else {
                    ((SwitchPreference) mLoudNotificationsRepeat).setChecked(false);
                    mLoudNotificationsRepeat.setEnabled(false);
                }
                return true;
            }
        });

        // The summary holds the token text, and the click handler copies that summary rather than
        // asking UserManager again, so the copied value is the one on screen.
        mSystemInfoFcmToken.setSummary(UserManager.get().getGcmToken(getContext()));
        mSystemInfoFcmToken.setOnPreferenceClickListener(preference -> {
            ClipboardManager clipboardManager = ContextCompat.getSystemService(getContext(), ClipboardManager.class);
            ClipData clipData = ClipData.newPlainText("fcmToken", mSystemInfoFcmToken.getSummary());
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(getContext(), getResources().getString(R.string.settings_pref_system_block_device_token_copied), Toast.LENGTH_SHORT).show();
            return true;
        });

        // Applies the stored switch state once at startup, treating a never-saved key as disabled.
        updatePreferences(mSharedPreferences.getBoolean("pref_key_ibox_pro_switch", false));

        return view;
    }

    public interface SettingsFragmentCallbacks {
        void onLogout();
    }

    /**
     * Replaces whatever is in R.id.container with a fresh PushHistoryFragment and records the
     * change on the back stack, so Back restores the settings screen using the reverse slide
     * animations. commitAllowingStateLoss lets the transaction go through even after the activity
     * has saved its state, but the transaction may then be lost if the activity is recreated.
     */
    public void openPushHistory() {

        PushHistoryFragment fragment = new PushHistoryFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.addToBackStack(null);
        ft.replace(R.id.container, fragment, PushHistoryFragment.TAG);
        ft.commitAllowingStateLoss();

    }

    public void openNetworkHistory() {

        NetworkHistoryFragment fragment = new NetworkHistoryFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.addToBackStack(null);
        // Same transition as openPushHistory, tagged NetworkHistoryFragment.TAG.
        ft.replace(R.id.container, fragment, NetworkHistoryFragment.TAG);
        ft.commitAllowingStateLoss();

    }

    /**
     * Looks up the default SharedPreferences and the four iBox Pro entries again, matching what
     * onCreateView assigns to those fields; the notification and token entries are not set here.
     */
    private void bindWithPreferences() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        PreferenceManager preferenceManager = getPreferenceManager();

        mIboxProLogin = preferenceManager.findPreference("pref_key_ibox_pro_login");
        mIboxProPassword = preferenceManager.findPreference("pref_key_ibox_pro_password");
        mIboxProTaxPercent = preferenceManager.findPreference("pref_key_ibox_pro_tax_percent");
        mIboxProSwitch = preferenceManager.findPreference("pref_key_ibox_pro_switch");
    }

    /**
     * Requires a current user from UserManager, since its name and account type are used without a
     * null check. The account entry gets the user's name as its summary and the account type label
     * as its title.
     */
    private void updatePreferences(boolean isIboxProEnabled) {
        UserManager userManager = UserManager.get();
        User user = userManager.getCurrentUser(getActivity());
        String accountName = user.getName();
        String title = UserType.userTypeToString(MyApp.get(), user.getAccountType());
        String iboxProLogin = mSharedPreferences.getString("pref_key_ibox_pro_login", null);
        getPreferenceManager().findPreference("pref_key_account_name").setSummary(accountName);
        getPreferenceManager().findPreference("pref_key_account_name").setTitle(title);

        // This runs on every call, including each switch toggle. While loud is on, repeat is
        // unlocked and keeps the user's choice.
        if (((SwitchPreference) mLoudNotifications).isChecked()) {
            mLoudNotificationsRepeat.setEnabled(true);
        }

        // Disabling greys out the three iBox Pro entries but keeps their stored values. The login
        // summary shows the saved login while enabled and is cleared while disabled: toggling on
        // with a saved login shows that login, and toggling off shows nothing.
        mIboxProLogin.setEnabled(isIboxProEnabled);
        mIboxProPassword.setEnabled(isIboxProEnabled);
        mIboxProTaxPercent.setEnabled(isIboxProEnabled);

        mIboxProLogin.setSummary(isIboxProEnabled ? iboxProLogin : null);
    }

}
