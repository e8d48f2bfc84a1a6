/*
 * Turns a security exception raised while filtering a request into a response. It logs the
 * exception when FINE logging is enabled and, if a session exists, stores the page to return to as
 * a request attribute. It then picks a destination by the exception's type: the password-change
 * page, the login page (with an error header), an open-mode redirect target, or the application
 * error page. The method returns false whatever the exception type.
 */
package com.quatator.security.filter.builtin;

import com.quatator.constants.PageConstantsProvider;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.OpenModeAuthenticationException;
import com.quatator.security.exception.PasswordChangeRequiredException;
import com.quatator.security.filter.SecurityFilter;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An internet portal based security filter.
 */
public final class PortalSecurityFilter extends SecurityFilter {

    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.security.filter.SecurityFilter#
     * handleSecurityException
     * (com.quatator.security.exception.SecurityException,
     * javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse,
     * com.quatator.security.profile.ISecurityProfile)
     */
    @Override
    protected boolean handleSecurityException(final com.quatator.security.exception.SecurityException securityException,
            final HttpServletRequest request, final HttpServletResponse response,
            final ISecurityProfile securityProfile) throws ServletException, IOException {
        // Log the error
        final Logger logger = LoggingManager.getLogger(this.getClass().getPackage().getName());
        // The level check means ExceptionLogger is only called when FINE logging is enabled for
        // this package's logger.
        if (logger.isLoggable(Level.FINE)) {
            ExceptionLogger.log(securityException, this.getClass(), "handleSecurityException");
        }
        // Store the return-to page on the request for other components
        if (request.getSession(false) != null) {
            // A missing query string becomes empty, so only the URL is stored; a query of "a=1"
            // becomes "?a=1", which URLEncoder turns into "%3Fa%3D1" before it is appended.
            final String queryString = request.getQueryString() == null ? "" : "?" + request.getQueryString();
            request.setAttribute(PageConstantsProvider.getReturnToPageAttributeName(),
                    request.getRequestURL().toString() + URLEncoder.encode(queryString, "ISO-8859-1"));
        }

        // Depending on the security exception we need to handle things
        // differently.
        if (securityException instanceof PasswordChangeRequiredException) {
            APBaseServlet.forwardNextPage(getServletContext(), request, response,
                    PageConstantsProvider.getPasswordChangePage());
        } else if (securityException instanceof AuthenticationFailedException) {
            IResourceBundle rb = ResourceBundleManager.get()
                    .getHTMLEncodedResourceBundle(ILocaleConstants.SECURITY_REFERENCE_BUNDLE);
            // The header carries the HTML-encoded session-expired text and is set before the
            // forward, so it goes out with the login page response.
            response.setHeader("AJAX_ERROR_HEADER",
                    rb.getString("message.Security.SessionExpired.Header"));

            // Display the logon page
            APBaseServlet.forwardNextPage(getServletContext(), request, response, PageConstantsProvider.getLoginPage());
        } else if (securityException instanceof OpenModeAuthenticationException) {
            final OpenModeAuthenticationException openModeException = (OpenModeAuthenticationException) securityException;
            final boolean isValidOpenMode = openModeException.getIsValidOpenMode();
            final String redirectURL = openModeException.getURL();
            // The redirect is used only when the exception marks open mode as valid and supplies a
            // non-empty URL; either condition failing shows the error page instead.
            if (isValidOpenMode && !StringUtilities.isEmpty(redirectURL)) {
                APBaseServlet.forwardNextPage(getServletContext(), request, response, redirectURL);
            } else {
                APBaseServlet.displayApplicationErrorPage(getServletContext(), request, response, securityException, null);
            }
        } else {
            // Any other security exception type falls through to the generic application error
            // page with no extra message.
            APBaseServlet.displayApplicationErrorPage(getServletContext(), request, response, securityException, null);
        }
        return false;
    }
}
