/*
 * Pairs a name and a value of any types, both fixed at construction; toString prints them as
 * name=value, showing null as "null".
 */
package com.quatator.utils;

/**
 * A name with its value.
 */
public final class NameValuePair<N, V> {

    private final N name;
    private final V value;

    public NameValuePair(final N name, final V value) {
        this.name = name;
        this.value = value;
    }

    public N getName() {
        return name;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
