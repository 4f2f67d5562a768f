package com.selreto;

/**
 * The change made to a collection, as reported to a {@link NetworkMonitor}.
 */
public enum CollectionAction {
    /**
     * An item was added.
     */
    ADD,

    /**
     * An item was removed.
     */
    REMOVE
}
