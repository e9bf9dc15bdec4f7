// Stand-in for Google Fit's DailyTotalResult (com.google.android.gms.fitness.result), written from
// this project's callers.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;

public final class DailyTotalResult {
    private final Status status;
    private final DataSet total;

    public DailyTotalResult(Status status, DataSet total) {
        this.status = status;
        this.total = total;
    }

    public Status getStatus() {
        return status;
    }

    public DataSet getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "DailyTotalResult{" + status + ", total=" + total + "}";
    }
}
