package com.quatator.security.validation;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface responsible for validating an application url's inbound query/post parameters
 * (as well as it's data)
 *
 */
public interface IInputValidator {

    /**
     * Determines if a given http request object and parameter is valid; always receives a not-empty value
     * 
     * @param parameterName the name of the parameter
     * @param parameterValue the value of the parameter (not-empty) for a given name (if any)
     * @param request the http request object
     *
     * @return true if the parameter is valid otherwise false
     */
    boolean isValid(String parameterName, String parameterValue, HttpServletRequest request);
}
