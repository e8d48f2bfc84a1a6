package com.quatator.threading;

/**
 * Holds one item of the given kind for the current thread, under a fixed key of the thread local storage.
 *
 * @param <T> the kind of item
 */
public class ApplicationContextStore<T> {

    private final String key;

    protected ApplicationContextStore(final String key) {
        this.key = key;
    }

    @SuppressWarnings("unchecked")
    public T getItem() {
        // The cast is not checked here. A value of another type stored under this key fails at the
        // caller's assignment.
        return (T) ThreadLocalStorage.get(key);
    }

    public void setItem(final T item) {
        ThreadLocalStorage.set(key, item);
    }

    public void clear() {
        // This removes only this key, and the other values of the thread stay.
        ThreadLocalStorage.remove(key);
    }
}
