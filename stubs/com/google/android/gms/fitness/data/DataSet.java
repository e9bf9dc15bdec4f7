// Stand-in for Google Fit's DataSet (com.google.android.gms.fitness.data), written from this
// project's callers. Obfuscated member names are kept as the callers use them.
package com.google.android.gms.fitness.data;

import java.util.List;

public final class DataSet {
    private final List<DataPoint> dataPoints;

    public DataSet(List<DataPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }

    /**
     * getDataPoints
     */
    public List<DataPoint> c() {
        return dataPoints;
    }

    @Override
    public String toString() {
        return dataPoints.toString();
    }
}
