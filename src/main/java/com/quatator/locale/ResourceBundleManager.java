/*
 * Looks up message texts in java.util.ResourceBundle bundles for the locale LocaleFactory picks:
 * the security bundle gives plain texts for exception messages, and any named bundle can be
 * wrapped so that each text it returns comes back HTML encoded.
 */
package com.quatator.locale;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Reads message texts from the security message bundle.
 */
public final class ResourceBundleManager {

    private static final ResourceBundleManager SINGLETON = new ResourceBundleManager();

    private ResourceBundleManager() {
    }

    public static ResourceBundleManager get() {
        return SINGLETON;
    }

    /**
     * @return the text of the key in the locale of the current request
     */
    public String getExceptionText(final String key) {
        // With a null request the locale is the one stored for the thread, else the JVM default.
        return getExceptionText(key, LocaleFactory.get().acquireLocale(null));
    }

    public String getExceptionText(final String key, final Locale locale) {
        return ResourceBundle.getBundle(ILocaleConstants.SECURITY_REFERENCE_BUNDLE, locale).getString(key);
    }

    /**
     * @return the named bundle, whose texts come back HTML encoded
     */
    public IResourceBundle getHTMLEncodedResourceBundle(final String bundleName) {
        final ResourceBundle bundle = ResourceBundle.getBundle(bundleName, LocaleFactory.get().acquireLocale(null));
        // The bundle is resolved once, with the locale current at this call; every later lookup
        // through the returned lambda keeps that locale and encodes each text as it is read.
        return key -> encodeHTML(bundle.getString(key));
    }

    private static String encodeHTML(final String text) {
        StringBuilder encoded = new StringBuilder(text.length());
        // Only the five listed characters are replaced and all others pass through unchanged, so
        // "a<b" becomes "a&lt;b".
        for (char character : text.toCharArray()) {
            switch (character) {
                case '<': encoded.append("&lt;"); break;
                case '>': encoded.append("&gt;"); break;
                case '&': encoded.append("&amp;"); break;
                case '"': encoded.append("&quot;"); break;
                case '\'': encoded.append("&#39;"); break;
                default: encoded.append(character);
            }
        }
        return encoded.toString();
    }
}
