package com.quatator.security.resource;

import com.quatator.security.exception.SecurityException;
import com.quatator.security.profile.ISecurityProfile;

/**
 * In order to dynamically create an instance of a secure resource, 
 * a factory is needed.
 *
 */
public interface ISecureResourceFactory {

    /**
     * Creates and returns a secure resource given the security profile
     *
     * @param securityProfile the security profile containing necessary information for the secure resource's creation.
     *
     * @return an <code>ISecureResource</code> instance. If <code>null</code> is returned the implication is
     * that there is no secure resource for this securityProfile or an error occurred.
     *
     * @throws SecurityException
     */
    public ISecureResource create(final ISecurityProfile securityProfile) throws SecurityException;
}
