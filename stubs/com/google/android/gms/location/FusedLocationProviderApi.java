// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location),
// written from this project's callers. Obfuscated member names are kept as the callers use them.
// It hands on to the Android LocationManager's last known location.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER
    };

    FusedLocationProviderApi() {
    }

    /**
     * getLastLocation: null when the client is not connected, or no provider has a location this
     * app may read.
     */
    public Location a(GoogleApiClient client) {
        if (!client.d()) {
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
