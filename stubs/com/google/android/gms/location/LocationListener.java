// Stand-in for Google Play services location (not served here; needs Google Play services): the
// fused-location listener interface.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
