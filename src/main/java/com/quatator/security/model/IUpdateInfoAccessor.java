/*
 * Lets groups, permissions and subjects expose and replace their update info.
 */
package com.quatator.security.model;

public interface IUpdateInfoAccessor {
    public IUpdateInfo getUpdateInfo();

    public void setUpdateInfo(final IUpdateInfo updateInfo);
}
