/*
 * Wraps a RandomDefault for expressions; the seeded constructor repeats the same sequence for the
 * same seed, while the other seeds from java.util.Random.
 */
package com.selreto;

@ExpressionTypePresent
final class RandomProxy {

    private RandomNumberGenerator generator;

    public RandomProxy() {
        generator = new RandomDefault();
    }

    public RandomProxy(int seed) {
        generator = new RandomDefault(seed);
    }

    @ExpressionMemberPresent
    public final double NextDouble() {
        return generator.nextDouble();
    }

    @ExpressionMemberPresent
    public final int NextInt(int minValue, int maxValue) {
        return generator.nextInt(minValue, maxValue);
    }

}
