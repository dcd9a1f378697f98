/*
 * Shows the address dialog for a coordinate and an address, clicks its two options in turn, and
 * checks the ACTION_VIEW intent each one starts. The route option opens a directions URL built
 * from the coordinate. The point option opens a geo: URI with the coordinate and the address as
 * its query.
 */
package ru.drasazo.ordermachine.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.drasazo.ordermachine.R;

@RunWith(RobolectricTestRunner.class)
public class SelectAddressActionAlertDialogTest {

    @Test
    public void offersARouteAndAPointOnTheMap() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SelectAddressActionAlertDialog.createDialog(activity, new LatLng(55.7522, 37.5927), "Арбат 10, кв. 5");
        // createDialog shows the dialog itself, so the test gets it back as the latest shown
        // AlertDialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        dialog.findViewById(R.id.order_address_route).performClick();
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The destination is latitude and longitude joined by a comma, with no space.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=55.7522,37.5927", route.getDataString());

        dialog.findViewById(R.id.order_address_point).performClick();
        Intent point = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, point.getAction());
        // The address is form-encoded into q: a space becomes "+", a comma "%2C", and Cyrillic
        // letters their percent-encoded UTF-8 bytes.
        assertEquals("geo:55.7522,37.5927?q=%D0%90%D1%80%D0%B1%D0%B0%D1%82+10%2C+%D0%BA%D0%B2.+5", point.getDataString());
    }
}
