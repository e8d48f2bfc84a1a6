package com.quatator.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides the locale to answer in.
 */
public final class LocaleFactory {

    private static final LocaleFactory SINGLETON = new LocaleFactory();

    private LocaleFactory() {
    }

    public static LocaleFactory get() {
        return SINGLETON;
    }

    /**
     * @param request the current request, may be null
     * @return the locale chosen for this request, else the request's own, else the default locale
     */
    public Locale acquireLocale(final HttpServletRequest request) {
        // A locale stored for this thread takes precedence over the request's Accept-Language
        // locale.
        Locale locale = LocaleStore.getLocale();
        if (locale == null && request != null) {
            locale = request.getLocale();
        }
        // Never returns null; with no stored locale and a null request the JVM default is used.
        return locale == null ? Locale.getDefault() : locale;
    }
}
