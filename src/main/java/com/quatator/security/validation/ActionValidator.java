package com.quatator.security.validation;

import com.quatator.http.HttpRequestHelper;

import javax.servlet.http.HttpServletRequest;

/**
 * Request parameter validator for a parameter named "action".
 */
public class ActionValidator extends OneOfValidator {

    public ActionValidator(String validValues) {
        super(validValues);
    }

    /**
     * Custom validation for App Toolkit.
     *
     * <ul>
     *   <li>These actions are permitted in the legacy toolkit application as they are not sanitized out
     *      since the action parameter is legitimate in that case.</li>
     *   <li>Bypass validation.</li>
     * </ul>
     * 
     * @see com.quatator.security.validation.OneOfValidator#isValid(java.lang.String, java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    @Override
    public boolean isValid(String parameterName, String parameterValue, HttpServletRequest request) {
        // The leading slash is stripped and the path lower-cased so "/Toolkit" and "toolkit" are
        // treated alike.
        String servletPath = HttpRequestHelper.getNormalizedServletPath(request);
        if (servletPath.startsWith("/")) {
            servletPath = servletPath.substring(1);
        }

        servletPath = servletPath.toLowerCase();

        // Any path containing "toolkit", such as "my/toolkit.do", skips the one-of check entirely.
        if (servletPath.contains("toolkit")) {
            return true;//bypass validation for legacy code
        }

        return super.isValid(parameterName, parameterValue, request);
    }

}
