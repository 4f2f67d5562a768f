package com.selreto.inference;

/**
 * The distance computed for a query distribution.
 */
public enum QueryDistance {
    /**
     * No distance.
     */
    NONE,
    /**
     * The largest difference between the distribution and the one it is compared with: absolute
     * between probabilities, relative between Gaussian parameters (our choice of value: the code
     * names only NONE).
     */
    MAXIMUM_DIFFERENCE
}
