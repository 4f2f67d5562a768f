/*
 * Functional interface consuming three arguments and returning nothing.
 */
package com.selreto.learning.parameters;

@FunctionalInterface
interface TriConsumer<T1, T2, T3> {
    void invoke(T1 obj, T2 arg1, T3 arg2);
}
