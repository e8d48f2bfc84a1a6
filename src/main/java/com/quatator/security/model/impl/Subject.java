package com.quatator.security.model.impl;

import com.quatator.audit.AuditLink;
import com.quatator.id.Id;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUpdateInfo;
import com.quatator.security.model.IUserInfo;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.utils.APDate;
import com.quatator.utils.ArrayHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Implements a user. The user is a holder for principals, principal info,
 * password expiration info and account lock status info.
 * 
 */
public class Subject implements ISubject {

    private static final long serialVersionUID = -6742796514780986541L;

    /** Related Principal. */
    protected IUserPrincipal principal;

    /** User info for the current subject. */
    protected IUserInfo userInfo;

    /** Account Expiration Date */
    protected APDate accountExpirationDate;

    /** Password Expiration Date */
    protected APDate passwordExpirationDate;

    /** Account Locked */
    protected boolean isLocked;
    
    /** Security credentials for the subject. */
    protected transient Map<Object, Object> credentials = new HashMap<>();
    
    /** Number of invalid logon attempts. */
    protected int invalidLogonAttempts;

    /** Indicates subject is recovered from request flag. */
    protected transient boolean recoveredFromRequestFlag;

    /** Array of cookies for this subject. */
    protected transient Cookie[] cookies;

    /** Update information about this subject. */
    protected transient IUpdateInfo updateInfo;
        
    /**
     * Default constructor
     */
    public Subject() {

    }
    
    /**
     * Constructor (with user principal and credentials)
     * <p>
     * 
     * @param user
     *            the user principal
     * @param credentials
     *            the credentials
     */
    public Subject(IUserPrincipal user, Map<Object, Object> credentials) {
        this.principal = user;
        // The map is stored by reference, not copied, so the caller and this subject share it.
        this.credentials = credentials;
    }
    
    /**
     * Get this user Principal
     * 
     * @return user principal
     * 
     */
    @Override
    public IUserPrincipal getPrincipal() {
        return principal;
    }

    /**
     * Sets this user principal.
     * 
     * @param principal
     *            the new principal for the current subject.
     */
    @Override
    public void setPrincipal(IUserPrincipal principal) {
        this.principal = principal;
    }
    
    /**
     * Get credentials needed to sign in this user.
     * 
     * @return login credentials
     * 
     */
    @Override
    public Map<Object, Object> getCredentials() {
        return credentials;
    }

    /**
     * Set credentials.
     * 
     * @param credentials
     *            user credentials
     * 
     */
    @Override
    public void setCredentials(Map<Object, Object> credentials) {
        this.credentials = credentials;
    }

