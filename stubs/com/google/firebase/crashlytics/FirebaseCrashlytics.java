// Stand-in for the Firebase Crashlytics SDK (not served here; needs Google's servers): keeps logged
// lines and recorded exceptions in memory and writes them to logcat.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> mLoggedMessages = Collections.synchronizedList(new ArrayList<>());
    private final List<Throwable> mRecordedExceptions = Collections.synchronizedList(new ArrayList<>());

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        mLoggedMessages.add(message);
        Log.d(TAG, String.valueOf(message));
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException called with null throwable");
            return;
        }
        mRecordedExceptions.add(throwable);
        Log.w(TAG, "Non-fatal exception recorded", throwable);
    }

    /** Lines passed to {@link #log(String)}, oldest first (a copy). */
    public List<String> getLoggedMessages() {
        synchronized (mLoggedMessages) {
            return new ArrayList<>(mLoggedMessages);
        }
    }

    /** Throwables passed to {@link #recordException(Throwable)}, oldest first (a copy). */
    public List<Throwable> getRecordedExceptions() {
        synchronized (mRecordedExceptions) {
            return new ArrayList<>(mRecordedExceptions);
        }
    }

    /** Forgets everything logged or recorded so far. */
    public void clear() {
        mLoggedMessages.clear();
        mRecordedExceptions.clear();
    }
}
