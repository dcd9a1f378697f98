/*
 * Relays location broadcasts from LocationService to an optional listener. On every broadcast it
 * also asks for LocationService to be started as a foreground service, whether or not a listener
 * or a location is present.
 */
package ru.drasazo.ordermachine.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.core.content.ContextCompat;

import ru.drasazo.ordermachine.service.LocationService;

public class LocationReceiver extends BroadcastReceiver {

    public interface ILocationListener {
        void onLocationReceived(Location location);
    }

    private ILocationListener mListener = null;

    /**
     * The no-argument constructor lets the system create the receiver itself; such an instance has
     * no listener and only starts the service.
     */
    public LocationReceiver() {
    }

    public LocationReceiver(ILocationListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A registered listener gets each broadcast location; the service is started either way.
        Location location = intent.getParcelableExtra(LocationService.BROADCAST_EXTRA_LOCATION);
        if (mListener != null && location != null) {
            mListener.onLocationReceived(location);
        }
        Intent locationIntent = new Intent(context, LocationService.class);
        ContextCompat.startForegroundService(context, locationIntent);
    }
}
