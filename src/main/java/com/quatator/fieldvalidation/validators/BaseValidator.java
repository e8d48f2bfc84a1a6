package com.quatator.fieldvalidation.validators;

/**
 * Common field checks.
 */
public class BaseValidator {

    /**
     * @return true when the value is null, empty or white space only
     */
    public static boolean checkIsEmpty(final String value) {
        // trim only strips characters up to U+0020, so a value made of non-breaking spaces counts
        // as not empty.
        return value == null || value.trim().isEmpty();
    }
}
