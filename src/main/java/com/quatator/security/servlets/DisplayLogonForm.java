package com.quatator.security.servlets;

import com.quatator.locale.LocaleStore;
import com.quatator.servlets.base.APBaseServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *         This servlet handles the scenario where the logon form is presented.
 *         The role of this page is to ensure all the session objects are
 *         removed from the scope.
 */
public class DisplayLogonForm extends APBaseServlet {

    /**
     * generated version UID.
     */
    private static final long serialVersionUID = 129347932487687567L;

    /** {@inheritDoc} */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
        IOException {

        // The locale and the logon are cleared before the system check, so no earlier user's state
        // survives even when the form is not shown.
        LocaleStore.clearLocale();
        getSecurityProfileManager().logout(request, response);
        // On false this method forwards nothing itself.
        if (verifySystem(request, response)) {
            // go to logon page
            request.setAttribute("bodyClass", "class=\"logon animated fadeIn\"");
            request.setAttribute("NEXT_PAGE", "../logon/logon.jsp");
            forwardNextPage(request, response, "/site/site_shell.jsp");
        }
    }

}
