// Stand-in for Google Play services' Api (com.google.android.gms.common.api), written from this
// project's callers: the value handed to GoogleApiClient.Builder for each service the client uses.
package com.google.android.gms.common.api;

import android.content.Context;

public final class Api {
    // The system service the API reads from, or null when it needs none.
    private final String systemService;

    public Api(String systemService) {
        this.systemService = systemService;
    }

    boolean isAvailable(Context context) {
        return systemService == null || context.getSystemService(systemService) != null;
    }
}
