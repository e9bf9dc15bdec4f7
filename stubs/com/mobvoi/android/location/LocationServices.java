// Stand-in for the Ticwear (Mobvoi) SDK's LocationServices (com.mobvoi.android.location), written
// from this project's callers.
package com.mobvoi.android.location;

import android.content.Context;

import com.mobvoi.android.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api(Context.LOCATION_SERVICE);
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
