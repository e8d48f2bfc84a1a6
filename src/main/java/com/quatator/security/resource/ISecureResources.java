package com.quatator.security.resource;

import com.quatator.id.Id;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.profile.ISecurityProfile;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

/**
 * A collection of <code>ISecureResource</code> instances.
 *
 * Note: You should be able to efficiently make a decision on whether a
 * web request qualifies for a particular {@link ISecureResource
 * secure resource}.
 *
 * For example:
 *
 * If a web resource incoming request contains the following signature:
 * ./by.policy.Toolkit.refresh
 *
 * These should be the qualifying attributes:
 *
 * (a) The servlet path should contain a .byId.
 * (b) The method-name should match "refresh".
 *
 * Once these attributes are defined enough meta data should be
 * available in order to quickly decide if that request is accepted by the
 * any of the {@link ISecureResource secure resources} in the collection.
 *
 * However, there is no requirement to retrieve any explicit info from
 * the Session, SecurityProfile or any other servlet context that would
 * retrieve additional information from a different datasource. In other
 * words, there is no external dependency between this class and any other resource in the system,
 * just the {@link HttpServletRequest current web request}.
 */
public interface ISecureResources extends Serializable {

    /**
     * Adds a secure resource unless the same {@link ISecureResource#getId() identifier}
     * has been used
     *
     * @param secureResource the resource to be added.
     *
     * @return true if the secure resource was added successfully
     * or false if a resource with the provided {@link ISecureResource#getId() identifier }
     * already exists.
     */
    public boolean add(ISecureResource secureResource);

    /**
     * Returns a secure resource based on the input identifier
     *
     * @param secureResourceId the resource's identifier
     *
     * @return the <code>ISecureResource</code> instance or null if not found
     */
    public ISecureResource get(Id secureResourceId);

    /**
     * Removes the secure resource based on
     * its {@link ISecureResource#getId() identifier}
     *
     * @param secureResource the resource to be removed.
     *
     * @return true if the secure resource was found and therefore
     * removed or false if a resource with the provided {@link ISecureResource#getId() identifier }
     * does not exist.
     */
    public boolean remove(ISecureResource secureResource);

    /**
     * Returns any of the {@link ISecureResource secure resources} in this collection
     * that recognizes the provided request (and current security profile).
     *
     * @param webRequest         the servlet request
     * @param securityProfile    the security profile (lets you know some additional information on the request)
     *
     * @return an array of {@link ISecureResource secure resources} (type <code>ISecureResource[]</code>)
     * and if no secure resource recognizes this request, the array will be of size 0.
     *
     * @throws SecurityException
     */
    public ISecureResource[] recognizesRequest(final HttpServletRequest webRequest, final ISecurityProfile securityProfile) throws SecurityException;
}
