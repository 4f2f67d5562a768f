package com.selreto.inference;

import java.util.UUID;

final class UniqueIdGenerator {

    /**
     * The current counter
     */

    private int counter;

    /**
     * The random prefix that makes the ids unique.
     */

    private String prefix;

    public UniqueIdGenerator() {
        // Fixed per instance; only the counter varies between ids.
        this.prefix = UUID.randomUUID().toString();
    }

    /**
     * Get the next id.
     */

    public final String next() {
        // The counter is incremented first, so the first id ends in "_1".
        counter++;
        return prefix + "_" + counter;
    }
}
