/*
 * Declares a named, described permission with an id and update info; Comparable lets permissions
 * be sorted.
 */
package com.quatator.security.model;

import java.io.Serializable;

public interface IPermission extends IStandardIdentity, Serializable, Comparable<IPermission>, IUpdateInfoAccessor {
    public String getName();

    public void setName(final String permissionName);

    public String getDescription();

    public void setDescription(final String description);
}
