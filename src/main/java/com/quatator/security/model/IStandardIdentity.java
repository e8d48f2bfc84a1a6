/*
 * Gives model types an Id and audit link, and redeclares equals and hashCode, which their
 * Set-returning methods rely on.
 */
package com.quatator.security.model;

import com.quatator.audit.AuditLink;
import com.quatator.id.Id;

public interface IStandardIdentity {
    public Id getId();

    public void setId(final Id id);

    @Override
    public boolean equals(final Object objToCompare);

    @Override
    public String toString();

    @Override
    public int hashCode();

    public AuditLink getAuditLink();
}
