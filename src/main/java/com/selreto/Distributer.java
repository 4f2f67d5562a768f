package com.selreto;

/**
 * Spreads a phase of work over machines. The caller that hosts the work (a cluster host, for
 * example) implements it: the library writes the phase's inputs into {@link #getConfiguration()},
 * calls {@link #distribute(Object)}, and reads the aggregated outputs from the returned reader.
 *
 * @param <T> the type of context passed with each phase.
 */
public interface Distributer<T> {

    /**
     * Gets the writer of the named entries that every mapper and reducer of the next phase reads
     * as its configuration.
     */
    NameValuesWriter getConfiguration();

    /**
     * Runs one phase over all partitions of the data, then aggregates the mappers' outputs.
     *
     * @param context the phase's context.
     * @return the named entries written by the reducer.
     */
    NameValuesReader distribute(T context);
}
