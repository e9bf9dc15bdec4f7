// Stand-in for Google Play services' LocationServices (com.google.android.gms.location), written
// from this project's callers. Obfuscated member names are kept as the callers use them.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    /**
     * API
     */
    public static final Api a = new Api(Context.LOCATION_SERVICE);
    /**
     * FusedLocationApi
     */
    public static final FusedLocationProviderApi b = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
