package com.quatator.servlets.base;

import com.quatator.constants.PageConstantsProvider;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.utils.text.CharacterEncoding;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the portal's servlets: a GET is handled as a POST, and the next page is shown by forwarding to it.
 */
public abstract class APBaseServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggingManager.getLogger(APBaseServlet.class.getPackage().getName());

    /** Request attribute holding the text shown on the application error page. */
    public static final String ERROR_MESSAGE_ATTRIBUTE = "ERROR_MESSAGE";

    /** The logon page. */
    protected static final String LOGIN_URL = PageConstantsProvider.getLoginPage();

    /**
     * A GET is handed to doPost, so subclasses override doPost only, and GET query parameters
     * reach the same code.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    /**
     * This can be overridden to supply another manager. A null result means none is configured,
     * which verifySystem reports.
     */
    protected ISecurityProfileManager getSecurityProfileManager() {
        return SecurityProfileManager.get();
    }

    /**
     * @return true when the security system is configured; otherwise the error page is shown and false returned
     */
    protected boolean verifySystem(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        if (getSecurityProfileManager() == null) {
            displayApplicationErrorPage(getServletContext(), request, response, null,
                    "No security profile manager is configured (security.profile_manager_classname).");
            return false;
        }
        return true;
    }

    protected void forwardNextPage(final HttpServletRequest request, final HttpServletResponse response,
            final String nextPage) throws ServletException, IOException {
        forwardNextPage(getServletContext(), request, response, nextPage);
    }

    /**
     * Forwards to the page, unless the URL verifier refuses it as a forward target; then the error page is shown
     * with status 400.
     */
    public static void forwardNextPage(final ServletContext servletContext, final HttpServletRequest request,
            final HttpServletResponse response, final String nextPage) throws ServletException, IOException {
        // The target is checked before any dispatcher is looked up, so a refused page is never
        // forwarded to.
        if (!SecurityModelFactory.get().getURLVerifier().isSafeForwardResource(nextPage)) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            displayApplicationErrorPage(servletContext, request, response, null, ResourceBundleStringUtils
                    .makeSubstitutions(ResourceBundleManager.get().getExceptionText(
                            "message.Security.URLVerificationFailure"), nextPage));
            // Returning here keeps a second forward from being made on a response already
            // forwarded to the error page.
            return;
        }
        servletContext.getRequestDispatcher(nextPage).forward(request, response);
    }

    /**
     * Shows the application error page with the message, or with what the exception may tell the client.
     */
    public static void displayApplicationErrorPage(final ServletContext servletContext,
            final HttpServletRequest request, final HttpServletResponse response, final Throwable exception,
            final String message) throws ServletException, IOException {
        String text = message;
        // A given message always wins. Without one, only a SecurityException supplies its own
        // text. Any other exception gives the generic text, so its detail never reaches the page.
        if (text == null && exception instanceof SecurityException) {
            text = ((SecurityException) exception).getSecureMessage();
        } else if (text == null) {
            text = ResourceBundleManager.get().getExceptionText("message.Security.SecurityFailure");
        }
        // The error page reads its text from this request attribute.
        request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, text);
        // Unlike forwardNextPage, the error page is forwarded to without the URL verifier check.
        servletContext.getRequestDispatcher(PageConstantsProvider.getErrorPage()).forward(request, response);
    }

    /**
     * Sets the content type and keeps the page out of caches.
     */
    protected void setHTTPResponseFields(final HttpServletResponse response) {
        response.setContentType("text/html; charset=" + CharacterEncoding.get().getCharacterEncoding());
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        // Expires at time 0 marks the page as already out of date.
        response.setDateHeader("Expires", 0);
    }

    protected void printDoPostEntry(final String className) {
        LOGGER.fine(className + ".doPost entered");
    }
}
