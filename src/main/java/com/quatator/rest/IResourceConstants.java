package com.quatator.rest;

/**
 * Constants of the REST resources.
 */
public interface IResourceConstants {

    /** Servlet path under which the REST API answers. */
    String API_PATH = "/api";
}
