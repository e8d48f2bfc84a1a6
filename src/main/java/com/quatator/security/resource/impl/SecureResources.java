/*
 * Keeps secure resources in a hash map keyed by each resource's identifier, so one id holds at
 * most one resource. add refuses a resource whose id is already present. remove drops whatever
 * entry has the argument's id. recognizesRequest asks each stored resource in turn whether it
 * recognizes the request and returns the ones that do as an array.
 */
package com.quatator.security.resource.impl;

import com.quatator.id.Id;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.resource.ISecureResource;
import com.quatator.security.resource.ISecureResources;
import com.quatator.utils.ArrayHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Management of a collection of secure resources.
 *
 *
 */
public class SecureResources implements ISecureResources {

    private static final long serialVersionUID = -76543211L;

    /**
     * A HashMap has no defined iteration order, so the array from recognizesRequest does not
     * follow the order in which resources were added.
     */
    protected final Map<Id, ISecureResource> secureResources;

    public SecureResources() {
        secureResources = new HashMap<>();
    }

    /**
     * @see com.quatator.security.resource.ISecureResources#add(com.quatator.security.resource.ISecureResource)
     */
    @Override
    public boolean add(final ISecureResource secureResource) {
        // The resource already stored is kept and the new one is discarded, so a second add with
        // the same id returns false and changes nothing.
        if (secureResources.containsKey(secureResource.getId())) {
            return false;
        }
        secureResources.put(secureResource.getId(), secureResource);
        return true;
    }

    /**
     * @see com.quatator.security.resource.ISecureResources#get(com.quatator.id.Id)
     */
    @Override
    public ISecureResource get(Id secureResourceId) {
        return secureResources.get(secureResourceId);
    }

    /**
     * @see com.quatator.security.resource.ISecureResources#remove(com.quatator.security.resource.ISecureResource)
     */
    @Override
    public boolean remove(final ISecureResource secureResource) {
        // Removal matches by id alone, so a different object with the same id removes the stored
        // one; false means nothing was stored under that id.
        return secureResources.remove(secureResource.getId()) != null;
    }

    /**
     * @see com.quatator.security.resource.ISecureResources#recognizesRequest(javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
     */
    @Override
    public ISecureResource[] recognizesRequest(final HttpServletRequest webRequest, final ISecurityProfile securityProfile) throws SecurityException {
        List<ISecureResource> secureResourcesWhichRecognizeThisRequest = new ArrayList<>();
        for (Map.Entry<Id, ISecureResource> entry : secureResources.entrySet()) {
            ISecureResource secureResource = entry.getValue();
            // A SecurityException from any resource ends the scan and propagates, so no partial
            // result is returned.
            if (secureResource.recognizesRequest(webRequest, securityProfile)) {
                secureResourcesWhichRecognizeThisRequest.add(secureResource);
            }
        }
        return ArrayHelper.copyToArray(secureResourcesWhichRecognizeThisRequest, ISecureResource.class);
    }

}
