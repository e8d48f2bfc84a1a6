/*
 * Holds a subject's names, prefix, suffix and email address, and builds display text from the
 * three name parts. getFullName and getInitial both walk first, middle and last name in that
 * order, skip parts that are null or only white space, and trim the rest. toString joins the full
 * name with the email address in angle brackets when one is set. The three names are set together
 * through setName, and each other field has its own setter.
 */
package com.quatator.security.model.impl;

import com.quatator.security.model.IUserInfo;

/**
 * Personal details of a subject. The full name and the initials are derived from the first, middle and last names.
 */
public class UserInfo implements IUserInfo {

    private static final long serialVersionUID = 1L;

    protected String firstName;
    protected String middleName;
    protected String lastName;
    protected String prefix;
    protected String suffix;
    protected String emailAddress;

    @Override
    public void setName(final String firstName, final String middleName, final String lastName) {
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
    }

    /**
     * @return the first, middle and last names that are set, separated by a space
     */
    @Override
    public String getFullName() {
        StringBuilder fullName = new StringBuilder();
        // Example: first " ann ", middle null and last "lee" give "ann lee", with no extra space
        // for the missing middle name.
        for (String part : new String[] {firstName, middleName, lastName}) {
            if (part != null && !part.trim().isEmpty()) {
                // A space goes in only before a second or later part, so the result never starts
                // or ends with a separator.
                if (fullName.length() > 0) {
                    fullName.append(' ');
                }
                fullName.append(part.trim());
            }
        }
        return fullName.toString();
    }

    /**
     * @return the first letter of each name part that is set, upper case
     */
    @Override
    public String getInitial() {
        StringBuilder initials = new StringBuilder();
        for (String part : new String[] {firstName, middleName, lastName}) {
            if (part != null && !part.trim().isEmpty()) {
                // The blank check above ensures the trimmed part has a first character; "ann", ""
                // and "lee" give "AL".
                initials.append(Character.toUpperCase(part.trim().charAt(0)));
            }
        }
        return initials.toString();
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getMiddleName() {
        return middleName;
    }

    @Override
    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public void setSuffix(final String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String getSuffix() {
        return suffix;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public void setEmailAddress(final String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String toString() {
        // Without an email address only the full name is returned, which is empty when no name
        // part is set.
        return getFullName() + (emailAddress == null ? "" : " <" + emailAddress + ">");
    }
}
