package com.quatator.security.servlets;

import com.quatator.constants.PageConstantsProvider;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.security.constants.ISecurityConstants;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.webshared.APSession;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is called when the logon form of the application is submitted.
 */
public class ProcessLogonForm extends APBaseServlet {

	/**
	 * Auto-generated UID.
	 */
	private static final long serialVersionUID = -1293479324876879521L;

	/** {@inheritDoc} */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Nullify the GET method. Logon only works on a POST method.
	}

	/** {@inheritDoc} */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// When verifySystem returns false, this method writes nothing further to the response.
		if (!verifySystem(request, response)) {
			return;
		}

		LoggingContext loggingContext = new LoggingContext(request, response);
		LoggingContextStore.setLoggingContext(loggingContext);

		try {
			ISecurityProfileManager securityProfileManager = getSecurityProfileManager();
			// Any current logon is ended before the new one is tried, even when the new one then
			// fails.
			securityProfileManager.logout(request, response);

			ISubject subject = securityProfileManager.readSubject(request);
			subject = securityProfileManager.login(subject, request, response);

			ISecurityProfile securityProfile = securityProfileManager.buildProfile(subject);

			// The session is created only after login and profile building succeed; a failure in
			// either skips it.
			APSession session = APSession.createNewSession(request);
			session.setSecurityProfile(securityProfile);

			String returnURI = request.getParameter(PageConstantsProvider.getReturnToPageAttributeName());

			if (returnURI == null) {
				response.sendRedirect(PageConstantsProvider.getHomePage());
			} else {
				// The return value must be an absolute URL; a malformed one throws here and ends
				// on the logon page through the catch below.
				URL url = new URL(returnURI);
				// only the path and query of the return URL are used for the redirect; leading slashes
				// are folded into one, so the decoded path cannot name another host ("//host/...")
				String servlet = url.getFile();
				// Decoding comes before the fold so encoded slashes are folded too:
				// "/%2F%2Fhost/p" decodes to "///host/p" and becomes "/host/p".
				String sendRedirect = URLDecoder.decode(servlet, "UTF-8").replaceFirst("^[/\\\\]+", "/");
				response.sendRedirect(sendRedirect);
			}
		} catch (Exception e) {
			// Security failures are shown on the logon page as its status; other exceptions are
			// only logged, and the page shows no status.
			if (e instanceof com.quatator.security.exception.SecurityException) {
				request.setAttribute(ISecurityConstants.LOGON_STATUS, e);
			} else {
				ExceptionLogger.log(e, this.getClass(), "doPost");
			}
			forwardNextPage(request, response, LOGIN_URL);
		}
	}
}
