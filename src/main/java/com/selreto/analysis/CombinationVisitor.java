package com.selreto.analysis;

/**
 * Receives each combination an enumeration visits.
 *
 * @param <T> the type of a combination.
 */
@FunctionalInterface
public interface CombinationVisitor<T> {

    /**
     * Called once for each combination.
     */
    void invoke(T combination);
}
