package com.selreto.causal;

import com.selreto.RandomDefault;
import com.selreto.RandomNumberGenerator;

/**
 * Proxy for random number generator.
 */
@ExpressionTypePresent
final class RandomProxy {

    public RandomProxy() {
        // Uses the generator's no-argument constructor.
        this.generator = new RandomDefault();
    }

    public RandomProxy(/* @in */ int seed) {
        this.generator = new RandomDefault(seed);
    }

    /**
     * Return a random double-precision floating point number.
     */
    @ExpressionMemberPresent
    public final double NextDouble() {
        return generator.nextDouble();
    }

    /**
     * Return a random int in the specified range.
     */
    @ExpressionMemberPresent
    public final int NextInt(/* @in */ int minValue, /* @in */ int maxValue) {
        // Both bounds are passed to the generator unchanged. Whether maxValue is inclusive is
        // decided by RandomNumberGenerator.
        return generator.nextInt(minValue, maxValue);
    }

    /**
     * Assigned only in the constructors and read by every member.
     */
    private RandomNumberGenerator generator;

}
