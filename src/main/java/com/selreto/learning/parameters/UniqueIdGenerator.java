package com.selreto.learning.parameters;

/**
 * Generates unique ids from a random prefix and a counter.
 */
final class UniqueIdGenerator {
    private int counter;


    private String prefix = java.util.UUID.randomUUID().toString();

    /**
     * The first id ends in _1, then _2, all sharing one random prefix per instance.
     */
    public final String nextId() {
        counter++;

        return (prefix + "_" + counter);
    }
}
