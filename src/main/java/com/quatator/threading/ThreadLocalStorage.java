package com.quatator.threading;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values kept for the current thread (the current request) only.
 */
public final class ThreadLocalStorage {

    /**
     * Each thread gets its own map, so no locking is needed. A reused thread keeps its values
     * until clearAll is called.
     */
    private static final ThreadLocal<Map<String, Object>> STORAGE = ThreadLocal.withInitial(HashMap::new);

    private ThreadLocalStorage() {
    }

    public static Object get(final String key) {
        return STORAGE.get().get(key);
    }

    public static void set(final String key, final Object value) {
        STORAGE.get().put(key, value);
    }

    public static void remove(final String key) {
        STORAGE.get().remove(key);
    }

    /**
     * Forgets every value of the current thread.
     */
    public static void clearAll() {
        // The map itself is dropped, and the next access creates a new empty one.
        STORAGE.remove();
    }
}
