package com.quatator.shutdown;

import com.quatator.shared.APException;

/**
 * Something that holds resources to free when the application stops.
 */
public interface IResourceDestroyer {

    /**
     * This runs on the shutdown hook thread. A thrown APException is logged, and the next holder
     * is still released.
     */
    void release() throws APException;
}
