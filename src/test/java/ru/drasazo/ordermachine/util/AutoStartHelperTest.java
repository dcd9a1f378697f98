/*
 * Tests that AutoStartHelper.getAutoStartPermission opens a maker-specific screen and records when
 * it did, using Robolectric on a plain activity. Each case first sets the manufacturer that Build
 * reports, and may register the screen's component with the shadow package manager. It then calls
 * the helper and reads two results: the next activity started from the test activity, and the
 * "autoStart" entry in shared preferences.
 */
package ru.drasazo.ordermachine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** AutoStartHelper: the known makers' auto-start screens, asked once; nothing elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartHelperTest {

    /**
     * The Robolectric application; it supplies the package manager, where screens are registered,
     * and the preferences file the helper writes.
     */
    private Application app;
    /** startApp hands the helper its activity. */
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through creation to a resumed state, so the helper gets a
        // running activity, and its shadow records every intent started from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void eachKnownMakerGetsItsScreenAndTheTimeItWasAsked() {
        // Each row holds the manufacturer string as Build reports it, then the package and
        // activity class of the expected screen. HUAWEI and HONOR expect the same component.
        String[][] makers = {
                {"Xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                {"OPPO", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                {"Letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
                {"HUAWEI", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
                {"HONOR", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
        };
        for (String[] maker : makers) {
            ComponentName screen = new ComponentName(maker[1], maker[2]);
            ShadowBuild.setManufacturer(maker[0]);
            // Registered screens build up over the loop, so earlier makers' components stay
            // resolvable. A row therefore passes only if the helper chooses its screen by
            // manufacturer rather than by whatever is installed.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
            // commit() writes at once, so the value read back after the call must have been
            // written in this iteration and not left over from the previous maker.
            entry().edit().remove("autoStart").commit();
            long before = System.currentTimeMillis();

            AutoStartHelper.getInstance().getAutoStartPermission(activity);

            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(maker[0], screen, started.getComponent());
            // The time is stored as a decimal string of epoch milliseconds. For example, if before
            // is 1000 and the check runs at 1005, a stored "1003" passes.
            long askedAt = Long.parseLong(entry().getString("autoStart", ""));
            assertTrue(askedAt >= before && askedAt <= System.currentTimeMillis());
        }
    }

    @Test
    public void anotherMakerIsLeftAlone() {
        ShadowBuild.setManufacturer("Google");

        AutoStartHelper.getInstance().getAutoStartPermission(activity);

        assertNull(shadowOf(activity).getNextStartedActivity());
        // The "" default means the key was never written.
        assertEquals("", entry().getString("autoStart", ""));
    }

    @Test
    public void aKnownMakerWithoutTheScreenIsLeftAlone() {
        // Robolectric resets the package manager for each test, so no Xiaomi screen is registered
        // here.
        ShadowBuild.setManufacturer("Xiaomi");

        AutoStartHelper.getInstance().getAutoStartPermission(activity);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", entry().getString("autoStart", ""));
    }

    private android.content.SharedPreferences entry() {
        // The file name and private mode must match the ones the helper writes to, or every read
        // here returns the default.
        return app.getSharedPreferences("application_preferences", Context.MODE_PRIVATE);
    }
}
