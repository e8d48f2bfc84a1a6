package com.quatator.http;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * Request path helpers.
 */
public final class HttpRequestHelper {

    private HttpRequestHelper() {
    }

    /**
     * @return the servlet path with the path info after it, with "." and ".." segments and repeated slashes resolved
     */
    public static String getNormalizedServletPath(final HttpServletRequest request) {
        String servletPath = request.getServletPath() == null ? "" : request.getServletPath();
        String path = request.getPathInfo() == null ? servletPath : servletPath + request.getPathInfo();
        // Collapsing repeated slashes first leaves only plain segments to resolve: "/a//b/../c"
        // becomes "/a/b/../c" and then "/a/c".
        path = path.replaceAll("/{2,}", "/");
        try {
            return new URI(null, null, path, null).normalize().getPath();
        } catch (java.net.URISyntaxException syntaxException) {
            // A path the URI constructor rejects comes back with slashes collapsed but dot
            // segments unresolved.
            return path;
        }
    }
}
