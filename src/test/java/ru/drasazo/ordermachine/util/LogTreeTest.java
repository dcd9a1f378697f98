/*
 * Checks that logging through Timber reaches the FirebaseCrashlytics instance. After app start the
 * forest must hold a LogTree, and each line must show up in getLoggedMessages as the numeric
 * android.util.Log priority, a space, then text ending in the message tagged "[OrderMachine]". A
 * Throwable given to Timber must also appear in getRecordedExceptions, and a line without one must
 * leave that list empty.
 */
package ru.drasazo.ordermachine.util;

import static org.junit.Assert.assertTrue;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.drasazo.ordermachine.TestHost;

import timber.log.Timber;

/** J26: MyApp plants LogTree, so the app's log lines and Throwables reach crash reporting. */
@RunWith(RobolectricTestRunner.class)
public class LogTreeTest {

    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Before
    public void setUp() {
        TestHost.freshServer();
        // Emptied before each test, so each assertion sees only what that test logged.
        crashlytics.clear();
    }

    /** J26: the login's own log line is in the crash-reporting log, marked as the app's. */
    @Test
    public void theAppsLogLinesReachCrashReporting() throws Exception {
        assertTrue(Timber.forest().stream().anyMatch(tree -> tree instanceof LogTree));

        TestHost.launchAndLogin("courier@drasazo.test", "courier123");

        // The whole list is the failure message, to show what was logged instead. "3 " is
        // Log.DEBUG.
        assertTrue(crashlytics.getLoggedMessages().toString(), crashlytics.getLoggedMessages().stream()
                .anyMatch(line -> line.startsWith("3 ") && line.endsWith("[OrderMachine] Login request is successful")));
    }

    @Test
    public void aLoggedThrowableIsRecorded() {
        IllegalStateException failure = new IllegalStateException("boom");

        // Timber formats %d, so the line carries "1001".
        Timber.e(failure, "Payment failed for order %d", 1001);

        assertTrue(crashlytics.getRecordedExceptions().contains(failure));
        // "6 " is Log.ERROR. The check uses contains because Timber appends the throwable's stack
        // trace after the message.
        assertTrue(crashlytics.getLoggedMessages().stream()
                .anyMatch(line -> line.startsWith("6 ") && line.contains("[OrderMachine] Payment failed for order 1001")));
    }

    @Test
    public void aLineWithoutThrowableRecordsNoException() {
        Timber.w("Nothing thrown");

        assertTrue(crashlytics.getRecordedExceptions().isEmpty());
        // "5 " is Log.WARN.
        assertTrue(crashlytics.getLoggedMessages().stream().anyMatch(line -> line.startsWith("5 ") && line.endsWith("Nothing thrown")));
    }
}
