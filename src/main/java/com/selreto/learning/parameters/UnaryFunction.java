/*
 * Functional interface for a function of one argument that returns a result.
 */
package com.selreto.learning.parameters;

@FunctionalInterface
interface UnaryFunction<T1,TResult> {
    TResult invoke(T1 arg1);
}
