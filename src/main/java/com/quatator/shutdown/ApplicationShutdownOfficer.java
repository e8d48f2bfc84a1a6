/*
 * Collects resource destroyers in registration order and releases them from a JVM shutdown hook.
 * Registration and release lock the same single instance. A destroyer that throws is logged, and
 * the next one still runs. The list is emptied afterwards.
 */
package com.quatator.shutdown;

import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;

import java.util.ArrayList;
import java.util.List;

/**
 * Releases every registered resource holder when the JVM shuts down.
 */
public final class ApplicationShutdownOfficer {

    private static final ApplicationShutdownOfficer SINGLETON = new ApplicationShutdownOfficer();

    private final List<IResourceDestroyer> destroyers = new ArrayList<>();

    private ApplicationShutdownOfficer() {
        // The hook is added when the single instance is built during class initialisation, so it
        // exists before the first register call returns.
        Runtime.getRuntime().addShutdownHook(new Thread(this::releaseAll, "application-shutdown"));
    }

    public static ApplicationShutdownOfficer getApplicationShutdownOfficer() {
        return SINGLETON;
    }

    public synchronized void register(final IResourceDestroyer destroyer) {
        destroyers.add(destroyer);
    }

    private synchronized void releaseAll() {
        for (IResourceDestroyer destroyer : destroyers) {
            try {
                destroyer.release();
            } catch (APException | RuntimeException exception) {
                ExceptionLogger.log(exception, ApplicationShutdownOfficer.class, "releaseAll");
            }
        }
        destroyers.clear();
    }
}
