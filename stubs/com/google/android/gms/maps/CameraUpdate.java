// Stand-in for the Google Maps SDK (not served here; needs Google Play services): a camera move,
// remembering what CameraUpdateFactory made it from.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mWidth;
    private final int mHeight;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height,
                 int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    /** The point to centre on; for a bounds update, the centre of the bounds. */
    public LatLng getTarget() {
        return mTarget;
    }

    /** The zoom level, or NaN when the update does not set one (bounds updates). */
    public float getZoom() {
        return mZoom;
    }

    /** The bounds to fit, or null for a point update. */
    public LatLngBounds getBounds() {
        return mBounds;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getPadding() {
        return mPadding;
    }

    @Override
    public String toString() {
        return mBounds != null
                ? "CameraUpdate{bounds=" + mBounds + ", " + mWidth + "x" + mHeight
                        + ", padding=" + mPadding + "}"
                : "CameraUpdate{target=" + mTarget + ", zoom=" + mZoom + "}";
    }
}
