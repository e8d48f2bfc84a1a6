/*
 * Holds a user's name parts, prefix, suffix and email address.
 */
package com.quatator.security.model;

import java.io.Serializable;

public interface IUserInfo extends Serializable {

    /**
     * Sets all three name parts in one call; full name and initial have no setters here.
     */
    public void setName(final String firstName, final String middleName, final String lastName);

    public String getFullName();

    public String getLastName();

    public String getFirstName();

    public String getMiddleName();

    public String getInitial();

    public void setPrefix(final String prefix);

    public String getPrefix();

    public void setSuffix(final String suffix);

    public String getSuffix();

    public String getEmailAddress();

    public void setEmailAddress(final String emailAddress);
}
