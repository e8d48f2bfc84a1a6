/*
 * Starts timings of single steps and of whole transactions. beginTran takes a fresh id from an
 * atomic counter and keeps the start time in a concurrent map under that id. endTran removes the
 * entry and logs the elapsed time at FINE.
 */
package com.quatator.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts timings: single pieces of work (startNew) and whole transactions (beginTran / endTran).
 */
public final class PerfObjectCollector {

    private static final Logger LOGGER = Logger.getLogger(PerfObjectCollector.class.getPackage().getName());

    private static final AtomicLong NEXT_TRANSACTION_ID = new AtomicLong();

    private static final Map<Long, Long> TRANSACTION_STARTS = new ConcurrentHashMap<>();

    private PerfObjectCollector() {
    }

    public static PerfObject startNew(final String name) {
        return new PerfObject(name);
    }

    /**
     * @return the id to end the transaction with
     */
    public static long beginTran() {
        long transactionId = NEXT_TRANSACTION_ID.incrementAndGet();
        TRANSACTION_STARTS.put(transactionId, System.nanoTime());
        return transactionId;
    }

    public static void endTran(final long transactionId) {
        // Removing first means an unknown or already ended id finds no start and logs nothing.
        Long start = TRANSACTION_STARTS.remove(transactionId);
        if (start != null && LOGGER.isLoggable(Level.FINE)) {
            // Nanoseconds divided by 1e6 give milliseconds: 2,500,000 ns prints as 2.500 ms.
            LOGGER.fine(String.format("Transaction %d took %.3f ms", transactionId, (System.nanoTime() - start) / 1e6));
        }
    }
}
