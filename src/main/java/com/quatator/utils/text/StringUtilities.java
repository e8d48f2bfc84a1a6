package com.quatator.utils.text;

/**
 * String helpers.
 */
public final class StringUtilities {

    private StringUtilities() {
    }

    /**
     * @param value the text to test
     * @return true for null or an empty string
     */
    public static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    /**
     * @param value the text to test
     * @return true for null, an empty string or one of white space only
     */
    public static boolean isEmptyOnTrim(final String value) {
        return value == null || value.trim().isEmpty();
    }
}
