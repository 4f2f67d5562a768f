package com.selreto.learning.structure;

/**
 * A function of two variables.
 *
 * @param <T1> The first object type.
 * @param <T2> The second object type.
 * @param <TResult> The result type.
 */
@FunctionalInterface
interface TwoArgFunction<T1, T2, TResult> {
    /**
     * Single abstract method, so a lambda taking (t1, t2) can implement it.
     */
    TResult invoke(T1 t1, T2 t2);
}
