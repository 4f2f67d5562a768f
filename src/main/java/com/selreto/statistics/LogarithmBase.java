package com.selreto.statistics;

/**
 * The base of the logarithm a divergence is measured in.
 */
public enum LogarithmBase {
    /**
     * The natural logarithm: the result is in nats.
     */
    NATURAL,

    /**
     * Logarithms base 2: the result is in bits.
     */
    TWO
}
