package com.quatator.security.model.impl;

import com.quatator.security.model.IUpdateInfo;
import com.quatator.utils.APDate;

/**
 * UpdateInfo class.
 * 
 */
public class UpdateInfo implements IUpdateInfo {

    private static final long serialVersionUID = -98786541L;

    /** User who updated the object last user name. */
    protected String loginId;

    /**
     * Time the object was last updated.
     */
    protected APDate updateTime;
    
    /**
     * Get user who last updated this object.
     * <p>
     * 
     * @return user id.
     */
    @Override
    public String getUpdateLoginId() {
       return this.loginId;
    }

    /**
     * Get time this object was last updated
     * <p>
     * 
     * @return update time.
     */
    @Override
    public APDate getUpdateTime() {
        return this.updateTime;       
    }
    
    /**
     * Sets who last updated this object.
     * 
     * @param loginId
     *            update information.
     */
    @Override
    public void setUpdateLoginId(String loginId) {
        this.loginId = loginId;
    }

    /**
     * Sets time this object was last updated.
     * 
     * @param updateTime
     *            update time.
     */
    @Override
    public void setUpdateTime(APDate updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * @return A String representation of this object.
     */
    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder();
        // Each non-null part is followed by a space, so the result keeps a trailing space and is
        // empty when both parts are null.
        if (null != loginId) {
            stateAsString.append(loginId);
            stateAsString.append(' ');
        }
        if (null != updateTime) {
            stateAsString.append(updateTime.getTimestamp());
            stateAsString.append(' ');
        }
        return stateAsString.toString();
    }
}
