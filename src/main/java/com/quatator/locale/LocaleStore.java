/*
 * Holds the locale chosen for the current thread in ThreadLocalStorage under a key made from this
 * class's name; LocaleFactory.acquireLocale reads it first, so a stored locale wins over the
 * request's own locale.
 */
package com.quatator.locale;

import com.quatator.threading.ThreadLocalStorage;

import java.util.Locale;

/**
 * The locale chosen for the current request.
 */
public final class LocaleStore {

    private static final String KEY = LocaleStore.class.getName();

    private LocaleStore() {
    }

    public static Locale getLocale() {
        return (Locale) ThreadLocalStorage.get(KEY);
    }

    public static void setLocale(final Locale locale) {
        ThreadLocalStorage.set(KEY, locale);
    }

    public static void clearLocale() {
        ThreadLocalStorage.remove(KEY);
    }
}
