// Stand-in for the Ticwear (Mobvoi) SDK's LocationServices under its obfuscated name
// com.mobvoi.android.location.c, written from this project's callers.
package com.mobvoi.android.location;

import android.content.Context;

import com.mobvoi.android.common.api.Api;

public final class c {
    /**
     * API
     */
    public static final Api b = new Api(Context.LOCATION_SERVICE);
    /**
     * FusedLocationApi
     */
    public static final FusedLocationApi c = new FusedLocationApi();

    private c() {
    }
}
