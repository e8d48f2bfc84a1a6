/*
 * Builds a multi-line log text: first the HTTP method and request URI, then one line for each
 * request parameter with all of its values, each line ending in AppProperties.LINE_BREAK.
 */
package com.quatator.logging;

import com.quatator.utils.AppProperties;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Renders a request's method, path and parameters for the log.
 */
public final class RequestPrinter {

    private RequestPrinter() {
    }

    public static String formatPrintableRequestParameters(final HttpServletRequest request) {
        StringBuilder text = new StringBuilder();
        text.append(request.getMethod()).append(' ').append(request.getRequestURI()).append(AppProperties.LINE_BREAK);
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            // A parameter id sent twice, as 1 and 2, prints as "Parameter id=[1, 2]".
            text.append("Parameter ").append(parameter.getKey()).append('=')
                .append(Arrays.toString(parameter.getValue())).append(AppProperties.LINE_BREAK);
        }
        return text.toString();
    }
}
