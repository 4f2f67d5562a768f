package com.selreto.analysis;

/**
 * How {@link Impact} reads an evidence subset.
 */
public enum ImpactSubsetMethod {

    /**
     * The subset names the analyzed variables whose evidence is set; the others are cleared.
     */
    INCLUDE,

    /**
     * The subset names the analyzed variables whose evidence is cleared; the others are set.
     */
    EXCLUDE,
}
