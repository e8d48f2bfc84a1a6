/*
 * Keeps a set of user groups and answers which of them apply to a principal. A group applies when
 * it equals the principal (only if the principal is itself a group) or when its isMember reports
 * the principal. get(principal), isMember and the name, id and primary-group lookups all use this
 * test. Storage is a HashSet, so duplicates by equals are dropped and iteration order is not the
 * order of adding.
 */
package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;

import java.util.HashSet;
import java.util.Set;

/**
  * A basic implementation of a storage and access 
  * container for {@link com.quatator.security.model.IUserGroup}
  *
  */
public class UserGroups implements IUserGroups {
	
	private static final long serialVersionUID = -7243262167639604387L;
	
	/**
	 * Backed by a HashSet, so add returns false for a group already held and remove returns false
	 * for one not held.
	 */
	protected Set<IUserGroup> groups = new HashSet<IUserGroup>();
	
	public UserGroups() {
		super();
	}

	@Override
	public boolean add(IUserGroup userGroup) {
		return groups.add(userGroup);
	}

	@Override
	public Set<IUserGroup> get() {
		// Returns a new set holding the same group objects, so callers can add or remove entries
		// without changing this container.
		return new HashSet<IUserGroup>( groups );
	}

	@Override
	public Set<IUserGroup> get(IPrincipal principal) {
		Set<IUserGroup> userGroupsApplyingToPrincipal = new HashSet<IUserGroup>();
        
        for (IUserGroup userGroup : groups) {
            
            // A group that matches by both tests is still added only once, since the result is a
            // set.
            if (principal instanceof IUserGroup && userGroup.equals(principal) ) {
            	userGroupsApplyingToPrincipal.add( userGroup );
            }
            
            if (userGroup.isMember( principal )) {
            	userGroupsApplyingToPrincipal.add( userGroup );
            }
        }
        
        return userGroupsApplyingToPrincipal;
	}

	@Override
	public boolean isOneOf(IUserGroup userGroup) {
        boolean isOneOf = groups.contains( userGroup );
        if (isOneOf) {
            return true;
        }
        
        // Falls back to the membership test, so a group that some held group reports as a member
        // also counts.
        return isMember( userGroup );
	}

	@Override
	public boolean remove(IUserGroup userGroup) {
		return groups.remove(userGroup);
	}

	@Override
	public boolean isMember(IPrincipal principal) {

        for (IUserGroup userGroup : groups) {

            if (principal instanceof IUserGroup && userGroup.equals(principal) ) {
            	return true;
            }
            
        	if (userGroup.isMember( principal )) {
        		return true;
        	}
        }
        
        return false;
	}

	@Override
	public String toString() {
        StringBuilder stateAsString = new StringBuilder();
        
        for (IUserGroup userGroup : groups) {
            stateAsString.append( userGroup );
            stateAsString.append( ' ' );
        }
        
        return stateAsString.toString();		
	}

	@Override
	public Set<String> getUserGroupNames(IPrincipal principal) {
        Set<String> userGroupNames = new HashSet<String>();
        for (IUserGroup userGroup : get(principal)) {
            userGroupNames.addAll( userGroup.getNames() );
        }

        return userGroupNames;
	}

	@Override
	public Set<Id> getUserGroupIds(IPrincipal principal) {
        Set<Id> userGroupIds = new HashSet<Id>();
        for (IUserGroup userGroup : get(principal)) {
            userGroupIds.addAll( userGroup.getIds() );
        }

        return userGroupIds;
	}

	@Override
	public IUserGroup getPrimaryUserGroup(IPrincipal principal) {
        Set<IUserGroup> userGroupSet = get(principal);
        if (userGroupSet.isEmpty()) {
            return null;
        }

        // When several groups apply, the one returned depends on HashSet iteration order, not on
        // which group was added first.
        return userGroupSet.iterator().next();
	}
}
