/*
 * Exercises logon through the portal security profile manager against the real admin provider and
 * stored subjects, with no servlet container. Each test creates a fresh subject through the
 * built-in admin profile, builds a mocked request whose form parameters carry the login id, the
 * password and an optional new password, and passes it through readSubject and then login on the
 * shared manager. Assertions then reread the stored subject to check counters, locks and expiry
 * dates, or build a security profile to check roles, user groups and data access. Names made
 * unique with System.nanoTime keep one test's subjects, roles and groups from clashing with
 * another's.
 */
package com.quatator.security.profile.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.quatator.id.Id;
import com.quatator.security.admin.BuiltinAdminSecurityProfile;
import com.quatator.security.admin.ISecurityAdminProvider;
import com.quatator.security.admin.SecurityAdminProvider;
import com.quatator.security.exception.AccountLockedException;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.DataAccessDeniedException;
import com.quatator.security.exception.PasswordChangeRequiredException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IRole;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserInfo;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.PermissionProvider;
import com.quatator.security.provider.SecurityProvider;
import com.quatator.utils.APDate;

import java.util.Calendar;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class PortalLogonTest {

    /**
     * Every subject, role, role group and user group in these tests is created through this one
     * model factory.
     */
    private static final SecurityModelFactory FACTORY = SecurityModelFactory.get();

    /**
     * Setup calls such as addSubject, addRole and addMemberToUserGroup run under the built-in
     * admin's own profile.
     */
    private final ISecurityAdminProvider admin =
            SecurityAdminProvider.create(BuiltinAdminSecurityProfile.get().getProfile());

    /**
     * Both halves of a logon, readSubject and login, go through this manager, and so does
     * buildProfile.
     */
    private final ISecurityProfileManager manager = SecurityProfileManager.get();

    /**
     * Shifts the current time by whole days through the underlying Calendar; a negative count
     * gives a past date, so -1 means yesterday and is used to make a password or an account
     * already expired.
     */
    private static APDate daysFromNow(final int days) {
        APDate date = new APDate();
        date.get().add(Calendar.DAY_OF_MONTH, days);
        return date;
    }

    /**
     * Stores a subject with a unique login id and the password "secret-1"; a null date leaves that
     * expiry unset. The returned object is the in-memory one, so tests that need persisted state
     * reread it with stored().
     */
    private ISubject newUser(final APDate passwordExpiration, final APDate accountExpiration)
            throws SecurityException {
        ISubject subject = FACTORY.createSubject("user" + System.nanoTime(), "secret-1");
        IUserInfo userInfo = FACTORY.createUserInfo();
        userInfo.setName("Ann", null, "Cole");
        subject.setUserInfo(userInfo);
        subject.setPasswordExpirationDate(passwordExpiration);
        subject.setAccountExpirationDate(accountExpiration);
        admin.addSubject(subject);
        return subject;
    }

    /**
     * Parameters that are not stubbed answer null, which is Mockito's default. The request also
     * reports a plain http scheme and an empty context path.
     */
    private static HttpServletRequest form(final String loginId, final String password, final String newPassword) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter(PortalSecurityProfileManager.LOGIN_ID_PARAMETER)).thenReturn(loginId);
        when(request.getParameter(PortalSecurityProfileManager.PASSWORD_PARAMETER)).thenReturn(password);
        when(request.getParameter(PortalSecurityProfileManager.NEW_PASSWORD_PARAMETER)).thenReturn(newPassword);
        when(request.getScheme()).thenReturn("http");
        when(request.getContextPath()).thenReturn("");
        return request;
    }

    /**
     * Runs the same two steps a logon request takes: the subject is first read from the request,
     * then logged in. The response may be null when a test does not look at cookies.
     */
    private ISubject logon(final HttpServletRequest request, final HttpServletResponse response)
            throws SecurityException {
        return manager.login(manager.readSubject(request), request, response);
    }

    private ISubject logon(final String loginId, final String password) throws SecurityException {
        return logon(form(loginId, password, null), null);
    }

    /**
     * Rereads the subject by id through a new provider, so counters, locks and expiry dates come
     * from what logon stored rather than from the object newUser returned.
     */
    private static ISubject stored(final ISubject subject) throws SecurityException {
        return SecurityProvider.create().getSubject(subject.getId());
    }

    /**
     * The role belongs to a new role group and holds only getRoles. The profile built from the
     * logged-on subject must grant getRoles and refuse addSubject, and it must list the group.
     * Data access is allowed for the group's id and refused for an id the subject was never given.
     */
    @Test
    void rightPasswordGivesProfileWithRolesAndUserGroups() throws SecurityException {
        ISubject user = newUser(daysFromNow(30), null);
        IRole role = FACTORY.createRole(new Id(), FACTORY.createRoleGroup(new Id(), "role" + System.nanoTime(), null));
        role.addPermission(PermissionProvider.getPermission("getRoles"));
        admin.addRole(role);
        admin.addPrincipalToRole(role.getId(), user.getPrincipal());
        IUserGroup group = FACTORY.createUserGroup(new Id());
        group.setName("group" + System.nanoTime());
        admin.addUserGroup(group);
        admin.addMemberToUserGroup(group.getId(), user.getPrincipal());

        ISubject subject = logon(user.getLoginId(), "secret-1");
        assertEquals(user.getId(), subject.getId());
        ISecurityProfile profile = manager.buildProfile(subject);
        assertTrue(profile.getRoles().checkPermission(subject.getPrincipal(), "getRoles"));
        assertFalse(profile.getRoles().checkPermission(subject.getPrincipal(), "addSubject"));
        assertTrue(profile.getUserGroups().getUserGroupNames(subject.getPrincipal()).contains(group.getName()));

        profile.checkDataAccess(group.getId());
        assertThrows(DataAccessDeniedException.class, () -> profile.checkDataAccess(new Id(-5)));
    }

    /**
     * Attempts 1 and 2 raise the stored counter without a lock, and attempt 3 sets the lock. After
     * that, the right password and a wrong one are both refused as locked and the counter stays at
     * 3, so the lock is checked before the password.
     */
    @Test
    void wrongPasswordsAreCountedAndTheThirdInARowLocksTheAccount() throws SecurityException {
        ISubject user = newUser(null, null);
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertThrows(AuthenticationFailedException.class, () -> logon(user.getLoginId(), "wrong-1"));
            assertEquals(attempt, stored(user).getInvalidLogonAttempts());
            assertEquals(attempt == 3, stored(user).getAccountLocked());
        }
        assertThrows(AccountLockedException.class, () -> logon(user.getLoginId(), "secret-1"));
        assertThrows(AccountLockedException.class, () -> logon(user.getLoginId(), "wrong-1"));
        assertEquals(3, stored(user).getInvalidLogonAttempts(), "a locked account is refused before its password");
    }

    /**
     * Two failures followed by a success bring the counter back to 0, so one more failure leaves
     * it at 1 and no lock. An unknown login id fails with the same exception as a wrong password.
     */
    @Test
    void successResetsTheAttemptCounter() throws SecurityException {
        ISubject user = newUser(null, null);
        assertThrows(AuthenticationFailedException.class, () -> logon(user.getLoginId(), "wrong-1"));
        assertThrows(AuthenticationFailedException.class, () -> logon(user.getLoginId(), "wrong-1"));
        logon(user.getLoginId(), "secret-1");
        assertEquals(0, stored(user).getInvalidLogonAttempts());
        assertThrows(AuthenticationFailedException.class, () -> logon(user.getLoginId(), "wrong-1"));
        assertFalse(stored(user).getAccountLocked());
        assertThrows(AuthenticationFailedException.class, () -> logon("nobody" + System.nanoTime(), "secret-1"));
    }

    /**
     * The password expired yesterday. A plain logon demands a change. A new password that the
     * password rules reject fails, and so does a wrong old password even when the new one is
     * acceptable. The right old password with "better-2" logs on and moves the stored expiry more
     * than 80 days ahead, after which only the new password works.
     */
    @Test
    void expiredPasswordMustBeChangedAndTheChangeLogsOn() throws SecurityException {
        ISubject user = newUser(daysFromNow(-1), null);
        assertThrows(PasswordChangeRequiredException.class, () -> logon(user.getLoginId(), "secret-1"));
        assertThrows(SecurityException.class, () -> logon(form(user.getLoginId(), "secret-1", "bad"), null),
                "the new password keeps the password rules");
        assertThrows(AuthenticationFailedException.class,
                () -> logon(form(user.getLoginId(), "wrong-1", "better-2"), null));

        ISubject subject = logon(form(user.getLoginId(), "secret-1", "better-2"), null);
        assertEquals(user.getId(), subject.getId());
        assertTrue(APDate.compare(stored(user).getPasswordExpirationDate(), daysFromNow(80)) > 0,
                "the expiry moves about three months on");
        assertEquals(user.getId(), logon(user.getLoginId(), "better-2").getId());
        assertThrows(AuthenticationFailedException.class, () -> logon(user.getLoginId(), "secret-1"));
    }

    /**
     * An account expired yesterday is reported with the same exception as a locked account, even
     * though the password is right.
     */
    @Test
    void expiredAccountIsRefused() throws SecurityException {
        ISubject user = newUser(null, daysFromNow(-1));
        assertThrows(AccountLockedException.class, () -> logon(user.getLoginId(), "secret-1"));
    }

    /**
     * The built-in admin's logon yields a profile that is the very same instance as the built-in
     * admin profile. checkPermissions throws if either permission is missing, so reaching the last
     * line shows that both are held.
     */
    @Test
    void builtinAdminLogsOnWithTheAdminRolesPermissions() throws SecurityException {
        ISubject subject = logon("luchadore", "<builtin-admin-password>");
        ISecurityProfile profile = manager.buildProfile(subject);
        assertSame(BuiltinAdminSecurityProfile.get().getProfile(), profile);
        profile.checkPermissions(Set.of(PermissionProvider.getPermission("addSubject"),
                PermissionProvider.getPermission("removeUserGroup")));
        assertThrows(AuthenticationFailedException.class, () -> logon("luchadore", "not-it"));
    }

    /**
     * The first logon's response is captured, and every cookie it adds is collected. A later
     * request that carries only those cookies reports no subject through hasSubject, yet
     * readSubject rebuilds one flagged as recovered, and login accepts it as the same user.
     */
    @Test
    void cookiesOfAnEarlierLogonRecoverTheSubject() throws SecurityException {
        ISubject user = newUser(null, null);
        HttpServletResponse response = mock(HttpServletResponse.class);
        logon(form(user.getLoginId(), "secret-1", null), response);
        ArgumentCaptor<Cookie> cookies = ArgumentCaptor.forClass(Cookie.class);
        verify(response, atLeastOnce()).addCookie(cookies.capture());

        HttpServletRequest later = mock(HttpServletRequest.class);
        when(later.getCookies()).thenReturn(cookies.getAllValues().toArray(new Cookie[0]));
        when(later.getScheme()).thenReturn("http");
        assertFalse(manager.hasSubject(later));
        ISubject recovered = manager.readSubject(later);
        assertTrue(recovered.recoveredFromRequest());
        assertEquals(user.getId(), manager.login(recovered, later, null).getId());

        HttpServletRequest none = mock(HttpServletRequest.class);
        // A request with neither cookies nor parameters reads as a null subject, and login with a
        // null subject fails authentication.
        assertNull(manager.readSubject(none));
        assertThrows(AuthenticationFailedException.class, () -> manager.login(null, none, null));
    }
}
