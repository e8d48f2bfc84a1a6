/*
 * Routes parameter and header lookups through the SecureHttpRequest built for the wrapped request
 * instead of answering them from the container's own values. The constructor gets that instance
 * from SecureHttpRequestParser.parse, which reuses one already stored as a request attribute, so
 * wrapping the same request twice shares one SecureHttpRequest. Each override hands the inner
 * request back to it along with the requested name.
 */
package com.quatator.security.http;

import com.quatator.logging.RequestPrinter;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps the HttpServletRequest parameter set with a security parameter wrapper utilizing a
 * SecureHttpRequest underlying implementation.
 */
public class SecureHttpRequestWrapper extends HttpServletRequestWrapper {

    private final SecureHttpRequest secureHttpRequest;

    public SecureHttpRequestWrapper(HttpServletRequest request)
            throws com.quatator.security.exception.SecurityException {
        super(request);
        // Multipart handling is chosen from the Content-Type: any value containing
        // multipart/form-data counts as multipart, while a missing or blank type does not.
        this.secureHttpRequest = SecureHttpRequestParser.parse(request);
    }

    @Override
    public String toString()
    {
        // Passes this wrapper rather than the inner request to the printer.
        return RequestPrinter.formatPrintableRequestParameters(this);
    }

    @Override
    public String[] getParameterValues(String parameter) {
        // The inner request is cast back to HttpServletRequest because getRequest is typed as
        // ServletRequest.
        return secureHttpRequest.getParameterValues((HttpServletRequest)getRequest(), parameter);
    }

    @Override
    public String getParameter(String parameter) {
        return secureHttpRequest.getParameter((HttpServletRequest)getRequest(), parameter);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return this.secureHttpRequest.getParameterNames((HttpServletRequest)getRequest());
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return this.secureHttpRequest.getParameterMap((HttpServletRequest)getRequest());
    }

    @Override
    public String getHeader(String name) {
        return this.secureHttpRequest.getHeader((HttpServletRequest)getRequest(), name);
    }

    public SecureHttpRequest getSecureHttpRequest() {
        return this.secureHttpRequest;
    }
}
