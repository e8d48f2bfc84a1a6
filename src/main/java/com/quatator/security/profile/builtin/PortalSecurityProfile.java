package com.quatator.security.profile.builtin;

import com.quatator.id.Id;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.security.exception.DataAccessDeniedException;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.impl.SecurityProfile;

/**
 * The security profile of a portal user: data belongs to user groups, so a data item may be accessed when its id
 * is the id of one of the subject's user groups.
 */
public class PortalSecurityProfile extends SecurityProfile {

    private static final long serialVersionUID = 1L;

    /**
     * A new profile belongs to no user group yet.
     */
    public PortalSecurityProfile() {
        // A new profile starts with an empty group set, so every data check is denied until
        // setUserGroups supplies the subject's groups.
        userGroups = SecurityModelFactory.get().createUserGroups();
    }

    @Override
    public void checkDataAccess(final Id dataId) throws DataAccessDeniedException {
        // Access needs a subject with a principal. A null group set denies every id, and so does
        // an id that names none of the principal's groups.
        if (userGroups == null || !userGroups.getUserGroupIds(subject.getPrincipal()).contains(dataId)) {
            // The data id is substituted as text, so a null id shows as "null".
            throw new DataAccessDeniedException(ResourceBundleStringUtils.makeSubstitutions(
                    ResourceBundleManager.get().getExceptionText("message.Security.Authorization.DataAccessDenied"),
                    String.valueOf(dataId)), dataId);
        }
    }
}
