package com.selreto;

/**
 * Receives the numbers of a distribution, one at a time, as they are read from a file.
 */
interface NodeWeightLoader {
    /**
     * Takes the next number.
     *
     * @param value the number.
     */
    void addWeight(double value);
}
