package com.selreto.inference;

/**
 * The causal effect a query computes.
 */
public enum CausalEffectKind {
    /**
     * The total effect, through every causal path.
     */
    TOTAL,
    /**
     * The direct effect only.
     */
    DIRECT
}
