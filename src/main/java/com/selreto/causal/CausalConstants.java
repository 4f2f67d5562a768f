package com.selreto.causal;

/**
 * The kinds of the expression evaluator's scopes; only these three are visible outside this class.
 */
final class CausalConstants {

    public static final int GLOBAL_SCOPE = 1;

    public static final int BLOCK_SCOPE = 2;
    private static int THREE = 3;
    public static final int FOR_SCOPE = 4;
}
