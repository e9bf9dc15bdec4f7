// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location),
// written from this project's callers. It hands on to the Android LocationManager's last known
// location.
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
     * Null when the client is not connected, or no provider has a location this app may read.
     */
    public Location getLastLocation(GoogleApiClient client) {
        return client.isConnected() ? lastKnownLocation(client.getContext()) : null;
    }

    /**
     * The watch's last known location from the first provider that has one this app may read.
     */
    public static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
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
