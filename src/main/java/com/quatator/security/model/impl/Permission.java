package com.quatator.security.model.impl;

import com.quatator.audit.AuditLink;
import com.quatator.id.Id;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IUpdateInfo;

import java.io.IOException;
import java.io.ObjectInputStream;

/** Definition of a given type of permission. */
public class Permission implements IPermission {

    /** Serial Version ID */
    private static final long serialVersionUID = -8742629619449957099L;

    /** Permission id. */
    protected Id permissionId;

    /** Name of this permission */
    protected String name;

    /** Detailed description of this permission */
    protected transient String description;

    /** Last update information info. */
    protected transient IUpdateInfo updateInfo;

    /** Default constructor. Constructs a permission */
    public Permission() {

    }

    /**
     * Constructor for a permission with the given identification (does not set other properties)
     *
     * @param permissionId
     *            the permission id
     */
    public Permission(Id permissionId) {
        super();
        this.permissionId = permissionId;
    }

    /**
     * Copy constructor
     * <p>
     *
     * @param src
     *            the instance to be copied
     *
     */
    public Permission(Permission src) {
        // The update info is not copied, so the copy starts with none. The id and name references
        // are shared, not cloned.
        this.permissionId = src.permissionId;
        this.name = src.name;
        this.description = src.description;

    }

    /**
     * Return <code>true</code> if supplied object represents same Permission as this one
     *
     * @param another
     *            the object to be tested for equality
     * @return <code>true</code> if supplied object represents same Permission, <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object another) {
        if (another instanceof IPermission) {
            IPermission otherPermission = (IPermission) another;
            // Equality is by id alone and accepts any IPermission implementation. A null
            // permissionId throws NullPointerException.
            return permissionId.equals(otherPermission.getId());
        } else {
            return false;
        }
    }

    /**
     * Compares this object with the specified one by id
     *
     * @param another
     *            the object to be tested
     * @return 0 if equals another
     */
    @Override
    public int compareTo(IPermission another) {
        // Ordering uses the id alone, which matches equals. It throws if either id is null.
        return this.permissionId.compareTo(another.getId());
    }

    /**
     * Gets the hash code for the object.
     *
     * @return The hash code for the object.
     */
    @Override
    public int hashCode() {
        // Hashing uses the id to stay consistent with equals. Permissions used as set elements in
        // Role must have their id set before they are added.
        return this.permissionId.hashCode();
    }

    /**
     * Returns the string representation of the object
     *
     * @return String representation of the object
     */
    @Override
    public String toString() {

        StringBuilder stateAsString = new StringBuilder();

        stateAsString.append("Permission id: ");
        stateAsString.append(permissionId);
        stateAsString.append(", name: ");
        stateAsString.append(name);

        String desc = this.getDescription();
        if (desc != null) {
            // A comma separator is used here, but the update info below is appended with no
            // separator.
            stateAsString.append(", description: ");
            stateAsString.append(desc);
        }

        if (updateInfo != null) {
            stateAsString.append("Update information: ");
            stateAsString.append(updateInfo);
        }

        return stateAsString.toString();
    }

    /**
     * Get the permission id
     *
     * @return unique identification of access right
     */
    @Override
    public Id getId() {
        return permissionId;
    }

    /**
     * Set the id
     *
     * @param permissionId
     *            the id of permission
     */
    @Override
    public void setId(Id permissionId) {
        this.permissionId = permissionId;
    }

    /**
     * Get the name
     *
     * @return diplayable permission name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Set the name
     *
     * @param name
     *            name of permission
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the description
     *
     * @return permission detailed description
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Define description
     *
     * @param description
     *            permission description.
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the update info about who last updated this object and when.
     *
     * @return update information.
     */
    @Override
    public IUpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /**
     * Sets who last updated this object and when.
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
     * @return <code>AuditLink</code> object
     */
    @Override
    public AuditLink getAuditLink() {
        // The audit short name prefers the description and falls back to the name when the
        // description is null. Because the description is transient, a deserialized permission
        // always falls back to the name.
        String shortName = this.getDescription();
        if (shortName == null) {
            shortName = this.getName();
        }
        return AuditLink.create(permissionId, "permissionId", shortName);
    }

    /**
     * Read this object state from <code>ObjectInputStream</code>
     *
     * @param is
     *            ObjectInputStream from which this object is read
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {

        // The transient fields are reset explicitly, so a deserialized instance never keeps a
        // description or update info.
        is.defaultReadObject();

        description = null;
        updateInfo = null;
    }

}
