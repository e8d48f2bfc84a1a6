package com.quatator.locale;

/**
 * A bundle of message texts.
 */
public interface IResourceBundle {

    /**
     * Being the only method, it lets a lambda serve as a bundle, as ResourceBundleManager does.
     */
    String getString(String key);
}
