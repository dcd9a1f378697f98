// Stand-in for Google Play services base (not served here; needs Google Play services): names an
// API a GoogleApiClient is built for, e.g. LocationServices.API.
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "Api{" + mName + "}";
    }
}
