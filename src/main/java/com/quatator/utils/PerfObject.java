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
    private long elapsedNanos = -1;

    PerfObject(final String name) {
        this.name = name;
    }

    public void stop() {
        elapsedNanos = System.nanoTime() - startNanos;
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(String.format("%s took %.3f ms", name, elapsedNanos / 1e6));
        }
    }
}
