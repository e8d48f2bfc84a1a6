package com.quatator.security.exception;

import com.quatator.security.model.IPermission;

import java.util.Set;

/**
 * 	Exception thrown when an entity fails permissions check.  
 */
public class PermissionsDeniedException extends AuthorizationFailedException {
	/**
	 * Extends AuthorizationFailedException, so REST callers see AUTHORIZATION_FAILURE.
	 */
	private static final long serialVersionUID = 8348850203364225305L;

	private final Set<IPermission> deniedPermissions;

	/**
	 *	Constructor.
	 *	@param message secure message.
	 *	@param deniedPermissions permissions that were denied.
	 */	
	public PermissionsDeniedException(final String message, final Set<IPermission> deniedPermissions) {
		super(message);

		// Keeps the caller's set as given, with no copy, and it may be null; changes the caller
		// makes later show through the getter.
		this.deniedPermissions = deniedPermissions;
	}
	
	/**
	 * 	Gets the settings of denied permissions.
	 * @return Set containing the denied permissions.
	 */
	public  Set<IPermission> getDeniedPermissions() {
		return deniedPermissions;
	}
}
