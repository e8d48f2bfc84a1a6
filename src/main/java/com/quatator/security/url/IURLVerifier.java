package com.quatator.security.url;

/**
 * Responsible for ensuring that a URL is safe.
 *
 */
public interface IURLVerifier {

    /**
     * Returns true if the URL is safe, otherwise false.
     *
     * An unsafe URL is one that does not start with one of the sequences configured in the
     * "security.valid_url_start_sequences" application property.
     * @param url the inbound url
     *
     * @return true if safe false otherwise
     */
    boolean isSafe(String url);

    /**
     * Returns true if the forwarded url is safe, otherwise false.
     * 
     * A safe URL is one that contains none of the tokens configured in the
     * "security.invalid_forward_url_tokens" application property and, if it has an extension,
     * contains one of the extensions configured in the
     * "security.valid_forward_resource_extensions" application property.
     * 
     * @param forwardTo the resource path to forward to
     * @return true if safe false otherwise
     */
    boolean isSafeForwardResource(String forwardTo);
}
