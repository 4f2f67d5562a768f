package com.selreto.data;

/**
 * The default {@link ReadOptions}.
 */
public final class DefaultReadOptions implements ReadOptions {

    private final boolean cleared;

    /**
     * Initializes options by which the reader clears the evidence itself.
     */
    public DefaultReadOptions() {
        this(false);
    }

    /**
     * Initializes options with the specified cleared flag.
     *
     * @param cleared true when the caller clears the evidence before each read.
     */
    public DefaultReadOptions(boolean cleared) {
        this.cleared = cleared;
    }

    @Override
    public final boolean getCleared() {
        return cleared;
    }
}
