/*
 * Creates one encryption agent when the class is initialised, from the class name configured under
 * the property or else BuiltinEncryptionAgent, and hands that same instance to every caller.
 */
package com.quatator.security.encryption;

import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;

/**
 * Gives the encryption agent named by "security.encryption_agent_classname" (BuiltinEncryptionAgent by default).
 */
public final class EncryptionHelper {

    private static final EncryptionHelper SINGLETON = new EncryptionHelper();

    private final IEncryptionAgent encryptionAgent;

    private EncryptionHelper() {
        try {
            encryptionAgent = GenericFactory.create("security.encryption_agent_classname",
                    BuiltinEncryptionAgent.class.getName());
        } catch (APException apEx) {
            // The failure is rethrown unchecked during static initialisation, so the first use of
            // this class fails with an initialisation error.
            throw new IllegalStateException(apEx);
        }
    }

    public static EncryptionHelper get() {
        return SINGLETON;
    }

    public IEncryptionAgent getEncryptionAgent() {
        return encryptionAgent;
    }
}
