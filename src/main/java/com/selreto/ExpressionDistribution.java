package com.selreto;

/**
 * How an expression is used to generate a distribution.
 */
public enum ExpressionDistribution {

    /**
     * The expression is used to generate a distribution.
     */
    GENERATE,

    /**
     * The expression is not used to generate a distribution.
     */
    NONE,

    /**
     * The expression is used to generate a distribution where it is valid to do so.
     */
    GENERATE_IF_VALID
}
