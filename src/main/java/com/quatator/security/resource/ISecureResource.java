package com.quatator.security.resource;

import com.quatator.id.Id;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.profile.ISecurityProfile;

import java.io.Serializable;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Secure resources are resources which are secured (i.e., accessible only if you have
 * valid roles & permissions), by a given identifier.  A resource can be a UI element,
 * or an REST/WebService API. In order to be accessible, a resource has to have a list of
 * valid roles and required permissions associated to the resource.
 * An implementation of <code>ISecureResource</code> should provide the ability to
 * recognize a given <code>HttpServletRequest</code>, based on the unique identifier
 * (and perhaps some other logic). 
 *
 * Additionally, a resource can represent a data item and should provide that data item id.  
 *
 */
public interface ISecureResource extends Serializable {

    /**
     * Every secure resource must have a unique identifier
     *
     * @return the identifier for this resource.  Cannot be null.
     */
    public Id getId();
    
    /**
     * The implementing secure resource decides if this request has the necessary information
     * (based on the security profile) to fall under its list of acceptable requests.
     *
     * @param webRequest the servlet request
     * @param securityProfile the security profile (lets you know some additional information on the request)
     *
     * @return true if the resource matches the request, otherwise false 
     *
     * @throws SecurityException if there is a different security violation
     */
    public boolean recognizesRequest(final HttpServletRequest webRequest, final ISecurityProfile securityProfile) throws SecurityException;

    /**
     * Retrieve the list of valid roles needed for executing the given <code>webRequest</code>
     * The current user's membership in these roles will be checked before allowing access for this
     * <code>webRequest</code>
     *
     * @param webRequest the servlet request
     * @param securityProfile the security profile (lets you know some additional information on the request)
     *
     * @return a set of valid roles or an empty set if no specific
     * valid roles are needed. 
     *
     * @throws SecurityException
     */
    public Set<IRole> getValidRolesNeededForExecutingRequest(final HttpServletRequest webRequest, final ISecurityProfile securityProfile) throws SecurityException;

    /**
     * Retrieve the list of required permissions needed for executing the given <code>webRequest</code>
     * The permissions will then be used to check against the current user and give or deny access
     * to the secure item.
     *
     * @param webRequest the servlet request
     * @param securityProfile the security profile (lets you know some additional information on the request)
     *
     * @return a set of permissions which contain the list of permissions needed to access
     * or an empty set if no specific permissions are required
     *
     * @throws SecurityException
     */
    public Set<IPermission> getPermissionsNeededForExecutingRequest(final HttpServletRequest webRequest, final ISecurityProfile securityProfile) throws SecurityException;

    /**
     * Retrieve the data item id that is associated with this <code>webRequest</code>
     * 
     * Data identifiers are not necessarily unique. In order to fully uniquely identify a data item, its  
     * type also needs to be known. Therefore, this is not often used. In order to identify a data item uniquely, 
     * {@link com.quatator.security.resource.impl.DataSecureResource#getDataId()} 
     * and {@link com.quatator.security.resource.impl.DataSecureResource#getDataType()} 
     * can be used together.
     * 
     * @param webRequest
     * @param securityProfile
     * @return the data item id associated to this request, or <code>null</code> if there is none.
     * 
     * @throws SecurityException
     */
    public Id getDataItemIdAssociatedWithRequest(final HttpServletRequest webRequest, final ISecurityProfile securityProfile) throws SecurityException;
}
