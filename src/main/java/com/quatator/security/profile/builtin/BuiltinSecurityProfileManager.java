package com.quatator.security.profile.builtin;

import com.quatator.id.Id;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.AccountLockedException;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.PasswordChangeRequiredException;
import com.quatator.security.model.ISubject;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.security.provider.SecurityProvider;
import com.quatator.utils.APDate;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

/**
 * A concrete implementation of {@link PortalSecurityProfileManager} that uses
 * the {@link com.quatator.security.provider.SecurityProvider} as the datasource.
 *
 */
public class BuiltinSecurityProfileManager extends PortalSecurityProfileManager {

    /**
     * Controls how many times a user can try to login before their account lock
     * down.
     */
    private static final int MAX_INVALID_LOGON_ATTEMPTS_ALLOWED = 2;
    /**
     * Controls the password life span in months.
     */
    private static final int PASSWORD_LIFE_SPAN_IN_MONTHS = 3;

    /**
     * Convenience method to generate a standard authentication exception.
     *
     * @param request
     *            A reference to the current request to determine the locale.
     * @return The newly created exception.
     */
    private static AuthenticationFailedException generateStdAuthenticationException(final HttpServletRequest request) {
        // The message is localized from the request, and the same text serves unknown users and
        // wrong credentials, so the response does not reveal which check failed.
        return new AuthenticationFailedException(ResourceBundleManager.get().getExceptionText(
                "message.Security.AuthenticationFailure", LocaleFactory.get().acquireLocale(request)));
    }

