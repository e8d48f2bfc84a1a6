package com.quatator.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;

/**
 * Array and collection copying helpers.
 */
public final class ArrayHelper {

    private ArrayHelper() {
    }

    /**
     * @return a shallow copy of the array, or null for null
     */
    public static <T> T[] clone(final T[] array) {
        // The copy is shallow, so its elements are the same objects.
        return array == null ? null : array.clone();
    }

    /**
     * @return a new array of the given component type holding the collection's elements
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] copyToArray(final Collection<? extends T> collection, final Class<T> componentType) {
        // The array is sized to the collection, so toArray fills and returns this array.
        return collection.toArray((T[]) Array.newInstance(componentType, collection.size()));
    }

    /**
     * Adds the array's elements from the start index on to the collection.
     *
     * @return the collection given
     */
    public static <T, C extends Collection<T>> C copyToCollection(final T[] array, final int start, final C collection) {
        // A start at or past the length adds nothing. A negative start throws
        // ArrayIndexOutOfBoundsException.
        for (int ix = start; ix < array.length; ix++) {
            collection.add(array[ix]);
        }
        return collection;
    }

    /**
     * Adds the array's elements from the start index on to the list.
     *
     * @return the list given
     */
    public static <T> List<T> copyToList(final T[] array, final int start, final List<T> list) {
        // The elements are appended, and the list is not cleared first.
        return copyToCollection(array, start, list);
    }
}
