package com.quatator.security.servlets;

import com.quatator.servlets.base.APBaseServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet performs a logoff.
 * <p>This servlet will ensure that the user is logged out and presented the logon view.
 */
public class ProcessLogoff extends APBaseServlet {

	/**
	 * This is the version UID.
	 */
	private static final long serialVersionUID = 12934793247965L;
	
	/** {@inheritDoc} */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        printDoPostEntry(this.getClass().getName());
		// Logout runs before the forward, so the logon view never sees the old user's session.
		getSecurityProfileManager().logout(request, response);
		// Unlike DisplayLogonForm, no NEXT_PAGE or bodyClass is set here.
		forwardNextPage(request, response, LOGIN_URL);
	}

}
