// Stand-in for the Google Maps SDK (not served here; needs Google Play services): the map's gesture
// switch, kept as a plain value.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mAllGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }
}
