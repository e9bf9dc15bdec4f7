// Stand-in for the Ticwear (Mobvoi) SDK's FusedLocationProviderApi (com.mobvoi.android.location),
// written from this project's callers. It hands on to the Android LocationManager's last known
// location, read as the Play services stand-in reads it.
package com.mobvoi.android.location;

import android.location.Location;

import com.mobvoi.android.common.api.MobvoiApiClient;

public class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    /**
     * Null when the client is not connected, or no provider has a location this app may read.
     */
    public Location getLastLocation(MobvoiApiClient client) {
        return client.isConnected()
                ? com.google.android.gms.location.FusedLocationProviderApi.lastKnownLocation(client.getContext()) : null;
    }
}
