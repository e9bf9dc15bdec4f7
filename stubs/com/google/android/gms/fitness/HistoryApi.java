// Stand-in for Google Fit's HistoryApi (com.google.android.gms.fitness), written from this
// project's callers. Daily totals come from the steps the RecordingApi counted today.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.result.DailyTotalResult;

import java.util.ArrayList;
import java.util.List;

public class HistoryApi {
    /**
     * Assumed length of one step, in metres: the distance total is the step total times this.
     */
    static final float STRIDE_METRES = 0.75f;

    HistoryApi() {
    }

    public PendingResult<DailyTotalResult> readDailyTotal(final GoogleApiClient client, final DataType dataType) {
        return new PendingResult<DailyTotalResult>() {
            @Override
            protected DailyTotalResult produce() {
                List<DataPoint> points = new ArrayList<>();
                if (!client.isConnected()) {
                    return new DailyTotalResult(new Status(RecordingApi.API_NOT_CONNECTED, "client not connected"), new DataSet(points));
                }
                int steps = Fitness.RecordingApi.stepsToday();
                if (dataType == DataType.TYPE_STEP_COUNT_DELTA) {
                    points.add(new DataPoint(Field.FIELD_STEPS, new Value(steps)));
                } else if (dataType == DataType.TYPE_DISTANCE_DELTA) {
                    points.add(new DataPoint(Field.FIELD_DISTANCE, new Value(Math.round(steps * STRIDE_METRES))));
                }
                return new DailyTotalResult(new Status(RecordingApi.SUCCESS, "daily total of " + dataType), new DataSet(points));
            }
        };
    }
}
