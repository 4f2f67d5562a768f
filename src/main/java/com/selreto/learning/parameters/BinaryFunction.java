/*
 * Functional interface for a function of two arguments that returns one result.
 */
package com.selreto.learning.parameters;

@FunctionalInterface
interface BinaryFunction<T1, T2,TResult> {
    TResult invoke(T1 arg1, T2 arg2);
}
