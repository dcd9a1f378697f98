// Stand-in for the Google Maps SDK (not served here; needs Google Play services): a marker added to
// a GoogleMap, remembering its options and whether its info window was shown.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;
    private boolean mInfoWindowShown;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mIcon = options.getIcon();
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    @Override
    public String toString() {
        return "Marker{" + mTitle + " at " + mPosition + "}";
    }
}
