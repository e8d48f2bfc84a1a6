package com.quatator.security.model;

import com.quatator.utils.APDate;

import java.io.Serializable;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * ISubject exists to merge all "subject" related notions into one representation. As an example, this insures there is only one subject for a single request but
 * there can still be multiple principals external to this subject.
 */
public interface ISubject extends IStandardIdentity, IUpdateInfoAccessor, Serializable {

    /**
     * Get the principal for the subject.
     * 
     * @return the principal
     */
    public IUserPrincipal getPrincipal();

    /**
     * Set the principal.
     * 
     * @param principal the principal.
     */
    public void setPrincipal(IUserPrincipal principal);

    /**
     * Get the credentials.
     * 
     * @return the credentials
     */
    public Map<Object, Object> getCredentials();

    /**
     * Set the credentials of the subject.
     * 
     * @param credentials the credentials.
     */
    public void setCredentials(Map<Object, Object> credentials);

    /**
     * Get the user detail information such as name, email address etc.
     * 
     * @return the userinfo
     */
    public IUserInfo getUserInfo();

    /**
     * Set the user detail, this requires a IUserInfo. This can be created by the SecurityModelFactory class.
     * 
     * @param userInfo
     */
    public void setUserInfo(final IUserInfo userInfo);

    /**
     * get the account expiration date.
     * 
     * @return expiration date
     */
    public APDate getAccountExpirationDate();

    /**
     * Set the account expiration date.
     * 
     * @param accountExpirationDate
     */
    public void setAccountExpirationDate(final APDate accountExpirationDate);

    /**
     * Has account expired.
     * 
     * @return true if the account expired.
     */
    public boolean hasAccountExpired();

    /**
     * Gets the password expiration date.
     * 
     * @return password expiration date .
     */
    public APDate getPasswordExpirationDate();

    /**
     * Set the password expiration date.
     * 
     * @param passwordExpirationDate
     */
    public void setPasswordExpirationDate(final APDate passwordExpirationDate);

    /**
     * Has the password expired.
     * 
     * @return true if password expired.
     */
    public boolean hasPasswordExpired();

    /**
     * Check if the account is locked.
     * 
     * @return true if the account is locked
     */
    public boolean getAccountLocked();

    /**
     * Set the account as locked.
     * 
     * @param accountLocked set the account locked.
     */
    public void setAccountLocked(final boolean accountLocked);

    /**
     * get the number of invalid logon attempts.
     * 
     * @return number of invalid logon attempts.
     */
    public int getInvalidLogonAttempts();

    /**
     * Set the account invalid logon attempts.
     * 
     * @param invalidLogonAttempts
     */
    public void setInvalidLogonAttempts(final int invalidLogonAttempts);

    /**
     * Whether the subject was recovered from a request.
     * 
     * @return true if the subject was recovered from a request.
     */
    public boolean recoveredFromRequest();

    /**
     * Set the recovery from a request set to true or not.
     * 
     * @param recovered set the recover from a request true or not.
     */
    public void setRecoveredFromRequest(final boolean recovered);

    /**
     * Get the login id for a given subject.
     * 
     * @return the login id
     */
    public String getLoginId();

    /**
     * get the cookies for the subject.
     * 
     * @return the cookies for the subject.
     */
    public Cookie[] getCookies();

    /**
     * Set the cookies for the subject.
     * 
     * @param cookies the cookies
     */
    public void setCookies(final Cookie[] cookies);
}
