/*
 * Stores and reads the current thread's LoggingContext in ThreadLocalStorage under the
 * LoggingContext class name; the getter casts whatever is stored under that key back to
 * LoggingContext.
 */
package com.quatator.logging;

import com.quatator.threading.ThreadLocalStorage;

/**
 * Keeps the logging context of the current thread.
 */
public final class LoggingContextStore {

    private static final String KEY = LoggingContext.class.getName();

    private LoggingContextStore() {
    }

    public static LoggingContext getLoggingContext() {
        return (LoggingContext) ThreadLocalStorage.get(KEY);
    }

    public static void setLoggingContext(final LoggingContext loggingContext) {
        ThreadLocalStorage.set(KEY, loggingContext);
    }
}
