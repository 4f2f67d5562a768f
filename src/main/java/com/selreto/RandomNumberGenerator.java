package com.selreto;

/**
 * Random number generator used to provide consistent interface to different kinds of generators.
 */
public interface RandomNumberGenerator {

    /**
     * Return a value in the range [0,1).
     *
     * @return The random number.
     */
    double nextDouble();

    /**
     * Return a uniformly distributed integer between minValue and maxValue.
     *
     * @param minValue The minimum value.
     * @param maxValue The maximum value.
     *
     * @return The random number.
     */
    int nextInt(int minValue, int maxValue);

}
