package com.quatator.utils;

import java.util.Objects;

/**
 * Equality of several pairs of values at once.
 */
public final class EqualityChecker {

    private EqualityChecker() {
    }

    /**
     * @param pairs values to compare two by two: the first with the second, the third with the fourth, and so on
     * @return true when every pair is equal (nulls are equal to each other)
     */
    public static boolean areEqual(final Object... pairs) {
        for (int ix = 0; ix + 1 < pairs.length; ix += 2) {
            if (!Objects.equals(pairs[ix], pairs[ix + 1])) {
                return false;
            }
        }
        return true;
    }
}
