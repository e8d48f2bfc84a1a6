package com.quatator.locale;

/**
 * Names of the message bundles.
 */
public interface ILocaleConstants {

    /** The bundle holding the security messages (SecurityMessages.properties). */
    String SECURITY_REFERENCE_BUNDLE = "SecurityMessages";
}
