package com.quatator.security.http;

import com.quatator.utils.text.StringUtilities;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides a mechanism to parse and identify the HTTP request into a SecureHttpRequest instance.  This class ensures
 * that only one instance of the SecureHttpRequest is built against an HTTP request.
 */
public final class SecureHttpRequestParser {

    /**
     * Keyed by SecureHttpRequest's class name, so any code using the same request attribute shares
     * the one parsed instance.
     */
    private static final String KEY = SecureHttpRequest.class.getName();

    /**
     * Hidden Constructor.
     */
    private SecureHttpRequestParser() {
    }

    /**
     * Parses the HTTP request using the SecureHttpRequest class.  Uses the content type of the request to determine
     * if the request is a multipart request.
     *
     * @param request HTTP request.
     * @return Returns an instance of the SecureHttpRequest.
     */
    public static SecureHttpRequest parse(HttpServletRequest request)
            throws com.quatator.security.exception.SecurityException {
        // Multipart detection runs on every call, but its result is used only if no instance has
        // been stored on the request yet.
        return parse(request, isMultiPartRequest(request));
    }

    /**
     * Parses an instance of a SecureHttpRequest from the HTTP request only if the request has not been parsed into a
     * SecureHttpRequest previously. The instance is stored as an attribute on the request.
     *
     * @param request HTTP request.
     * @param isMultiPartRequest whether the request is a multipart request.
     * @return Returns the SecureHttpRequest instance which will be constructed if the request attribute has not been
     * found in the request.
     */
    public static SecureHttpRequest parse(HttpServletRequest request, boolean isMultiPartRequest)
            throws com.quatator.security.exception.SecurityException {
        // The first parse stores its result; later calls return it even if they pass a different
        // isMultiPartRequest flag.
        SecureHttpRequest secureHttpRequest = (SecureHttpRequest)request.getAttribute(KEY);
        if (secureHttpRequest == null) {
            secureHttpRequest = new SecureHttpRequest(request, isMultiPartRequest);
            request.setAttribute(KEY, secureHttpRequest);
        }
        return secureHttpRequest;
    }

    static boolean isMultiPartRequest(HttpServletRequest request) {
        String contentType = request.getContentType();
        // A missing or blank content type is treated as not multipart.
        if  (StringUtilities.isEmptyOnTrim(contentType)) return false;
        // A substring match, so values carrying parameters such as a boundary still count as
        // multipart; the match is case-sensitive.
        return contentType.contains("multipart/form-data");
    }

}
