package com.quatator.domXML;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Produces random identifiers in hexadecimal, each from a number of 16 byte random blocks.
 */
public final class RandomGUID {

    private static final int BLOCK_LENGTH = 16;

    private final Random random;
    private final int blocks;

    /**
     * @param secure whether a cryptographically strong generator is used (it must be for unguessable tokens)
     * @param blocks how many 16 byte blocks make one identifier
     */
    public RandomGUID(final boolean secure, final int blocks) {
        this.random = secure ? new SecureRandom() : new Random();
        this.blocks = blocks;
    }

    public String getNextRandomGUID() {
        // Example: 2 blocks make 32 bytes, which print as 64 hex characters. A negative count
        // throws NegativeArraySizeException.
        byte[] bytes = new byte[BLOCK_LENGTH * blocks];
        random.nextBytes(bytes);
        StringBuilder guid = new StringBuilder(bytes.length * 2);
        for (byte oneByte : bytes) {
            // %02x prints a negative byte as its unsigned value, so every byte gives exactly two
            // digits.
            guid.append(String.format("%02x", oneByte));
        }
        return guid.toString();
    }
}
