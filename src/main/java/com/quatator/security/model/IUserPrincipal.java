/*
 * A principal that also carries a settable login id.
 */
package com.quatator.security.model;

public interface IUserPrincipal extends IPrincipal {
    public String getLoginId();

    public void setLoginId(final String loginId);
}
