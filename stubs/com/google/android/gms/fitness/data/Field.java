// Stand-in for Google Fit's Field (com.google.android.gms.fitness.data), written from this
// project's callers. Obfuscated member names are kept as the callers use them.
package com.google.android.gms.fitness.data;

public final class Field {
    /**
     * FIELD_STEPS
     */
    public static final Field d = new Field("steps");
    /**
     * FIELD_DISTANCE, here in whole metres
     */
    public static final Field n = new Field("distance");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
