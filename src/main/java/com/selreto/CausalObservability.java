package com.selreto;

/**
 * Whether a node's variables can be observed, in causal analysis.
 */
public enum CausalObservability {
    /**
     * The variables can be observed.
     */
    OBSERVABLE,

    /**
     * The variables are never observed.
     */
    UNOBSERVED
}
