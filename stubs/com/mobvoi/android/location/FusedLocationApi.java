// Stand-in for the Ticwear (Mobvoi) SDK's FusedLocationApi (com.mobvoi.android.location), written
// from this project's callers. It hands on to the Android LocationManager's last known location.
package com.mobvoi.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class FusedLocationApi {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER
    };

    FusedLocationApi() {
    }

    /**
     * getLastLocation: null when the client is not connected, or no provider has a location this
     * app may read.
     */
    public Location a(com.mobvoi.android.common.api.c client) {
        if (!client.c()) {
            return null;
        }
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for this provider, or no such provider
            }
        }
        return null;
    }
}
