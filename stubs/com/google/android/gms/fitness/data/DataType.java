// Stand-in for Google Fit's DataType (com.google.android.gms.fitness.data), written from this
// project's callers. Obfuscated member names are kept as the callers use them.
package com.google.android.gms.fitness.data;

public final class DataType {
    /**
     * TYPE_STEP_COUNT_DELTA
     */
    public static final DataType a = new DataType("com.google.step_count.delta");
    /**
     * TYPE_DISTANCE_DELTA
     */
    public static final DataType p = new DataType("com.google.distance.delta");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
