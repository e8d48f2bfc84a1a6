package com.quatator.security.profile.builtin;

import com.quatator.locale.LocaleFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.security.admin.BuiltinAdminSecurityProfile;
import com.quatator.security.credentials.CookieAgent;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.utils.text.StringUtilities;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Profile manager of the internet portal. A subject comes from the logon form (login id, password and, to change
 * an expired password, a new password) or from the cookies that an earlier logon left; the built-in administrator
 * logs on with its own profile. Concrete managers authenticate the subject against their security provider.
 */
public abstract class PortalSecurityProfileManager extends SecurityProfileManager {

    /** Logon form field of the login id. */
    public static final String LOGIN_ID_PARAMETER = "loginId";

    /** Logon form field of the password. */
    public static final String PASSWORD_PARAMETER = "password";

    /** Password change form field of the new password. */
    public static final String NEW_PASSWORD_PARAMETER = "newPassword";

    /**
     * Authenticates the subject as read from the request.
     *
     * @param securityProvider the provider holding the subjects
     * @param subject the subject as read, with its encrypted password or recovered from cookies
     * @param request the current request
     * @return the subject as stored
     * @throws SecurityException when it cannot be authenticated
     */
    protected abstract ISubject authenticateSubject(ISecurityProvider securityProvider, ISubject subject,
            HttpServletRequest request) throws SecurityException;

    /**
     * @return the subject of the logon form; without a login id, the one the cookies of an earlier logon name, or
     *         null when there are none
     */
    @Override
    public ISubject readSubject(final HttpServletRequest request) throws SecurityException {
        // A login id that is missing or only whitespace means the request is not a form logon.
        String loginId = request.getParameter(LOGIN_ID_PARAMETER);
        if (StringUtilities.isEmptyOnTrim(loginId)) {
            // This can be null when the request carries no cookies from an earlier logon, and
            // login then rejects it.
            return CookieAgent.get().build(request);
        }
        String password = request.getParameter(PASSWORD_PARAMETER);
        // Only the login id is trimmed; the password is kept exactly as typed. A missing password
        // becomes an empty string, so a subject is still built and left to fail authentication.
        ISubject subject = createUnauthenticatedSubject(loginId.trim(), password == null ? "" : password);
        String newPassword = request.getParameter(NEW_PASSWORD_PARAMETER);
        // This tests for empty without trimming, so a whitespace-only new password still goes to
        // validation.
        if (!StringUtilities.isEmpty(newPassword)) {
            // Validation runs before the new password is stored; a rejected password throws and no
            // subject is returned.
            CredentialsAgent.get().validatePassword(newPassword);
            CredentialsAgent.get().setCredentialValue(subject, CredentialsAgent.NEW_PASSWORD_CREDENTIAL_KEY,
                    newPassword);
        }
        return subject;
    }

    /**
     * Authenticates the subject; the built-in administrator is recognised first. A subject authenticated from the
     * database gets the cookies that let a later request recover it.
     */
    @Override
    public ISubject login(final ISubject subject, final HttpServletRequest request,
            final HttpServletResponse response) throws SecurityException {
        // A null subject comes from readSubject when there is neither a login id nor logon
        // cookies.
        if (subject == null) {
            throw new AuthenticationFailedException(ResourceBundleManager.get().getExceptionText(
                    "message.Security.AuthenticationFailure", LocaleFactory.get().acquireLocale(request)));
        }
        BuiltinAdminSecurityProfile builtinAdmin = BuiltinAdminSecurityProfile.get();
        // Subjects recovered from cookies never match the built-in administrator, so it can log on
        // only through the form. It returns before persist, so it never gets logon cookies.
        if (!subject.recoveredFromRequest() && builtinAdmin.matches(subject)) {
            return builtinAdmin.getSubject();
        }
        ISubject authenticatedSubject = authenticateSubject(getSecurityProvider(), subject, request);
        // The subject is persisted through CookieAgent before its cookies are read and written
        // below.
        CookieAgent.get().persist(authenticatedSubject, request, response);
        // Without a response the subject is still authenticated, but no cookies reach the client.
        if (response != null) {
            for (Cookie cookie : authenticatedSubject.getCookies()) {
                // The application's root path, the one logout's removal cookies take, so cookies set
                // while a session is recovered on a deeper page are removed too.
                cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
                response.addCookie(cookie);
            }
        }
        return authenticatedSubject;
    }

    /**
     * The built-in administrator gets its own profile; any other subject one built from the security provider.
     */
    @Override
    public ISecurityProfile buildProfile(final ISubject subject) throws SecurityException {
        BuiltinAdminSecurityProfile builtinAdmin = BuiltinAdminSecurityProfile.get();
        // This compares by identity, so only the exact instance that login returned gets the
        // administrator's profile. Any other subject goes to the security provider.
        if (subject == builtinAdmin.getSubject()) {
            return builtinAdmin.getProfile();
        }
        return super.buildProfile(subject);
    }

    /**
     * Removes the security cookies and ends the session.
     */
    @Override
    public void logout(final HttpServletRequest request, final HttpServletResponse response) {
        // Cookies are removed first, so they are cleared even when there is no session to end.
        CookieAgent.get().removeCookies(request, response);
        // Passing false avoids creating a session only to invalidate it.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        // This clears the current profile from the application context as well.
        setSecurityProfile(null);
    }

    /**
     * @return the session, or when there is none and the request carries the cookies of an earlier logon, a new
     *         session to keep the recovered profile in
     */
    @Override
    public HttpSession recoverSession(final HttpServletRequest request, final HttpSession session)
            throws SecurityException {
        // A session is created only when the cookies name a subject. readSubject builds the
        // subject from the cookies again later.
        if (session == null && CookieAgent.get().build(request) != null) {
            return request.getSession(true);
        }
        return session;
    }

    /**
     * @return whether the request names a subject: a login id
     */
    @Override
    public boolean hasSubject(final HttpServletRequest request) throws SecurityException {
        // A whitespace-only login id counts as no subject, the same test readSubject uses.
        return !StringUtilities.isEmptyOnTrim(request.getParameter(LOGIN_ID_PARAMETER));
    }

    /**
     * @return whether the request carries credentials: a login id and a password
     */
    @Override
    public boolean hasCredentials(final HttpServletRequest request) throws SecurityException {
        // The password is tested without trimming, so a whitespace-only password counts as a
        // credential.
        return hasSubject(request) && !StringUtilities.isEmpty(request.getParameter(PASSWORD_PARAMETER));
    }
}
