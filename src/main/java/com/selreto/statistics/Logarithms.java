package com.selreto.statistics;

final class Logarithms {

    /**
     * Computed once, so each conversion is a single multiplication.
     */
    private final static double INVERSE_LN2 = 1 / Math.log(2);


    /**
     * Converts a natural logarithm [log] to base 2 [log2(value)].
     */
    public static double convertToBase2(double value) {
        // For example, ln 8 ≈ 2.079 becomes 3.
        return value * Logarithms.INVERSE_LN2;
    }
}
