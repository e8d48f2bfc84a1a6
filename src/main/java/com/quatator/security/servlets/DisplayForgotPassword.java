package com.quatator.security.servlets;

import com.quatator.servlets.base.APBaseServlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet class forwards the user from the logon page to the page where
 * the user has to enter his/her e-mail for sending a new password of the
 * user via E-Mail.
 * 
 */

public class DisplayForgotPassword extends APBaseServlet {

    /**
     * The version ID.
     */
    private static final long serialVersionUID = -7843091334291248035L;

    /**
     * simply initiate the forwarding of request to next page
     * 
     * @param request
     *            -- HttpServletRequest used to get current request objects
     * @param response
     *            -- HttpServletResponse used to get current response objects
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        forwardNextPage(request, response);
    }

    /**
     * forward the processed request to next page
     * 
     * @param request
     *            -- HttpServletRequest used to get current request objects
     * @param response
     *            -- HttpServletResponse used to get current response objects
     * @throws ServletException
     * @throws IOException
     */
    private void forwardNextPage(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        // set headers
        setHTTPResponseFields(response);

        // The shell includes this page from its NEXT_PAGE attribute rather than being forwarded to
        // it, so the path seems to be written relative to the shell's /site folder.
        String nextPage = "../logon/forgotPassword.jsp";

        // Both attribute names must match what site_shell.jsp reads, and they must be set before
        // forward, since the shell renders during that call.
        request.setAttribute("NEXT_PAGE", nextPage);
        request.setAttribute("bodyClass", "class=\"logon animated fadeIn\"");

        // forward to JSP page via the site shell
        RequestDispatcher dispatcher = getServletContext()
                .getRequestDispatcher("/site/site_shell.jsp");
        // Forward needs an uncommitted response. Headers set above are kept, and nothing should be
        // written after this returns.
        dispatcher.forward(request, response);
    }// forwardNextPage
}
