package com.quatator.id;

import java.io.Serializable;

/**
 * Integer identity of a stored item. A new Id() carries 0, which means that no id has been assigned yet.
 */
public final class Id implements Serializable, Comparable<Id> {

    private static final long serialVersionUID = 1L;

    private final int value;

    /**
     * An id that is not assigned yet.
     */
    public Id() {
        this(0);
    }

    public Id(final int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    @Override
    public int compareTo(final Id another) {
        // Integer.compare orders by value without the overflow that subtracting two extreme ints
        // would cause.
        return Integer.compare(value, another.value);
    }

    @Override
    public boolean equals(final Object another) {
        // instanceof is false for null, so equals(null) returns false rather than throwing.
        return another instanceof Id && ((Id) another).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
