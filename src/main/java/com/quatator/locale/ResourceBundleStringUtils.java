/*
 * Replaces numbered placeholders in a template with the given values by literal text replacement.
 */
package com.quatator.locale;

/**
 * Fills the {0}, {1}, ... placeholders of a message text.
 */
public final class ResourceBundleStringUtils {

    private ResourceBundleStringUtils() {
    }

    public static String makeSubstitutions(final String template, final String... values) {
        String text = template;
        for (int ix = 0; ix < values.length; ix++) {
            // A null value is written as "null", so ("{0}-{1}", "a", null) gives "a-null".
            text = text.replace("{" + ix + "}", String.valueOf(values[ix]));
        }
        return text;
    }
}
