/*
 * Converts a natural-log quantity to base 2.
 */
package com.selreto.analysis;

final class LogMath {
    private static final double inverseLn2 = 1.0 / Math.log(2.0);

    public static double toLog2(final double x)
    {
        // Multiplying by 1/ln 2 changes the base, so ln 8 ≈ 2.079 becomes 3.
        return x * inverseLn2;
    }
}
