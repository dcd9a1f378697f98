/*
 * Checks the health check service: after login, an alarm repeats HealthCheckService every minute
 * and the service is started once. Running the service stores a sample whose response_time is a
 * number of digits, or "timeout" when the host from the system property
 * ordermachine.health_check_host cannot be resolved. Samples are read from the "network_list"
 * preferences under "LIST". run builds and starts the service for a given intent and waits until
 * the stored list mentions response_time.
 */
package ru.drasazo.ordermachine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.drasazo.ordermachine.TestHost;

@RunWith(RobolectricTestRunner.class)
public class HealthCheckServiceTest {

    private SharedPreferences storage;

    @Before
    public void setUp() {
        TestHost.freshServer();
        // Mode 0 is Context.MODE_PRIVATE.
        storage = RuntimeEnvironment.getApplication().getSharedPreferences("network_list", 0);
    }

    /** Runs the service for this start intent as the system would, and waits for its sample. */
    private String run(Intent start) {
        Robolectric.buildService(HealthCheckService.class, start).create().startCommand(0, 1);
        // The empty-string default keeps contains from failing on null while nothing has been
        // stored yet.
        TestHost.idleUntil(() -> storage.getString("LIST", "").contains("response_time"));
        return storage.getString("LIST", null);
    }

    @Test
    public void startIsScheduledEveryMinuteStartedOnceAndStoresTheResponseTime() throws Exception {
        TestHost.launchAndLogin("courier@drasazo.test", "courier123");
        Application app = RuntimeEnvironment.getApplication();

        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Keeps the last scheduled alarm whose PendingIntent targets HealthCheckService; with
        // none, alarm stays null and the next assertion throws.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(HealthCheckService.class.getName())) {
                alarm = a;
            }
        }
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 60000 ms is one minute.
        assertEquals(60000, alarm.getIntervalMs());

        Intent started = shadowOf(app).getNextStartedService();
        // Skips other services started during login until the HealthCheckService start is found,
        // or the queue runs out and started is null.
        while (started != null && !started.getComponent().getClassName().equals(HealthCheckService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);

        String list = run(started);
        // The regex wants response_time as a quoted run of digits, such as "response_time":"42";
        // the list itself is the failure message so a mismatch shows what was stored.
        assertTrue(list, list.matches(".*\"response_time\":\"\\d+\".*"));
    }

    @Test
    public void anAddressThatCannotBeReachedStoresTimeout() {
        // A malformed IPv6 literal fails in InetAddress.getByName without any lookup or traffic.
        System.setProperty("ordermachine.health_check_host", "[127.0.0.1");
        try {
            assertTrue(run(new Intent()).contains("\"response_time\":\"timeout\""));
        } finally {
            System.setProperty("ordermachine.health_check_host", "127.0.0.1");
        }
    }
}
