// Stand-in for Google Fit's DataPoint (com.google.android.gms.fitness.data), written from this
// project's callers. A point here holds one field and its value.
package com.google.android.gms.fitness.data;

public final class DataPoint {
    private final Field field;
    private final Value value;

    public DataPoint(Field field, Value value) {
        this.field = field;
        this.value = value;
    }

    /**
     * The field this point holds (the callers compare it with a Field).
     */
    public Field getField() {
        return field;
    }

    public Value getValue(Field field) {
        if (!this.field.equals(field)) {
            throw new IllegalArgumentException("DataPoint holds " + this.field + ", not " + field);
        }
        return value;
    }

    @Override
    public String toString() {
        return "DataPoint{" + field + "=" + value + "}";
    }
}
