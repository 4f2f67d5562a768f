/*
 * Functional interface taking one value of type T and returning a TResult.
 */
package com.selreto.learning.structure;

@FunctionalInterface
interface UnaryFunction<T, TResult> {
    TResult invoke(T t);
}
