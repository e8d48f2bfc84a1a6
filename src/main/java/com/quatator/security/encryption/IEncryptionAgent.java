package com.quatator.security.encryption;

import com.quatator.security.exception.SecurityException;

/**
 * Reversible encryption of credential values.
 */
public interface IEncryptionAgent {

    /**
     * Text encodings of the encrypted bytes.
     */
    enum EncodingType {
        /** Base 64 encoding. */
        BASE64,
        /** Base 16 encoding. */
        HEX
    }

    /**
     * @param value the value to encrypt
     * @param salt makes the result depend on it as well; null is allowed
     * @param encodingType the encoding of the result
     * @return the same text for the same value and salt
     * @throws SecurityException when encryption fails
     */
    String encrypt(String value, String salt, EncodingType encodingType) throws SecurityException;

    /**
     * @param value text produced by encrypt with the same encoding
     * @param encodingType its encoding
     * @return the original value
     * @throws SecurityException when the text is not a value this agent encrypted
     */
    String decrypt(String value, EncodingType encodingType) throws SecurityException;
}
