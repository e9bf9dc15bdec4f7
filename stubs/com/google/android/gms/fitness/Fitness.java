// Stand-in for Google Fit's Fitness entry point (com.google.android.gms.fitness), written from this
// project's callers.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Fitness {
    /**
     * Records from the step-counter sensor.
     */
    public static final Api RECORDING_API = new Api(Context.SENSOR_SERVICE);
    public static final RecordingApi RecordingApi = new RecordingApi();
    public static final Api HISTORY_API = new Api(null);
    public static final HistoryApi HistoryApi = new HistoryApi();
    public static final Scope SCOPE_ACTIVITY_READ_WRITE = new Scope("fitness.activity.write");

    private Fitness() {
    }
}
