package com.selreto;

/**
 * The kinds of distribution a node holds for each key.
 */
public enum NodeDistributionKind {
    /**
     * The probability distribution.
     */
    PROBABILITY,

    /**
     * The experience (counts) used in learning.
     */
    EXPERIENCE,

    /**
     * The fading factors used in learning.
     */
    FADING
}
