// Stand-in for the Google Maps SDK (not served here; needs Google Play services): the map's gesture
// switches, kept as plain values.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mScrollGesturesEnabled = true;
    private boolean mZoomGesturesEnabled = true;
    private boolean mTiltGesturesEnabled = true;
    private boolean mRotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
        mZoomGesturesEnabled = enabled;
        mTiltGesturesEnabled = enabled;
        mRotateGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return mScrollGesturesEnabled;
    }

    public boolean isZoomGesturesEnabled() {
        return mZoomGesturesEnabled;
    }

    public boolean isTiltGesturesEnabled() {
        return mTiltGesturesEnabled;
    }

    public boolean isRotateGesturesEnabled() {
        return mRotateGesturesEnabled;
    }
}