    /**
     * This method takes the subject as it was entered by the user and using a
     * security provider authenticates the request. The subject from the
     * datastore is returned with all of its database attributes filled. This
     * includes things such as the first name, last name, etc.
     *
     * @param securityProvider
     *            The security provider to be used in this instance
     * @param subject
     *            The subject provided by the caller that is going to be
     *            authenticated.
     * @param request
     *            A reference to the current request.
     * @return An authenticated subject which includes all of its attributes that
     *         are found in the database.
     *
     * @throws com.quatator.security.exception.SecurityException
     *             Thrown if an authentication failure occurs.
     */
    @Override
    protected ISubject authenticateSubject(final ISecurityProvider securityProvider,
            final ISubject subject, final HttpServletRequest request) throws com.quatator.security.exception.SecurityException {

        // ***********************************************************
        // We cannot check the expiration date of a password when this request
        // is to change the password itself as the credentials associated with
        // the subject are the ones for the new password and NOT the current
        // password in the database.
        // ***********************************************************
        final boolean inChangePasswordMode = subject.getCredentials().get(CredentialsAgent.NEW_PASSWORD_CREDENTIAL_KEY) != null;
        // Expiry is skipped during a password change because the subject's credentials hold the
        // new password, not the stored one.
        boolean checkPasswordExpiration = true;
        if (inChangePasswordMode) {
            checkPasswordExpiration = false;
        }
        final Id subjectId = subject.getId();
        ISubject dbSubject = null;

        // ***********************************************************
        // If the subject has an id on it then we will use that to retrieve
        // the subject from the datastore otherwise we will use it's
        // login information.
        // ***********************************************************
        if (subjectId.intValue() != 0) {
            // A non-zero id takes precedence over the login id. Zero means no id was assigned.
            dbSubject = securityProvider.getSubject(subjectId);
        } else {
            dbSubject = securityProvider.getSubject(subject.getPrincipal().getLoginId());
        }

        // ***********************************************************
        // Check for a null subject. This happens if the user is unknown.
        // ***********************************************************
        if (dbSubject == null) {
            throw generateStdAuthenticationException(request);
        }
        // ***********************************************************
        // The account could be locked
        // ***********************************************************
        if (dbSubject.getAccountLocked()) {
            // Lock and expiry checks come before any credential comparison, so a locked or expired
            // account fails even with correct credentials, and its attempt counter is left
            // unchanged.
            throw new AccountLockedException(ResourceBundleManager.get().getExceptionText("message.Security.AccountLockedDown",
                    LocaleFactory.get().acquireLocale(request)));
        }
        // ***********************************************************
        // The account could be expired.
        // ***********************************************************
        if (dbSubject.hasAccountExpired()) {
            throw new AccountLockedException(ResourceBundleManager.get().getExceptionText("message.Security.AccountExpired",
                    LocaleFactory.get().acquireLocale(request)));
        }
        // ***********************************************************
        // Determine if the account password has expired
        // The password could have expired.
        // ***********************************************************
        if (checkPasswordExpiration) {
            // Password expiry is checked before the password itself, so an expired password forces
            // a change whether or not the entered one matches.
            if (dbSubject.hasPasswordExpired()) {
                throw new PasswordChangeRequiredException(ResourceBundleManager.get().getExceptionText(
                        "message.Security.PasswordChangeRequired", LocaleFactory.get().acquireLocale(request)));
            }
        }
        // ***********************************************************
        // Get the number of invalid attempts so far for the subject and compare
        // it with the max
        // number of attempts allowed.
        // ***********************************************************
        int invalidLogonAttempts = dbSubject.getInvalidLogonAttempts();
        // ***********************************************************
        // Get the user login from the subject and from the database to see if
        // the user logged in with the same login id that exists in the database.
        // ***********************************************************
        final String userLogin = subject.getPrincipal().getLoginId();
        // The login ids are compared with equals, so matching is case-sensitive.
        final String dbUserLogin = dbSubject.getPrincipal().getLoginId();
        // ***********************************************************
        // Get the password from the subject to see if the user logged in with
        // the same password that exists in the database.
        // ***********************************************************
        String userEncryptedPwd = CredentialsAgent.get().getEncryptedCredentialValue(subject,
                CredentialsAgent.PASSWORD_CREDENTIAL_KEY);
        final String dbEncryptedPwd = CredentialsAgent.get().getEncryptedCredentialValue(dbSubject,
                CredentialsAgent.PASSWORD_CREDENTIAL_KEY);
        // ***********************************************************
        // When the credentials have been acquired from an actual logon request
        // then the password is exactly what was entered by the user. However,
        // when the subject was recovered, the password in memory is not what
        // the user originally entered but instead what was retrieved from the
        // database. It is likely to be a one way hash that is useless to
        // compare with. Accordingly we do not try when this happens.
        // ***********************************************************
        if (subject.recoveredFromRequest()) {
            // A recovered subject holds the stored value rather than what the user typed. Copying
            // the stored value makes the password comparison always pass, so only the login id is
            // checked.
            userEncryptedPwd = dbEncryptedPwd;
        }
        // ***********************************************************
        // Set to true in case we need to store an updated version of the
        // subject.
        // ***********************************************************
        boolean persistSubject = false;
        boolean credentialsMatch = false;
        // userEncryptedPwd must not be null here, or equals throws before the attempt counter is
        // updated.
        if ((userLogin.equals(dbUserLogin)) && (userEncryptedPwd.equals(dbEncryptedPwd))) {
            credentialsMatch = true;
            // ***********************************************************
            // If an entered user/password equals that in the database then reset
            // the invalid attempt counter if it
            // is non-zero.
            // ***********************************************************
            if (invalidLogonAttempts > 0) {
                // A successful logon clears earlier failures, so only consecutive failures lead
                // toward lockdown.
                dbSubject.setInvalidLogonAttempts(0);
                persistSubject = true;
            }

            // ***********************************************************
            // If we are in the change password mode then we will have new
            // credentials. The password expiration date should be incremented
            // and the credentials replaced. The other account related
            // attributes are left alone.
            // ***********************************************************
            if (inChangePasswordMode) {
                // Only push the expiration date out when the password is set
                // to expire.
                final APDate expirationDate = dbSubject.getPasswordExpirationDate();
                // Passwords with no expiration date stay non-expiring. Otherwise the new date is
                // three months from now, not from the old expiry date.
                if (expirationDate != null) {
                    final APDate nextExpirationDate = new APDate();
                    nextExpirationDate.get().add(Calendar.MONTH, PASSWORD_LIFE_SPAN_IN_MONTHS);
                    dbSubject.setPasswordExpirationDate(nextExpirationDate);
                }
                // The credentials, including the new password, are replaced only after the current
                // password matched.
                dbSubject.setCredentials(subject.getCredentials());
                persistSubject = true;
            }
        } else {
            persistSubject = true;
            // ***********************************************************
            // While validating the login credentials failed, keep track of the
            // # of invalid attempts
            // ***********************************************************
            invalidLogonAttempts += 1;
            // With a maximum of 2, the third consecutive failure (count 3) locks the account.
            dbSubject.setInvalidLogonAttempts(invalidLogonAttempts);

            // ***********************************************************
            // If we have exceeded the maximum number of attempts allowed,
            // lock down the account.
            // ***********************************************************
            if (invalidLogonAttempts > MAX_INVALID_LOGON_ATTEMPTS_ALLOWED) {
                // ***********************************************************
                // Set the account to lockdown. Since the updated information is
                // being saved in the database, and we are throwing an
                // exception, the account will be locked down now.
                // ***********************************************************
                dbSubject.setAccountLocked(true);
            }
        }
        // ***********************************************************
        // If the subject changed then store the updated subject in the data
        // store.
        // ***********************************************************
        if (persistSubject) {
            // Persistence happens before the failure exception below, so a failed attempt and any
            // lockdown are saved even though the caller only sees the exception.
            securityProvider.modifySubject(null, dbSubject);
        }
        // ***********************************************************
        // If there was an error then it will have been stored in the data store
        // as we need to do that even when an exception is thrown.
        // Standard authentication failure response
        // ***********************************************************
        if (!credentialsMatch) {
            // This is thrown after persisting, so the failure count survives the exception.
            throw generateStdAuthenticationException(request);
        }
        return dbSubject;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quatator.security.profile.builtin.PortalSecurityProfileManager#
     * getSecurityProvider()
     */
    @Override
    public ISecurityProvider getSecurityProvider() {
        // A new provider is created on each call. Nothing is cached here.
        return SecurityProvider.create();
    }
}
