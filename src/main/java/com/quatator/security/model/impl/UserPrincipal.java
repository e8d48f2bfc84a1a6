package com.quatator.security.model.impl;

import com.quatator.audit.AuditLink;
import com.quatator.id.Id;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IUserPrincipal;

/**
 * Basic implementation of {@link IUserPrincipal}
 *
 */
public class UserPrincipal implements IUserPrincipal {

	private static final long serialVersionUID = 814695027773489266L;
	
	protected Id id;
	protected String loginId;

	/**
	 * base constructor
	 */
	public UserPrincipal() {
	}

	@Override
	public void setId( Id id) {
		this.id = id;
	}

	@Override
	public Id getId() {
		return id;
	}

	/**
	 * Equality and hashing rest only on the id, so the id must be set before an instance is
	 * compared or put in a hash set; a null id throws here.
	 */
	@Override
	public boolean equals( Object another ) {
		if( another instanceof IUserPrincipal ) {
			IUserPrincipal otherUser = (IUserPrincipal) another;
			return id.equals( otherUser.getId() );
		}
		else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "Principal id: " + id + ", login id: '" + loginId + "'";
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * Any principal that is not a user principal sorts after this one, and the order is not
	 * symmetric between the two kinds.
	 */
	@Override
	public int compareTo(IPrincipal another) {
		
		if( another instanceof IUserPrincipal ) {
			return id.compareTo( another.getId() );
		}
		
		return -1;
	}

	@Override
	public String getLoginId() {
		return loginId;
	}

	@Override
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	
	@Override
	public String getName() {
		return getLoginId();
	}

	/**
	 * Provide an audit link for this user principal. 
	 * Use to track activities of a user within the context of the system.
	 * @return AuditLink representation
	 */
	@Override
	public AuditLink getAuditLink() {
		return AuditLink.create( id, "subjectId", getName() );
	}
}
