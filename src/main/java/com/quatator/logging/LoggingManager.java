package com.quatator.logging;

import java.util.logging.Logger;

/**
 * Hands out java.util.logging loggers by name.
 */
public final class LoggingManager {

    private LoggingManager() {
    }

    public static Logger getLogger(final String name) {
        // java.util.logging returns the same logger for the same name, creating it on first use.
        return Logger.getLogger(name);
    }
}
