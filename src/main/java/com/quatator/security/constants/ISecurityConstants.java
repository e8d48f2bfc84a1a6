package com.quatator.security.constants;

/**
 * Defines security constants.
 */
public interface ISecurityConstants {
    /**
     * Attribute name indicating logon status.
     */
    String LOGON_STATUS = "LOGON_STATUS";
}
