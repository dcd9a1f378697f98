/*
 * Drives the settings screen of a logged-in courier and checks what its preferences show and how
 * its switches enable, disable and restore one another. Before each test, setUp starts a fresh
 * test server, launches OrderActivity, logs in as the courier and opens the settings fragment
 * through TestHost. Each test then looks preferences up by key with pref and clicks them with
 * TestHost.clickPreference. A preference that opens a dialog needs the main looper idled before
 * the dialog can be found and again after its button is pressed.
 */
package ru.drasazo.ordermachine.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.drasazo.ordermachine.TestHost;
import ru.drasazo.ordermachine.activity.OrderActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private OrderActivity activity;
    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        TestHost.freshServer();
        activity = TestHost.launchAndLogin("courier@drasazo.test", "courier123");
        settings = TestHost.openSettings(activity);
    }

    /**
     * Returns whatever findPreference gives for the key, so a key missing from the screen gives
     * null and the calling assertion fails with a NullPointerException instead of a plain
     * assertion message.
     */
    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    @Test
    public void showsTheAccountAndCopiesTheDeviceToken() {
        assertEquals("Курьер", pref("pref_key_account_name").getTitle());
        assertEquals("Костя Курьеров", pref("pref_key_account_name").getSummary());
        // The expected token is read from the instance id's task result at run time, so the test
        // compares against whatever token the test environment holds rather than a fixed string.
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, pref("pref_key_fcm_token").getSummary());

        // Clicking the token preference must put the token into the primary clip, checked through
        // its first item, and show the copy toast.
        TestHost.clickPreference(settings, "pref_key_fcm_token");

        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(token, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Токен устройства скопирован", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iboxProSwitchEnablesItsFieldsAndShowsTheLogin() {
        // With the iBox Pro switch still off, all three of its fields start disabled.
        assertFalse(pref("pref_key_ibox_pro_login").isEnabled());
        assertFalse(pref("pref_key_ibox_pro_password").isEnabled());
        assertFalse(pref("pref_key_ibox_pro_tax_percent").isEnabled());

        TestHost.clickPreference(settings, "pref_key_ibox_pro_switch");
        assertTrue(pref("pref_key_ibox_pro_login").isEnabled());
        assertTrue(pref("pref_key_ibox_pro_password").isEnabled());
        assertTrue(pref("pref_key_ibox_pro_tax_percent").isEnabled());

        TestHost.clickPreference(settings, "pref_key_ibox_pro_login");
        // Idling lets the fragment manager commit the edit-text dialog fragment, which the
        // preference library adds under the tag looked up next.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("shop@ibox");
        // Pressing the positive button saves the typed login, and idling again lets the summary
        // update before it is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("shop@ibox", pref("pref_key_ibox_pro_login").getSummary());

        TestHost.clickPreference(settings, "pref_key_ibox_pro_switch");
        assertFalse(pref("pref_key_ibox_pro_login").isEnabled());
        assertFalse(pref("pref_key_ibox_pro_tax_percent").isEnabled());
        // Switching off disables the fields and clears the login summary, but the saved value is
        // kept: switching on again shows "shop@ibox" once more.
        assertNull(pref("pref_key_ibox_pro_login").getSummary());

        TestHost.clickPreference(settings, "pref_key_ibox_pro_switch");
        assertEquals("shop@ibox", pref("pref_key_ibox_pro_login").getSummary());
    }

    @Test
    public void loudNotificationsLockAndUnlockRepeat() {
        SwitchPreference repeat = (SwitchPreference) pref("pref_key_loud_notifications_repeat");
        // Repeat is disabled while loud notifications are off, so clicking it must leave it
        // unchecked.
        assertFalse(repeat.isEnabled());
        TestHost.clickPreference(settings, "pref_key_loud_notifications_repeat");
        assertFalse(repeat.isChecked());

        TestHost.clickPreference(settings, "pref_key_loud_notifications");
        assertTrue(repeat.isEnabled());
        TestHost.clickPreference(settings, "pref_key_loud_notifications_repeat");
        assertTrue(repeat.isChecked());
        // Switched off by the user, repeat stays off when another switch refreshes the screen.
        TestHost.clickPreference(settings, "pref_key_loud_notifications_repeat");
        // The iBox Pro switch is clicked here only to make the screen refresh.
        TestHost.clickPreference(settings, "pref_key_ibox_pro_switch");
        assertFalse(repeat.isChecked());

        // Turning loud notifications off both unchecks and disables repeat; turning it back on is
        // only checked to enable repeat again.
        TestHost.clickPreference(settings, "pref_key_loud_notifications");
        assertFalse(repeat.isChecked());
        assertFalse(repeat.isEnabled());

        TestHost.clickPreference(settings, "pref_key_loud_notifications");
        assertTrue(repeat.isEnabled());
    }
}
