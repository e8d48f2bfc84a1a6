package com.quatator.security.encryption;

import com.quatator.security.exception.SecurityException;
import com.quatator.utils.AppProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC) encryption with the key configured under "security.encryption_key" (Base64 of 16, 24 or 32 bytes).
 * The initialisation vector is taken from the SHA-256 of the salt and written in front of the cipher text, so the
 * same value and salt always give the same text and decrypting needs no salt.
 */
public class BuiltinEncryptionAgent implements IEncryptionAgent {

    /**
     * PKCS5 padding makes the cipher text a whole number of 16-byte blocks: a 5-byte value gives
     * 16 bytes, plus the 16-byte vector 32 bytes, which is 44 Base64 or 64 hex characters.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;

    public BuiltinEncryptionAgent() {
        String configuredKey = AppProperties.getAppProperties().getStringProperty("security.encryption_key");
        if (configuredKey == null) {
            throw new IllegalStateException("The application property 'security.encryption_key' is not set");
        }
        // Invalid Base64 throws IllegalArgumentException here; a decoded key of the wrong length
        // is rejected only when cipher.init runs.
        key = new SecretKeySpec(Base64.getDecoder().decode(configuredKey), "AES");
    }

    @Override
    public String encrypt(final String value, final String salt, final EncodingType encodingType)
            throws SecurityException {
        try {
            // A null salt hashes like an empty one, so both give the same vector; only the first
            // 16 of the 32 digest bytes are used.
            byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest((salt == null ? "" : salt).getBytes(StandardCharsets.UTF_8)), IV_LENGTH);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            // A null value throws NullPointerException, which the catch below does not wrap.
            byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout: the vector in bytes 0 to 15 and the cipher text after it; copyOf pads with
            // zeros that arraycopy then fills.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
            System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
            return encode(result, encodingType);
        } catch (GeneralSecurityException exception) {
            throw SecurityException.createSecurityException(exception);
        }
    }

    @Override
    public String decrypt(final String value, final EncodingType encodingType) throws SecurityException {
        try {
            byte[] bytes = decode(value, encodingType);
            // Anything 16 bytes or shorter lacks a whole cipher block after the vector.
            if (bytes.length <= IV_LENGTH) {
                throw new SecurityException("Not an encrypted value");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, IV_LENGTH));
            // Bad hex pairs throw NumberFormatException, an IllegalArgumentException, so the catch
            // wraps them like Base64 errors.
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            throw SecurityException.createSecurityException(exception);
        }
    }

    private static String encode(final byte[] bytes, final EncodingType encodingType) {
        // Any other type, HEX or null, gives lowercase hex: byte -1 becomes "ff".
        if (encodingType == EncodingType.BASE64) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte oneByte : bytes) {
            hex.append(String.format("%02x", oneByte));
        }
        return hex.toString();
    }

    private static byte[] decode(final String text, final EncodingType encodingType) {
        if (encodingType == EncodingType.BASE64) {
            return Base64.getDecoder().decode(text);
        }
        if (text.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd length of hexadecimal text");
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int ix = 0; ix < bytes.length; ix++) {
            bytes[ix] = (byte) Integer.parseInt(text.substring(2 * ix, 2 * ix + 2), 16);
        }
        return bytes;
    }

    /**
     * The command line: "encrypt VALUE [SALT]" prints the stored (Base64) form of VALUE, as a password is stored
     * with the login id as its salt; "decrypt TEXT" prints the value back. Anything else prints the usage.
     *
     * @param args the command line arguments
     * @param className the class the command line is run as, named in the usage line
     */
    public static void processCommandLineArgs(final String[] args, final String className) {
        try {
            if (args.length >= 2 && args.length <= 3 && "encrypt".equals(args[0])) {
                System.out.println(new BuiltinEncryptionAgent().encrypt(args[1], args.length == 3 ? args[2] : null,
                        EncodingType.BASE64));
                return;
            } else if (args.length == 2 && "decrypt".equals(args[0])) {
                System.out.println(new BuiltinEncryptionAgent().decrypt(args[1], EncodingType.BASE64));
                return;
            }
        } catch (SecurityException securityException) {
            System.out.println("Failed: " + securityException.getSecureMessage());
            return;
        }
        System.out.println("Usage: java " + className + " encrypt <value> [<salt>] | decrypt <encrypted value>");
    }
}
