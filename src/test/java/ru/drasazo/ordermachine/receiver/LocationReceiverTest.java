/*
 * Checks that destroying OrderActivity, and separately destroying LocationService, each lead to
 * LocationService being started again. The fine location permission is granted first. Started
 * services are cleared right before each destroy, so only a start that follows the destroy is
 * seen. restarted idles the main looper so the queued broadcast reaches its receiver before the
 * next started service is read.
 */
package ru.drasazo.ordermachine.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.service.LocationService;

@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The service the last broadcast's receiver started, once the broadcast is delivered. */
    private String restarted() {
        // Without idling, the broadcast sent on destroy is still queued and no restart would be
        // recorded yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Gives null when nothing was started, so assertEquals reports a mismatch instead of
        // throwing.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void locationServiceIsStartedAgainWhenTheActivityOrTheServiceGoesAway() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<OrderActivity> activity = Robolectric.buildActivity(OrderActivity.class).setup();
        // Clears the service the activity's setup already started, so the assertion below only
        // sees the restart.
        shadowOf(app).clearStartedServices();
        activity.destroy();
        assertEquals(LocationService.class.getName(), restarted());

        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        // Clears the start recorded by building the service, for the same reason.
        shadowOf(app).clearStartedServices();
        service.destroy();
        assertEquals(LocationService.class.getName(), restarted());
    }
}
