package com.quatator.rest;

/**
 * Outcome reported in the body of a REST response.
 */
public enum Status {
    /** The caller could not be authenticated. */
    AUTHENTICATION_FAILURE,
    /** The caller may not do what it asked. */
    AUTHORIZATION_FAILURE,
    /** Any other security failure, such as suspicious content. */
    OTHER_SECURITY_FAILURE
}
