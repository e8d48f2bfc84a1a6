/*
 * Immutable pair of the request and response that the current thread serves; LoggingContextStore
 * keeps one per thread, so logging code can reach them without having them passed along.
 */
package com.quatator.logging;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request and response that the current thread serves.
 */
public final class LoggingContext {

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public LoggingContext(final HttpServletRequest request, final HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }
}
