/*
 * Accepts a value only when Integer.parseInt parses it as a base-10 int; the parsed number is
 * discarded.
 */
package com.quatator.security.validation;

import javax.servlet.http.HttpServletRequest;

/**
 * Parameter value is a valid integer.
 *
 */
public class IntegerValidator implements IInputValidator {
    
    /**
     * @see com.quatator.security.validation.IInputValidator#isValid(java.lang.String, java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    @Override
    public boolean isValid(String parameterName, String parameterValue, HttpServletRequest request) {
        try {
            // An out-of-range value such as "2147483648" throws and is rejected. Surrounding
            // spaces are rejected too, while a leading "+" or "-" is accepted.
            Integer.parseInt(parameterValue);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

}
