/*
 * Functional interface for a callback taking two arguments, returning nothing.
 */
package com.selreto.learning.structure;

@FunctionalInterface
interface TwoArgConsumer<T1, T2> {
    void invoke(T1 item1, T2 item2);
}
