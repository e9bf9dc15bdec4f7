// Stand-in for the Ticwear (Mobvoi) SDK's Api (com.mobvoi.android.common.api), written from this
// project's callers: the value handed to the client builder for each service the client uses.
package com.mobvoi.android.common.api;

import android.content.Context;

public final class Api {
    // The system service the API reads from.
    private final String systemService;

    public Api(String systemService) {
        this.systemService = systemService;
    }

    boolean isAvailable(Context context) {
        return context.getSystemService(systemService) != null;
    }
}
