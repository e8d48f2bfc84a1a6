/*
 * Checks URLs and forward paths against lists read once from application properties in the
 * constructor. When "security.verify_urls" is false, both checks accept every input. Otherwise
 * isSafe requires one of the configured prefixes, and isSafeForwardResource first rejects
 * forbidden substrings and then checks the extension.
 */
package com.quatator.security.url.impl;

import com.quatator.security.url.IURLVerifier;
import com.quatator.utils.AppProperties;

import java.util.List;

/**
 * URL safety verification.
 *
 */
public class URLVerifier implements IURLVerifier {
    private final boolean verificationOn;
    private final List<String> validStartSequences;
    private final List<String> validForwardResourceExtensions;
    private final List<String> invalidForwardResourceTokens;

    public URLVerifier() {
        // Verification defaults to on when the property is absent.
        this.verificationOn = AppProperties.getAppProperties().getTrueFalseBooleanProperty("security.verify_urls", true);
        validStartSequences = AppProperties.getAppProperties().getPropertyAsTokens("security.valid_url_start_sequences", null, false);
        validForwardResourceExtensions = AppProperties.getAppProperties().getPropertyAsTokens("security.valid_forward_resource_extensions", null, false);
        invalidForwardResourceTokens = AppProperties.getAppProperties().getPropertyAsTokens("security.invalid_forward_url_tokens", null, false);
    }

    /**
     * @see com.quatator.security.url.IURLVerifier#isSafe(java.lang.String)
     */
    @Override
    public boolean isSafe(String url) {
        if (!verificationOn) {
            return true;
        }

        // When the start-sequence list is empty, no URL matches a prefix, so every URL is rejected
        // while verification is on.
        for (String validStartingSequence : validStartSequences) {
            if (url.startsWith(validStartingSequence)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * @see com.quatator.security.url.IURLVerifier#isSafeForwardResource(java.lang.String)
     */
    @Override
    public boolean isSafeForwardResource(String resourcePath) {
        if (!verificationOn) {
            return true;
        }

        // Forbidden tokens are checked before extensions, so a path containing one is rejected
        // even if its extension is allowed; a match at any position, including 0, counts.
        for (String token : invalidForwardResourceTokens) {
            if (resourcePath.indexOf(token) >= 0) {
                return false;
            } 
        }
        
        // Only a dot after the first character marks an extension, so "./page" counts as having
        // none and passes. When the extension list is empty, any dotted path is accepted.
        if (resourcePath.indexOf('.') > 0 && !validForwardResourceExtensions.isEmpty()) {
            // validate the extension, once a valid extension is found return true.
            // If the validForwardResourceExtensions is empty, all extensions are allowed.
            for (String token : validForwardResourceExtensions) {
                // The token may occur anywhere after the first character, not only at the end.
                // With ".jsp" allowed, "a.jsp.txt" passes because indexOf returns 1.
                if (resourcePath.indexOf(token) > 0) {
                    return true;
                } 
            }
            
            return false; // fall through means no valid extension was found
        }
        
        return true;
    }

}
