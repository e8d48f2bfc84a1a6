/*
 * Holds who made the last update and when, as a login id and an APDate.
 */
package com.quatator.security.model;

import com.quatator.utils.APDate;

import java.io.Serializable;

public interface IUpdateInfo extends Serializable {
    public APDate getUpdateTime();

    public void setUpdateTime(final APDate updateTime);

    public String getUpdateLoginId();

    public void setUpdateLoginId(final String updateLoginId);
}
