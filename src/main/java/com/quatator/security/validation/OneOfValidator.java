package com.quatator.security.validation;

import com.quatator.utils.ArrayHelper;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Request parameter must be one of a set of values.
 *
 * It is configured via a tilde (~) delimited list of strings. Every configured not-empty value is valid.
 */
public class OneOfValidator implements IInputValidator {

    private final Set<String> validValues;

    public OneOfValidator(String validValues) {
        // Trailing empty strings are dropped by split; "a~~b" still yields an empty entry, which
        // can never match because empty values are not validated.
        String[] validValuesArray = validValues.split("~");
        this.validValues = ArrayHelper.copyToCollection(validValuesArray, 0, new HashSet<String>());
    }

    /**
     * @see com.quatator.security.validation.IInputValidator#isValid(java.lang.String, java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    @Override
    public boolean isValid(String parameterName, String parameterValue, HttpServletRequest request) {
        // The match is exact and case sensitive.
        return validValues.contains(parameterValue);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("%s configured with valid value set of %s.", super.toString(), validValues);
    }   
}
