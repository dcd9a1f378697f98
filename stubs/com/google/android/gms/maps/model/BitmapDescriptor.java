// Stand-in for the Google Maps SDK (not served here; needs Google Play services): a marker image,
// here only the hue of a default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }

    public float getHue() {
        return mHue;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{hue=" + mHue + "}";
    }
}
