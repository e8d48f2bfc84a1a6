/*
 * Arrays.hashCode over the values: order matters and a null counts as 0.
 */
package com.quatator.utils;

import java.util.Arrays;

/**
 * Hash code over several values.
 */
public final class HashCodeCalculator {

    private HashCodeCalculator() {
    }

    public static int calculate(final Object... values) {
        return Arrays.hashCode(values);
    }
}
