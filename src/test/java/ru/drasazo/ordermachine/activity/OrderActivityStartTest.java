/*
 * Checks the prompts OrderActivity shows after a TestHost login. Each test first sets what
 * Robolectric reports about the device, then reads back dialogs, permission requests, started
 * activities and started services. The location explanation, whose button requests fine and
 * background location, is expected only for a courier who lacks those permissions, and
 * LocationService only after that courier grants them. The maker's auto-start screen is tracked
 * through the autoStart entry in application_preferences, which stores when it was first asked and
 * keeps later starts from opening it again. The battery exemption and Do Not Disturb screens are
 * found among started intents by their action, and are absent when the shadows report both as
 * already granted.
 */
package ru.drasazo.ordermachine.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.TestHost;
import ru.drasazo.ordermachine.service.LocationService;

/**
 * J24: the prompts of OrderActivity.startApp — the location explanation for couriers, the device
 * maker's auto-start screen (asked once), the battery-optimisation exemption and Do Not Disturb
 * access.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityStartTest {

    /**
     * The maker's auto-start activity; tests that need it add it to the package manager so it can
     * be resolved, and count how often it is started.
     */
    private static final ComponentName MIUI_AUTOSTART = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity");
    /**
     * The order must match the permission request made by the explanation's button, because
     * assertArrayEquals compares position by position.
     */
    private static final String[] FINE_AND_BACKGROUND = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    /**
     * The test application; its shadow grants permissions and records the activities and services
     * that were started.
     */
    private Application app;

    @Before
    public void setUp() {
        TestHost.freshServer();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * J24: a courier on a Xiaomi without location permission: the explanation, whose button asks
     * for fine and background location, a grant starting LocationService, the auto-start screen
     * with the time it was asked, the battery exemption screen and the Do Not Disturb access screen.
     */
    @Test
    public void courierOnAKnownMakerGetsEveryStartPrompt() throws Exception {
        // Build.MANUFACTURER now reports this maker, so the app chooses the auto-start screen
        // declared above.
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(MIUI_AUTOSTART);
        // Taken before launch, so the stored asking time can be checked to lie between this value
        // and now.
        long before = System.currentTimeMillis();

        OrderActivity activity = TestHost.launchAndLogin("courier@drasazo.test", "courier123");

        AlertDialog dialog = explanation();
        assertNotNull("the location explanation", dialog);
        // Idling the main looper runs whatever the click queued, so the permission request has
        // been made before it is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(FINE_AND_BACKGROUND, request.requestedPermissions);
        // grant marks the permissions as granted and calls onRequestPermissionsResult, which
        // stands in for the user's answer.
        grant(activity, request);
        assertTrue(startedServices().contains(LocationService.class.getName()));

        // Read once here, because startedActivities empties Robolectric's queue; every later check
        // in this test uses this list.
        List<Intent> started = startedActivities();
        assertEquals(1, count(started, MIUI_AUTOSTART));
        // The entry holds the asking time in milliseconds as text, and parseLong fails if it is
        // empty.
        long askedAt = Long.parseLong(autoStartEntry());
        // For example, before = 1000, stored = 1005 and now = 1010 passes; a value stored before
        // launch would fail.
        assertTrue(askedAt >= before && askedAt <= System.currentTimeMillis());
        assertTrue(asksBatteryExemption(started));
        assertTrue(asksDoNotDisturbAccess(started));
    }

    @Test
    public void courierWithLocationGrantedGetsNoExplanationAndLocationServiceStarts() throws Exception {
        // Granted before launch, so the app finds both permissions already held when it starts.
        shadowOf(app).grantPermissions(FINE_AND_BACKGROUND);

        TestHost.launchAndLogin("courier@drasazo.test", "courier123");

        assertNull(explanation());
        assertTrue(startedServices().contains(LocationService.class.getName()));
    }

    @Test
    public void aDeniedRequestStartsNoLocationService() throws Exception {
        OrderActivity activity = TestHost.launchAndLogin("courier@drasazo.test", "courier123");
        // The permission is missing, so the explanation must be showing; its button leads to the
        // request.
        explanation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // Both permissions are reported as denied, passed straight to the activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertFalse(startedServices().contains(LocationService.class.getName()));
    }

    @Test
    public void aNonCourierWithoutLocationSeesNoExplanationAndNoLocationService() throws Exception {
        TestHost.launchAndLogin("admin@drasazo.test", "admin123");

        assertNull(explanation());
        assertFalse(startedServices().contains(LocationService.class.getName()));
    }

    @Test
    public void aNonCourierWithLocationGrantedStartsNoLocationService() throws Exception {
        shadowOf(app).grantPermissions(FINE_AND_BACKGROUND);

        TestHost.launchAndLogin("logist@drasazo.test", "logist123");

        assertNull(explanation());
        assertFalse(startedServices().contains(LocationService.class.getName()));
    }

    /** Once the entry holds the time it asked, a later start does not open the screen again. */
    @Test
    public void theAutoStartScreenIsAskedOnce() throws Exception {
        // The first login on this maker opens the screen and stores a non-empty time.
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(MIUI_AUTOSTART);
        TestHost.launchAndLogin("admin@drasazo.test", "admin123");
        String askedAt = autoStartEntry();
        assertFalse(askedAt.isEmpty());

        // A second start from the launcher intent, which reads the preferences left by the first
        // start.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(OrderActivity.class, launcher).setup();

        // The queue still holds the first start's intents, so exactly one auto-start intent across
        // both starts means the second start did not ask again.
        assertEquals(1, count(startedActivities(), MIUI_AUTOSTART));
        assertEquals(askedAt, autoStartEntry());
    }

    @Test
    public void anExemptAppWithDoNotDisturbAccessIsAskedForNeither() throws Exception {
        // The shadows report the battery exemption and Do Not Disturb access as granted before
        // login.
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);

        TestHost.launchAndLogin("admin@drasazo.test", "admin123");

        List<Intent> started = startedActivities();
        assertFalse(asksBatteryExemption(started));
        assertFalse(asksDoNotDisturbAccess(started));
    }

    /**
     * Returns the newest alert dialog, or null if none was shown; a dialog that does exist must be
     * the showing location explanation, so an unrelated dialog fails the test instead of being
     * clicked.
     */
    private static AlertDialog explanation() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            return null;
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_background_location_title),
                String.valueOf(shadowOf(dialog).getTitle()));
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** What the platform does with the request: the user grants both, the result comes back. */
    private void grant(OrderActivity activity, ShadowActivity.PermissionsRequest request) {
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every requested
        // permission is reported as granted.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private String autoStartEntry() {
        // An empty default means the screen was never asked.
        return app.getSharedPreferences("application_preferences", Context.MODE_PRIVATE).getString("autoStart", "");
    }

    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue,
        // and a later call sees only starts made after it.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        // Drains the started-service queue in the same way and keeps only the class names.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    /**
     * Counts the intents aimed at this exact component, which shows how many times the screen was
     * opened.
     */
    private static int count(List<Intent> intents, ComponentName component) {
        int n = 0;
        for (Intent intent : intents) {
            if (component.equals(intent.getComponent())) {
                n++;
            }
        }
        return n;
    }

    private static boolean asksDoNotDisturbAccess(List<Intent> intents) {
        return intents.stream().anyMatch(intent -> Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS.equals(intent.getAction()));
    }

    private boolean asksBatteryExemption(List<Intent> intents) {
        for (Intent intent : intents) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())) {
                // Also requires the intent to name this app as package:<name>, the form the
                // battery exemption action takes.
                assertEquals("package:" + app.getPackageName(), String.valueOf(intent.getData()));
                return true;
            }
        }
        return false;
    }
}
