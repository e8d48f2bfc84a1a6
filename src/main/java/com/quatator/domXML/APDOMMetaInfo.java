package com.quatator.domXML;

/**
 * Schema information about an element. A collection read without a schema has none, and visitors then receive
 * null in its place.
 */
public final class APDOMMetaInfo {

    /**
     * No instance can be made here, so visitors are always handed null.
     */
    private APDOMMetaInfo() {
    }
}
