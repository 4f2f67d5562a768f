package com.selreto.causal;

/**
 * Only ONE, TWO and FOUR are visible outside this class.
 */
final class CausalConstants {

    public static final int ONE = 1;

    public static final int TWO = 2;
    private static int THREE = 3;
    public static final int FOUR = 4;
}
