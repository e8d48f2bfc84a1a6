package com.quatator.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application settings, read once from acsi.properties on the class path.
 * <p>
 * Each line holds name=value; lines starting with # or ! are comments. A name may be given on several lines: each
 * line adds one token to that property, in file order. Values are taken as written, so backslashes stay as they are.
 */
public final class AppProperties {

    /** The platform line separator, for building multi-line texts. */
    public static final String LINE_BREAK = System.lineSeparator();

    private static final String RESOURCE_NAME = "acsi.properties";

    /**
     * The file is read eagerly. A missing or unreadable file throws IllegalStateException during
     * class initialisation, so the first use fails with ExceptionInInitializerError and later uses
     * with NoClassDefFoundError.
     */
    private static final AppProperties SINGLETON = new AppProperties(RESOURCE_NAME);

    /**
     * This is filled only in the constructor and never changed afterwards.
     */
    private final Map<String, List<String>> properties = new HashMap<>();

    private AppProperties(final String resourceName) {
        try (InputStream in = AppProperties.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (in == null) {
                throw new IllegalStateException(resourceName + " was not found on the class path");
            }
            // The file is read as UTF-8. Unlike java.util.Properties, no escapes, no line
            // continuations and no ':' separator are handled.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // The line is trimmed before the comment test, so an indented # line is still a
                // comment.
                line = line.trim();
                int separator = line.indexOf('=');
                // A line without '=', or one that starts with '=' and so has an empty name, is
                // skipped.
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("!") || separator < 1) {
                    continue;
                }
                String name = line.substring(0, separator).trim();
                // The first '=' splits the line, so "a = b=c" gives the name "a" and the value
                // "b=c". A repeated name adds a value instead of replacing one.
                properties.computeIfAbsent(name, key -> new ArrayList<>()).add(line.substring(separator + 1).trim());
            }
        } catch (IOException ioException) {
            throw new IllegalStateException("Unable to read " + resourceName, ioException);
        }
    }

    public static AppProperties getAppProperties() {
        return SINGLETON;
    }

    /**
     * @param name the property name
     * @param defaultValue returned when the property is not set
     * @return the first value given for the property
     */
    public String getStringProperty(final String name, final String defaultValue) {
        List<String> values = properties.get(name);
        // A stored list always holds at least one value, so get(0) cannot fail.
        return values == null ? defaultValue : values.get(0);
    }

    public String getStringProperty(final String name) {
        return getStringProperty(name, null);
    }

    /**
     * @return the property as an integer, or the default when it is not set or not a number
     */
    public int getIntProperty(final String name, final int defaultValue) {
        try {
            // When the property is not set, the default goes through the parse as text. A value
            // such as "12a" also gives the default.
            return Integer.parseInt(getStringProperty(name, Integer.toString(defaultValue)));
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * @return true or false as written in the property (case is ignored), else the default
     */
    public boolean getTrueFalseBooleanProperty(final String name, final boolean defaultValue) {
        String value = getStringProperty(name, null);
        // Any other value, "yes" or "1" among them, gives the default.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * @return every value given for the property, in file order; empty when it is not set
     */
    public List<String> getPropertyAsTokens(final String name) {
        return getPropertyAsTokens(name, null, false);
    }

    /**
     * @param name the property name
     * @param defaultValue the single token used when the property is not set; null for none
     * @param isRequired whether a property that is not set, and has no default, is an error
     * @return every value given for the property, in file order
     */
    public List<String> getPropertyAsTokens(final String name, final String defaultValue, final boolean isRequired) {
        List<String> values = properties.get(name);
        if (values != null) {
            // This is a read-only view of the stored list.
            return Collections.unmodifiableList(values);
        }
        if (defaultValue != null) {
            // The default is used only when the property is absent. A property set to an empty
            // value gives a list holding "".
            return Collections.singletonList(defaultValue);
        }
        // isRequired matters only when there is no default.
        if (isRequired) {
            throw new IllegalStateException("The required application property '" + name + "' is not set");
        }
        return Collections.emptyList();
    }
}
