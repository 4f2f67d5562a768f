package com.selreto.learning.structure;

final class NatsToBits {
    /**
     * One nat is about 1.4427 bits, and ln 2 nats is 1 bit.
     */
    private static final double inverseLn2 = 1 / Math.log(2);

    public static double natsToBits(double nats)
    {
        // log to base N  = ln(x) /ln(N)

        // conversion from ln to log base 2 is to divide by ln 2
        // 1 nat = 1 / ln(2) bits

        return nats * inverseLn2;
    }

}
