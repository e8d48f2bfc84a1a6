package com.quatator.security.exception;

import com.quatator.security.model.IRole;

import java.util.HashSet;
import java.util.Set;

/**
 * 	Exception thrown when an entity fails role check.  
 */
public class RoleCheckFailedException extends AuthorizationFailedException {

	/**
	 * Holds the roles that were checked, not only the missing ones.
	 */
	private final Set<IRole> roles;
	private static final long serialVersionUID = 7778320338823913575L;

	/**
	 *	Constructor.
	 *	@param message secure message.
	 *	@param roles roles that were checked.
	 */	
	public RoleCheckFailedException(final String message, final Set<IRole> roles) {
		super(message);
		
		// Keeps the caller's set as given, with no copy, and it may be null.
		this.roles = roles;
	}
	
	/**
	 *	Constructor.
	 *	@param message secure message.
	 *	@param role role that was checked.
	 */	
	public RoleCheckFailedException(final String message, final IRole role) {
		super(message);
		
		// A null role yields an empty set rather than a null one, so getRoles is never null on
		// this path.
		roles = new HashSet<IRole>();
		
		if (role != null) {
			roles.add(role);
		}
	}
	
	/**
	 * 	Get Roles that were checked.
	 *	@return roles.
	 */
	public Set<IRole> getRoles() {
		return this.roles;
	}

}
