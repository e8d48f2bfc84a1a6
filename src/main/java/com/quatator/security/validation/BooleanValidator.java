package com.quatator.security.validation;

import javax.servlet.http.HttpServletRequest;

/**
 * Parameter value is a textual boolean ("true" or "false"). Case insensitive.
 *
 */
public class BooleanValidator implements IInputValidator {
    
    /**
     * @see com.quatator.security.validation.IInputValidator#isValid(java.lang.String, java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    @Override
    public boolean isValid(String parameterName, String parameterValue, HttpServletRequest request) {

        // Lower-casing lets "TRUE" and "False" pass; the value is assumed non-null, as the caller
        // guarantees.
        String value = parameterValue.toLowerCase();

        return ("true".equals(value) || "false".equals(value));
    }
}
