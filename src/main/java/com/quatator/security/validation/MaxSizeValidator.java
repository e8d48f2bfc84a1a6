/*
 * Rejects values longer than a character limit. The limit comes from a constructor string or
 * defaults to 1024. An unparsable limit string is logged and replaced by 1024 instead of failing
 * construction, and toString reports the limit in use.
 */
package com.quatator.security.validation;

import com.quatator.logging.LoggingManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Parameter value maximum number of characters.
 *
 */
public class MaxSizeValidator implements IInputValidator {
    private static final Logger LOGGER = LoggingManager.getLogger(MaxSizeValidator.class.getPackage().getName());

    private static final int DEFAULT_MAX_SIZE = 1024;

    private final int maxSize;

    public MaxSizeValidator(String maxSizeValue) {
        maxSize = parseMaxSize(maxSizeValue);
    }

    public MaxSizeValidator() {
        maxSize = DEFAULT_MAX_SIZE;
    }
    
    /**
     * Falls back to the default instead of throwing. For example, "abc" is logged as severe and
     * yields 1024, and a null string also ends here, because parseInt throws NumberFormatException
     * for null.
     */
    private static int parseMaxSize(String maxSizeValue) {
        try {
            return Integer.parseInt(maxSizeValue);
        } catch (NumberFormatException nfe) {
            String errMsg = String
                    .format(
                            "%s class was unable to parse max size value of '%s'. Expecting a valid integer value. Recheck security.input_validation_map application property configuration. Defaulting max size value to %d for this run",
                            MaxSizeValidator.class.getName(), maxSizeValue, DEFAULT_MAX_SIZE);
            LOGGER.log(Level.SEVERE, errMsg, nfe);

            return DEFAULT_MAX_SIZE;
        }
    }

    /**
     * @see com.quatator.security.validation.IInputValidator#isValid(java.lang.String, java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    @Override
    public boolean isValid(String parameterName, String parameterValue, HttpServletRequest request) {
        // The limit is inclusive and counts UTF-16 units: with 1024, a 1024-unit value passes and
        // a 1025-unit one fails.
        return parameterValue.length() <= maxSize;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("%s configured with maximum size of %d.", super.toString(), maxSize);
    }
}
