package com.selreto;

/**
 * The noisy model of a node's distribution.
 */
public enum NoisyType {
    /**
     * An ordinary distribution over the node and its parents.
     */
    NONE,

    /**
     * A noisy-OR/MAX model: one distribution per parent, plus a leak distribution.
     */
    NOISY_OR_MAX
}
