/*
 * Accepts a value only when Double.parseDouble can parse it; the parsed number is discarded.
 */
package com.quatator.security.validation;

import javax.servlet.http.HttpServletRequest;

/**
 * Parameter value is a valid double.
 *
 */
public class DoubleValidator implements IInputValidator {

    /**
     * @see com.quatator.security.validation.IInputValidator#isValid(java.lang.String, java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    @Override
    public boolean isValid(String parameterName, String parameterValue, HttpServletRequest request) {
        try {
            // parseDouble trims surrounding whitespace and accepts forms such as "NaN", "Infinity"
            // and "1e5", so these values pass.
            Double.parseDouble(parameterValue);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

}
