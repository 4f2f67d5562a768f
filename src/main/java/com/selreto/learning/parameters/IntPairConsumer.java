package com.selreto.learning.parameters;

/**
 * Receives two values and returns nothing, usable as a lambda target.
 */
@FunctionalInterface
interface IntPairConsumer<T1, T2> {
    void invoke(T1 first, T2 second);
}
