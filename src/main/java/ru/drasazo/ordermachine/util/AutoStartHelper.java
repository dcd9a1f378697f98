/*
 * Picks a maker's settings screen from Build.MANUFACTURER, checks that the device can resolve it,
 * launches it and records the time it did so. getInstance() returns one lazily created, stateless
 * instance. getAutoStartPermission does all the work and returns quietly when the maker is not
 * listed or the screen is missing.
 */
package ru.drasazo.ordermachine.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

import ru.drasazo.ordermachine.fragment.SettingsFragment;

import timber.log.Timber;

/**
 * Opens the auto-start settings screen of the device makers that have one, so the app keeps
 * running in the background. On success it stores the time in "autoStart" of
 * "application_preferences", which OrderActivity reads to ask only once.
 */
public class AutoStartHelper {

    private static AutoStartHelper mInstance;

    public static synchronized AutoStartHelper getInstance() {
        if (mInstance == null)
            mInstance = new AutoStartHelper();
        return mInstance;
    }

    private AutoStartHelper() {
    }

    public void getAutoStartPermission(Context context) {
        String packageName;
        String activityName;
        // Lowercased with Locale.ROOT so the match does not depend on the device language; for
        // example "Xiaomi" becomes "xiaomi" and hits the first case.
        switch (Build.MANUFACTURER.toLowerCase(Locale.ROOT)) {
            case "xiaomi":
                packageName = "com.miui.securitycenter";
                activityName = "com.miui.permcenter.autostart.AutoStartManagementActivity";
                break;
            case "oppo":
                packageName = "com.coloros.safecenter";
                activityName = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
                break;
            case "vivo":
                packageName = "com.vivo.permissionmanager";
                activityName = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
                break;
            case "letv":
                packageName = "com.letv.android.letvsafe";
                activityName = "com.letv.android.letvsafe.AutobootManageActivity";
                break;
            // Honor and Huawei devices share the same component.
            case "honor":
            case "huawei":
                packageName = "com.huawei.systemmanager";
                activityName = "com.huawei.systemmanager.optimize.process.ProtectActivity";
                break;
            default:
                // For any other maker nothing is launched and the stored time is left untouched.
                return;
        }

        Intent intent = new Intent().setComponent(new ComponentName(packageName, activityName));
        // Resolving first avoids ActivityNotFoundException on firmware that lacks this exact
        // component; in that case no time is stored either.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            Timber.d("No auto-start screen on this %s device", Build.MANUFACTURER);
            return;
        }
        context.startActivity(intent);

        SharedPreferences appPref = context.getSharedPreferences(SettingsFragment.PREFERENCES, Context.MODE_PRIVATE);
        // The time is stored as epoch milliseconds in a string; apply() updates the preferences in
        // memory at once and writes to disk asynchronously.
        appPref.edit().putString("autoStart", String.valueOf(Calendar.getInstance().getTimeInMillis())).apply();
    }
}
