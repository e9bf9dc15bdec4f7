// Stand-in for Google Fit's Field (com.google.android.gms.fitness.data), written from this
// project's callers.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_STEPS = new Field("steps");
    /**
     * Here in whole metres.
     */
    public static final Field FIELD_DISTANCE = new Field("distance");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