    /**
     * Get user info about this user.
     * 
     * @return user info
     * 
     */
    @Override
    public IUserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Set user info.
     * 
     * @param userInfo
     *            the info about this user
     * 
     */
    @Override
    public void setUserInfo(IUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Get the account expiration date.
     * 
     * @return account expiration date.
     * 
     */
    @Override
    public APDate getAccountExpirationDate() {
        return this.accountExpirationDate;
    }

    /**
     * Get the password expiration date.
     * 
     * @return password expiration date.
     * 
     */
    @Override
    public APDate getPasswordExpirationDate() {
        return this.passwordExpirationDate;
    }

    /**
     * Gets the account locked indicator.
     * 
     * @return true if locked else false
     * 
     */
    @Override
    public boolean getAccountLocked() {
        return isLocked;
    }

    /**
     * Tests if the account has expired.
     * 
     * @return True if expired, otherwise false
     * 
     */
    @Override
    public boolean hasAccountExpired() {

        /* Return false if no date is set */
        if (this.accountExpirationDate == null) {
            return false;
        }

        /* Non null, get current time */
        APDate now = new APDate();

        /* Return true if expired */
        return APDate.compare(now, this.accountExpirationDate) > 0L;
    }

    /**
     * Tests if the password has expired.
     * 
     * @return True if expired, otherwise false
     * 
     */
    @Override
    public boolean hasPasswordExpired() {

        /* Return false if no date is set */
        if (this.passwordExpirationDate == null) {
            return false;
        }

        /* Non null, get current time */
        APDate now = new APDate();

        /* Return true if expired */
        return APDate.compare(now, this.passwordExpirationDate) > 0L;
    }

    /**
     * Sets the account expiration date.
     * 
     * @param expiration
     *            the expiration date of this account
     * 
     */
    @Override
    public void setAccountExpirationDate(APDate expiration) {
        this.accountExpirationDate = expiration;
    }

    /**
     * Sets the expiration date of the password.
     * 
     * @param expiration
     *            the expiration date of the password
     * 
     */
    @Override
    public void setPasswordExpirationDate(APDate expiration) {
        this.passwordExpirationDate = expiration;

    }

    /**
     * Sets the account locked indicator.
     *  
     * @param accountLocked
     *            set the account locked status.
     * 
     */
    @Override
    public void setAccountLocked(boolean accountLocked) {
        this.isLocked = accountLocked;
    }

    /**
     * Gets the subject identification
     * <p>
     * 
     * @return the id for this subject
     * 
     */
    @Override
    public Id getId() {
        // The id lives on the principal. With no principal set, both getId and setId throw
        // NullPointerException.
        return principal.getId();
    }

    /**
     * Set the id for the object
     * <p>
     * 
     * @param id
     *            the id to set
     * 
     */
    @Override
    public void setId(Id id) {
        principal.setId(id);
    }

    /**
     * Return <code>true</code> if supplied object represents same subject as
     * this one
     * <p>
     * 
     * @param another
     *            the object to be tested for equality
     * @return <code>true</code> if supplied object represents same subject
     *         <code>false</code> otherwise
     * 
     */
    @Override
    public boolean equals(Object another) {

        if (another instanceof ISubject) {
            ISubject compare = (ISubject) another;
            // Equality and hashCode both go through the principal, so a subject with a null
            // principal throws in either.
            return principal.equals(compare.getPrincipal());
        }
        return false;
    }

    /**
     * Gets the hash code for the object.
     * <p>
     * 
     * @return The hash code for the object.
     * 
     */
    @Override
    public int hashCode() {
        return this.principal.hashCode();
    }

    /**
     * Returns the string representation of the object
     * <p>
     * 
     * @return the string representation of the object
     * 
     */
    @Override
    public String toString() {

        StringBuilder stateAsString = new StringBuilder();
        stateAsString.append(this.principal);

        if (this.userInfo != null) {
            stateAsString.append(' ');
            stateAsString.append(this.userInfo);
        }

        if (updateInfo != null) {
            stateAsString.append("Update information: ");
            stateAsString.append(updateInfo);
        }

        return stateAsString.toString();
    }
    
    /**
     * Gets the number of bad logon tries
     * <p>
     * 
     * @return int the number
     * 
     */
    @Override
    public int getInvalidLogonAttempts() {

        return this.invalidLogonAttempts;
    }

    /**
     * Sets the number of bad logon tries
     * <p>
     * 
     * @param invalidLogonAttempts
     *            The attempts to set.
     * 
     */
    @Override
    public void setInvalidLogonAttempts(int invalidLogonAttempts) {
        this.invalidLogonAttempts = invalidLogonAttempts;
    }

    /**
     * Indicates that subject is created by recovering info from request headers.
     * 
     * @return true if it is a recovered subject
     */
    @Override
    public boolean recoveredFromRequest() {
        return recoveredFromRequestFlag;
    }

    /**
     * Sets indicator that subject is recovered from request header.
     * 
     * @param recoveredFromRequestFlag
     *            true if subject is recovered from request.
     */
    @Override
    public void setRecoveredFromRequest(boolean recoveredFromRequestFlag) {
        this.recoveredFromRequestFlag = recoveredFromRequestFlag;
    }
    
    /**
     * Gets the login id.
     * <p>
     * 
     * @return String the loginId
     * 
     */
    @Override
    public String getLoginId() {
        return this.principal.getLoginId();
    }  
    
    /**
     * Returns the array of cookies for the subject
     * 
     * @see com.quatator.security.model.ISubject#getCookies()
     */
    @Override
    public Cookie[] getCookies() {
        // The cookie array is cloned on both get and set, so callers cannot change the stored
        // array, though the Cookie objects themselves are shared.
        return ArrayHelper.clone(cookies);
    }

    /**
     * Sets the cookies for the subject
     * 
     * @param cookies
     *            the Cookies
     */
    @Override
    public void setCookies(Cookie[] cookies) {
        this.cookies = ArrayHelper.clone(cookies);
    }
    
    /**
     * Returns the update info about who last updated this object and when.
     * <p>
     * 
     * @return update information.
     */
    @Override
    public IUpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /**
     * Sets who last updated this object and when.
     * <p>
     * 
     * @param updateInfo
     *            update information.
     */
    @Override
    public void setUpdateInfo(IUpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    /**
     * Get <code>AuditLink</code> object with id and name for auditing purposes.
     * <p>
     * 
     * @return <code>AuditLink</code>
     */
    @Override
    public AuditLink getAuditLink() {
        // The short name is changed on the link returned by the principal. If the principal hands
        // back a shared instance, that change is visible to the principal as well.
        AuditLink auditLink = this.principal.getAuditLink();
        if (this.userInfo != null) {
            auditLink.setShortName(this.userInfo.getFullName());
        }
        return auditLink;
    }

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {

        is.defaultReadObject();

        // Credentials must be read in the same order writeObject wrote them: the default fields
        // first, then the credentials map. The other transient state is reset to its defaults.
        credentials = readCredentials(is);
        updateInfo = null;
        recoveredFromRequestFlag = false;
        cookies = null;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {

        out.defaultWriteObject();

        writeCredentials(credentials, out);
    }

    protected void writeCredentials(Map<Object, Object> credentialsToSerialize, ObjectOutputStream out)
            throws IOException {

        /*
         * Not all of the credentials are serializable, so we need to clean them
         * first
         */

        Map<Object, Object> serializableCredentials = new HashMap<>(credentialsToSerialize);

        List<Object> deleteList = new ArrayList<>();
        for (Map.Entry<Object, Object> entry : serializableCredentials.entrySet()) {

            Object key = entry.getKey();
            Object value = entry.getValue();

            // A null key or value is not Serializable under instanceof, so such entries are
            // dropped.
            if (key instanceof Serializable && value instanceof Serializable) {
                continue;
            } else {
                deleteList.add(key);
            }
        }

        for (Object key : deleteList) {
            serializableCredentials.remove(key);
        }

        out.writeObject(serializableCredentials);
    }

    @SuppressWarnings("unchecked")
    protected Map<Object, Object> readCredentials(ObjectInputStream is) throws IOException, ClassNotFoundException {

        // The write side always writes a HashMap, so this unchecked cast holds for streams
        // produced by writeCredentials.
        return (Map<Object, Object>) is.readObject();
    }
}
