// Stand-in for Google Fit's DataType (com.google.android.gms.fitness.data), written from this
// project's callers.
package com.google.android.gms.fitness.data;

public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta");
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
