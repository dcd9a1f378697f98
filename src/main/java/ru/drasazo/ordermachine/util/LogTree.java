/*
 * Timber tree that tags each log line, sends it to Crashlytics, and then prints it as DebugTree
 * does.
 */
package ru.drasazo.ordermachine.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class LogTree extends Timber.DebugTree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // The suffixed tag goes both to Crashlytics and to super.log. The priority is logged as
        // its raw int.
        String tagString = tag + "[OrderMachine]";

        // Mirror every log line into Crashlytics
        FirebaseCrashlytics.getInstance().log(String.format("%s %s %s", priority, tagString, message));

        if (t != null) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }

        super.log(priority, tagString, message, t);
    }

}
