// Stand-in for the Ticwear (Mobvoi) SDK's FusedLocationApi (com.mobvoi.android.location), written
// from this project's callers. It hands on to the Android LocationManager's last known location,
// read as the Play services stand-in reads it.
package com.mobvoi.android.location;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderApi;

public class FusedLocationApi {
    FusedLocationApi() {
    }

    /**
     * getLastLocation: null when the client is not connected, or no provider has a location this
     * app may read.
     */
    public Location a(com.mobvoi.android.common.api.c client) {
        return client.c() ? FusedLocationProviderApi.lastKnownLocation(client.getContext()) : null;
    }
}
