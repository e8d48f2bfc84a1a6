package com.quatator.webshared;

import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The HTTP session of a logged on user.
 */
public final class APSession {

    private final HttpSession session;

    private APSession(final HttpSession session) {
        this.session = session;
    }

    /**
     * Ends the request's current session, if any, and starts a new one, so no session id from before the logon
     * stays in use.
     */
    public static APSession createNewSession(final HttpServletRequest request) {
        // Passing false avoids creating a session only to invalidate it.
        HttpSession oldSession = request.getSession(false);
        if (oldSession != null) {
            // The old session has to be invalidated before getSession(true) runs. Otherwise that
            // call would return the same session with the same id.
            oldSession.invalidate();
        }
        return new APSession(request.getSession(true));
    }

    /**
     * The profile is stored in the session created or wrapped by this object.
     */
    public void setSecurityProfile(final ISecurityProfile securityProfile) {
        SecurityProfileManager.get().persist(securityProfile, session);
    }
}
