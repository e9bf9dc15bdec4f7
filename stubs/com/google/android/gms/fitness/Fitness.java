// Stand-in for Google Fit's Fitness entry point (com.google.android.gms.fitness), written from this
// project's callers. Obfuscated member names are kept as the callers use them.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class Fitness {
    /**
     * RECORDING_API: records from the step-counter sensor.
     */
    public static final Api k = new Api(Context.SENSOR_SERVICE);
    /**
     * RecordingApi
     */
    public static final RecordingApi l = new RecordingApi();
    /**
     * HISTORY_API
     */
    public static final Api o = new Api(null);
    /**
     * HistoryApi
     */
    public static final HistoryApi p = new HistoryApi();
    /**
     * The activity scope; it needs no service here.
     */
    public static final Api w = new Api(null);

    private Fitness() {
    }
}
