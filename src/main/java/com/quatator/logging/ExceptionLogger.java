package com.quatator.logging;

import java.util.logging.Level;

/**
 * Logs an exception under the class and method that caught it.
 */
public final class ExceptionLogger {

    private ExceptionLogger() {
    }

    public static void log(final Throwable throwable, final Class<?> sourceClass, final String sourceMethod) {
        // Logged at WARNING to the logger named after the source class's package; a null message
        // is logged as "null".
        LoggingManager.getLogger(sourceClass.getPackage().getName()).logp(Level.WARNING, sourceClass.getName(),
                sourceMethod, String.valueOf(throwable.getMessage()), throwable);
    }
}
