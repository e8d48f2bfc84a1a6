package com.quatator.utils.text;

import com.quatator.utils.AppProperties;

/**
 * The character encoding the application reads requests with, from the "application.character_encoding"
 * property (UTF-8 when it is not set).
 */
public final class CharacterEncoding {

    /**
     * The property is read once, when the class is initialised. Later changes to it are not seen.
     */
    private static final CharacterEncoding SINGLETON = new CharacterEncoding();

    private final String characterEncoding;

    /**
     * An unset property falls back to "UTF-8".
     */
    private CharacterEncoding() {
        characterEncoding = AppProperties.getAppProperties().getStringProperty("application.character_encoding", "UTF-8");
    }

    public static CharacterEncoding get() {
        return SINGLETON;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }
}
