package com.selreto.inference;

/**
 * The distance computed for a query distribution.
 */
public enum QueryDistance {
    /**
     * No distance.
     */
    NONE
}
