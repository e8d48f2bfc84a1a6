package com.quatator.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Times one named piece of work from its creation to stop(); the time is logged at FINE.
 */
public final class PerfObject {

    private static final Logger LOGGER = Logger.getLogger(PerfObject.class.getPackage().getName());

    private final String name;
    private final long startNanos = System.nanoTime();

    /**
     * The constructor is package-private, so code outside this package gets instances only through
     * PerfObjectCollector.startNew.
     */
    PerfObject(final String name) {
        this.name = name;
    }

    public void stop() {
        // The check avoids formatting when FINE is off. For example, 2,500,000 ns is logged as
        // "2.500 ms".
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(String.format("%s took %.3f ms", name, (System.nanoTime() - startNanos) / 1e6));
        }
    }
}
